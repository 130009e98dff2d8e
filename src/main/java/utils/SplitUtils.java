package utils;

import java.util.List;

/**
 * Splits texts on a separator.
 */
public class SplitUtils {

    public static List<String> split(String s, String separator) {
        return TextUtil.split(s, separator);
    }
}
