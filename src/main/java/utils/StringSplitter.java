package utils;

/**
 * Splits texts on a separator.
 */
public class StringSplitter {

    public static StringList split(String s, String separator) {
        return text.StringUtils.split(s, separator);
    }
}
