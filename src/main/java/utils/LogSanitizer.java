package utils;

/**
 * Masks user names for log lines.
 */
public class LogSanitizer {

    public static String sanitize(String value) {
        return strings.IndexedStringBuilder.mask(value);
    }
}
