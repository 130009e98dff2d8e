package utils;

import java.util.List;

/**
 * Helpers for protocol lists and names in texts.
 */
public class TextUtils {

    public static List splitToList(String s, String separator) {
        return TextUtil.split(s, separator);
    }

    public static List tokenize(String s, String separator) {
        return text.StringUtils.split(s, separator, true);
    }

    public static DelimitedVector split(String s, String separator) {
        return text.StringUtils.split(s, separator);
    }

    public static String concat(Object... parts) {
        return text.StringUtils.concat(parts);
    }

    public static String concatAll(Object... parts) {
        return text.StringUtils.concat(parts);
    }

    /** The first text that is not empty, or null. */
    public static String firstNonEmpty(String... values) {
        for (String v : values) {
            if (text.StringUtils.isNotEmpty(v)) {
                return v;
            }
        }
        return null;
    }

    /** The digits of the text, in order. */
    public static String digitsOnly(String s) {
        StringBuilder sb = new StringBuilder();
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                if (Character.isDigit(s.charAt(i))) {
                    sb.append(s.charAt(i));
                }
            }
        }
        return sb.toString();
    }

    /** An upper-case name in title case: "APPLE INC" becomes "Apple Inc". */
    public static String formatDisplayName(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(name.length());
        boolean start = true;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            sb.append(start ? Character.toUpperCase(c) : Character.toLowerCase(c));
            start = !Character.isLetterOrDigit(c);
        }
        return sb.toString();
    }
}
