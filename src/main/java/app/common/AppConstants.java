package app.common;

public class AppConstants {
    /** Cleared to cancel a running guide parse that has no staging table. */
    public static volatile boolean epgParsingEnabled = true;
    /** The guide's time pattern when the "timeFormat" preferences hold none. */
    public static final String defaultTimeFormat = "HH:mm";
}
