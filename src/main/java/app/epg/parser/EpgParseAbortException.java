package app.epg.parser;

import org.xml.sax.SAXException;

/** Thrown from the parser's handler to stop a guide parse that was cancelled. */
public class EpgParseAbortException extends SAXException {
    public EpgParseAbortException() {
        super("Guide parsing cancelled");
    }
}
