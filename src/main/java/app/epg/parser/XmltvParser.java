/*
 * Downloads an XMLTV guide from the first configured EPG source and streams it through a SAX
 * parser, with this class acting as its own content handler. loadEpg picks the URL, takes a gzip
 * or a plain path, and drives the parse. startElement, characters and endElement then build one
 * programme object per programme element, from its start, stop and channel attributes and its
 * title and desc children. Finished programmes gather in the programmes list and are handed to the
 * database handler in batches, so after parsing the list holds only what was not yet flushed. All
 * fields are mutable state shared between these callbacks.
 */
package app.epg.parser;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.common.AppConstants;
import app.database.EpgDatabaseHandler;
import app.database.EpgSource;

import com.cynorix.iptvsmarterstvbox.model.pojo.XMLTVProgrammePojo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XmltvParser extends DefaultHandler {
    public String url = "";
    public String logTag = "XMLHelper";
    public String text = "";
    /**
     * Non-null only between a programme start tag and its end tag; title and desc text is attached
     * to it.
     */
    public XMLTVProgrammePojo currentProgramme = null;
    /**
     * Stays "0" when no source exists; otherwise it holds the first source's id and is copied onto
     * every programme.
     */
    public String sourceId = "0";
    public Boolean inElement = false;
    public Context context;
    public SharedPreferences prefs;
    public SimpleDateFormat dateFormat;
    public boolean parsed;
    public ArrayList<XMLTVProgrammePojo> programmes = new ArrayList<XMLTVProgrammePojo>();
    public EpgDatabaseHandler cache;
    /**
     * When null, the parse can be cancelled through AppConstants.epgParsingEnabled; any other
     * value skips that check in startElement.
     */
    public String stage;
    /**
     * Counts programmes added since the last flush attempt, not the list size.
     */
    public int batchCount = 0;

    public void loadEpg(Context ctx) {
        context = ctx;
        cache = new EpgDatabaseHandler(ctx);
        cache.stage=stage;

        try {
            // A null stage marks a cancellable run, so the global flag is switched on here;
            // startElement aborts only once something else clears it.
            if (this.stage==null)
                AppConstants.epgParsingEnabled=true;

            this.prefs = ctx.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
            this.dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

            ArrayList<EpgSource> sources=cache.getEpgSources();

            // Only the first source is read. With none, url keeps its "" default and nothing is
            // fetched.
            if (sources!=null&&sources.size()>0) {
                this.url = sources.get(0).getUrl();
                sourceId=String.valueOf(sources.get(0).getId());
            }

            if (url != null && !url.isEmpty()) {

                // The path is chosen by ".gz" appearing anywhere in the URL. Gzip content without
                // it is caught by the magic-byte check below.
                if (this.url.contains(".gz")){

                    // The decompressed feed goes to a file in app storage, replacing any earlier
                    // copy, and is parsed from disk instead of from the network stream.
                    File xmlFile = new File(ctx.getFilesDir() + "/epgZip.xml");

                    if (xmlFile.exists()) {
                        xmlFile.delete();

                    }

                    try {
                        final URL feedUrl = new URL(this.url);
                        final URLConnection connection = feedUrl.openConnection();
                        connection.setConnectTimeout(30000);
                        connection.setReadTimeout(30000);
                        try (InputStream is = connection.getInputStream()) {
                        InputStream inputStream = new BufferedInputStream(new GZIPInputStream(is));
                        try (OutputStream output = new FileOutputStream(xmlFile)) {
                        // Copies through a 2 MB buffer until read returns -1 at the end of the
                        // decompressed data.
                        byte data[] = new byte[2048 * 1024];
                        int count;
                        while ((count = inputStream.read(data)) != -1) {
                            output.write(data, 0, count);
                        }

                        output.flush();
                        }
                        inputStream.close();
                        }

                        SAXParserFactory spf = SAXParserFactory.newInstance();
                        // Namespace awareness makes the parser fill localName, which every handler
                        // method matches on.
                        spf.setNamespaceAware(true);
                        // Both entity features are turned off, so the parser does not load
                        // external entities that a DOCTYPE refers to.
                        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        SAXParser sp = spf.newSAXParser();
                        XMLReader xr = sp.getXMLReader();
                        xr.setContentHandler(this);

                        try (FileInputStream streamReader = new FileInputStream(xmlFile)) {
                        InputSource source = new InputSource(streamReader);
                        source.setEncoding("UTF-8");

                        xr.parse(source);
                        }

                        this.parsed = true;

                        return;

                    }

                    catch (Exception e) {
                        // A download or parse failure here is logged and leaves parsed false. The
                        // method then ends without trying the plain path.
                        Log.e("honey","Exception: " +e.getMessage());
                    }

                }

                else {

                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    spf.setNamespaceAware(true);
                    spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    SAXParser sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    xr.setContentHandler(this);
                    URL feedUrl = new URL(this.url);

                    URLConnection connection = feedUrl.openConnection();
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(30000);
                    try (InputStream inputStream = connection.getInputStream()) {
                    BufferedInputStream buffered = new BufferedInputStream(inputStream);
                    // mark(2) lets the two peeked bytes be read again after reset, so the parser
                    // still sees the document from its first byte.
                    buffered.mark(2);
                    int byte1 = buffered.read();
                    int byte2 = buffered.read();
                    buffered.reset();
                    InputStream feed = buffered;
                    // gzip magic bytes: the feed is compressed even without a .gz suffix
                    if (byte1 == 0x1f && byte2 == 0x8b) {
                        feed = new GZIPInputStream(buffered);
                    }

                    InputSource is = new InputSource(feed);
                    is.setEncoding("UTF-8");
                    xr.parse(is);
                    this.parsed = true;
                    feed.close();
                    }
                }
            }

        }

        catch (Exception e) {
            // Any failure in the plain path, including an abort thrown from startElement, ends
            // here with parsed still false.
            Log.e(this.logTag,"Exception: "+e.getMessage());
        }
    }

    /**
     * Returns the live list, which holds only programmes that no successful batch write has taken
     * yet.
     */
    public ArrayList<XMLTVProgrammePojo> getProgrammes() {
        return this.programmes;
    }

    @Override
    public void characters(char ch[], int start, int length) {
        // SAX may deliver one text node in several chunks, so they are appended. Because any end
        // tag clears inElement, text after a child's closing tag is dropped.
        if (this.inElement) {
            try {
                this.text = (this.text + new String(ch, start, length));
            } catch (Exception ex) {
                this.text = "";
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        this.inElement = false;

        if (this.currentProgramme != null) {
            this.currentProgramme.setSourceId(this.sourceId);
        }

        // Tags match by local name without regard to case, so a title or desc outside any
        // programme is ignored by the null check.
        if (localName.equalsIgnoreCase("title")) {
            if (this.currentProgramme != null) {
                this.currentProgramme.setTitle(this.text);
            }
        } else if (localName.equalsIgnoreCase("desc")) {
            if (this.currentProgramme != null) {
                this.currentProgramme.setDesc(this.text);
            }
        } else if (localName.equalsIgnoreCase("programme")) {
            this.programmes.add(this.currentProgramme);
            this.batchCount += 1;
            // The flush triggers when the counter passes 512, that is on the 513th programme since
            // the last reset, and the counter resets whether or not the write succeeds.
            if (this.batchCount > 512) {
                this.batchCount = 0;
                // The list is cleared only after a successful write. If the write fails, its
                // programmes stay and are sent again with the next batch.
                if (cache != null && cache.addEpgProgrammes(this.programmes)) {
                    this.programmes.clear();
                }
            }
            this.currentProgramme = null;
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws EpgParseAbortException {
        // parsing was cancelled elsewhere: drop collected programmes and stop the parser
        if (this.stage == null) {
            if (! AppConstants.epgParsingEnabled) {
                Log.e("honey", "programs clear:"+this.programmes.size());
                this.programmes.clear();
                throw new EpgParseAbortException();
            }
        }

        // Every start tag resets the text buffer, so each element's text begins empty.
        this.inElement = true;
        this.text = "";
        if (localName.equals("programme")) {
            this.currentProgramme = new XMLTVProgrammePojo();

            try {
                boolean isStart = false;
                boolean isStop = false;
                boolean isChannel = false;

                if (attributes !=null&&attributes.getLength()!=0) {
                    for (int l = 0; l < attributes.getLength(); l = l + 1) {

                        if (attributes.getLocalName(l)!=null&&attributes.getLocalName(l).equalsIgnoreCase("start")) {

                            isStart = true;

                            try {

                                dateFormat=new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                                // Only the first 14 characters are parsed and re-formatted with
                                // the same pattern. For example, a value of 14 digits followed by
                                // a space and an offset becomes just the 14 digits, and the offset
                                // is discarded.
                                Date date = dateFormat.parse(attributes.getValue(l).substring(0, 14));
                                long timeStamp = date.getTime();
                                String formattedDate = dateFormat.format(timeStamp);
                                this.currentProgramme.setStart(formattedDate);

                            }
                            catch (Exception e) {

                                // If the value is shorter than 14 characters or does not parse,
                                // the part before the first space is kept, so "1200 +0100" gives
                                // "1200". Otherwise the raw value is stored.
                                if (attributes.getValue(l).contains(" ")){
                                    String[] progTime=attributes.getValue(l).split(" ");
                                    this.currentProgramme.setStart(progTime[0]);
                                }
                                else
                                    this.currentProgramme.setStart(attributes.getValue(l));
                            }

                        }

                        else if (attributes.getLocalName(l)!=null && attributes.getLocalName(l).equalsIgnoreCase("stop")) {

                            isStop = true;
                            try {

                                // Reuses dateFormat, which loadEpg sets or which the start branch
                                // replaced, so the same 14-character trimming and fallback apply.
                                Date date = dateFormat.parse(attributes.getValue(l).substring(0, 14));
                                long timeStamp = date.getTime();
                                String formattedDate = dateFormat.format(timeStamp);
                                this.currentProgramme.setStop(formattedDate);
                            }

                            catch (Exception e)
                            {

                                if (attributes.getValue(l).contains(" "))
                                {
                                    String[] progTime=attributes.getValue(l).split(" ");
                                    this.currentProgramme.setStop(progTime[0]);
                                }
                                else
                                    this.currentProgramme.setStop(attributes.getValue(l));
                            }

                        }

                        else if (attributes.getLocalName(l) != null&&attributes.getLocalName(l).equalsIgnoreCase("channel")) {
                            isChannel = true;
                            this.currentProgramme.setChannel(attributes.getValue(l));
                        }
                    }

                }

                // Missing attributes become empty strings instead of null, so later code can read
                // start, stop and channel without null checks.
                if (!isStart) {
                    this.currentProgramme.setStart("");
                }

                if (!isStop) {
                    this.currentProgramme.setStop("");
                }

                if (!isChannel) {
                    this.currentProgramme.setChannel("");
                }

            }

            catch (Exception ex) {

            }

        }

    }
}
