package utils;

/**
 * Masks user names for log lines.
 */
public class MaskUtils {

    public static String mask(String value) {
        return strings.IndexedStringBuilder.mask(value);
    }
}
