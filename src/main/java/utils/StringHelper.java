package utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Small text helpers for log lines and the login message.
 */
public class StringHelper {

    public static String concat(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object p : parts) {
            sb.append(p);
        }
        return sb.toString();
    }

    /** The first four characters of a user name, for log lines; null stays null. */
    public static String shortenUsername(String username) {
        if (username == null || username.length() <= 4) {
            return username;
        }
        return username.substring(0, 4);
    }

    /**
     * The password as the login message carries it: the lower-case hex SHA-256 of the user name
     * (the platform), a colon and the password. A null password stays null.
     */
    public static String encodePassword(String password, String platform) {
        if (password == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(((platform == null ? "" : platform) + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
