package utils;

import java.util.List;

/**
 * Text helpers for protocol values.
 */
public class StringFormat {

    public static String encode(String value) {
        return UrlParams.encode(value);
    }

    public static List<String> split(String s, String separator) {
        return TextUtil.split(s, separator);
    }

    /** The number text without grouping separators, blanks or a leading plus: "+1,234.5" gives "1234.5". */
    public static String removeFormatting(String value) {
        if (value == null) {
            return null;
        }
        String s = StringUtils.normalizeNumber(value.trim()).replace(",", "");
        return s.startsWith("+") ? s.substring(1) : s;
    }
}
