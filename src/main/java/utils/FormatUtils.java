package utils;

/**
 * Number text clean-up.
 */
public class FormatUtils {

    /** The text without grouping separators: "1,234.5" gives "1234.5"; null stays null. */
    public static String removeGroupingSeparators(String text) {
        return text == null ? null : text.replace(",", "").replace("\u00a0", "").replace("\u202f", "");
    }
}
