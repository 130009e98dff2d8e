package utils;

import java.util.Locale;

/**
 * Text helpers for user names and contract keys.
 */
public class TextHelper {

    /** A user name as stored: trimmed, lower case. */
    public static String normalize(String userName) {
        return userName == null ? null : userName.trim().toLowerCase(Locale.US);
    }

    /** The "conid@exchange" key of a contract; a missing exchange gives the conid alone. */
    public static String combine(Object conid, String exchange) {
        return text.StringUtils.isEmpty(exchange) ? String.valueOf(conid) : conid + "@" + exchange;
    }
}
