package common;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encrypts stored login names under the login key (CipherUtils: AES-GCM); encode and decode turn
 * the encrypted bytes into text and back (Base64).
 */
public class Crypto {

    public static byte[] encrypt(String plain, byte[] key) {
        return decode(CipherUtils.encrypt(CipherUtils.toBytes(plain), key));
    }

    public static byte[] encrypt(String plain, String key) {
        return encrypt(plain, CipherUtils.toBytes(key));
    }

    /** The plain text, or null when the bytes were not encrypted under this key. */
    public static String decrypt(byte[] encrypted, byte[] key) {
        byte[] plain = CipherUtils.decrypt(encode(encrypted), key);
        return plain == null ? null : new String(plain, StandardCharsets.UTF_8);
    }

    public static String decrypt(byte[] encrypted, String key) {
        return decrypt(encrypted, CipherUtils.toBytes(key));
    }

    public static String encode(byte[] data) {
        return CipherUtils.encodeToString(data);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
