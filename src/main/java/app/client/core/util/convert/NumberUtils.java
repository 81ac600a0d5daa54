package app.client.core.util.convert;

public class NumberUtils {
    /** The whole number in the text, or 0 for null and for what is not a number. */
    public static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
