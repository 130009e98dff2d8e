package utils;

/**
 * Splits texts into StringLists.
 */
public class StringListUtils {

    public static StringList split(String s, String separator) {
        return text.StringUtils.split(s, separator);
    }
}
