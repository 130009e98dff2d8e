package utils;

/**
 * Joins the texts of values.
 */
public class Strings {

    public static String concat(Object... parts) {
        return text.StringUtils.concat(parts);
    }
}
