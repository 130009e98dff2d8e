package utils;

/**
 * Joins the texts of values for log lines.
 */
public class TextJoiner {

    public static String join(Object... parts) {
        return text.StringUtils.concat(parts);
    }

    public static String concat(Object... parts) {
        return text.StringUtils.concat(parts);
    }
}
