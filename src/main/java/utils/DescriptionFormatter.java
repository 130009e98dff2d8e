package utils;

/**
 * Contract descriptions for display.
 */
public class DescriptionFormatter {

    /** An upper-case description in title case ("APPLE INC" gives "Apple Inc"). */
    public static String format(String description) {
        return TextUtils.formatDisplayName(description);
    }

    /** The name to show when no other is known: the description, else the security type. */
    public static String buildFallbackName(String secType, String description) {
        return text.StringUtils.isNotEmpty(description) ? description : secType;
    }
}
