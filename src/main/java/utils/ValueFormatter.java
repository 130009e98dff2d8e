package utils;

/**
 * Formats a value for display: trimmed, and empty for null.
 */
public class ValueFormatter {

    public static String formatValue(String value) {
        return value == null ? "" : value.trim();
    }
}
