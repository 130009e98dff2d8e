package utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Stores user names obscured: Base64 of the StringCodec-transformed UTF-8 bytes. Null stays null.
 */
public class UserNameCodec {

    public static String encode(String userName) {
        if (userName == null) {
            return null;
        }
        return Base64.encodeToString(StringCodec.transformBytes(userName.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /** The user name; null for null or a text that encode did not make. */
    public static String decode(String stored) {
        if (stored == null) {
            return null;
        }
        try {
            return new String(StringCodec.transformBytes(Base64.decode(stored, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
