package utils;

import java.util.Locale;

/**
 * Text replacement and user name clean-up.
 */
public class StringTools {

    /** Replaces every occurrence of the literal target. */
    public static String replaceAll(String s, String target, String replacement) {
        return s == null ? null : s.replace(target, replacement);
    }

    /** A user name fit for a file name: trimmed, lower case, blanks as "_", no "+". */
    public static String sanitizeUsername(String userName) {
        if (userName == null) {
            return null;
        }
        return replaceAll(replaceAll(userName.trim().toLowerCase(Locale.US), " ", "_"), "+", "");
    }
}
