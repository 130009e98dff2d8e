package text;

import java.nio.charset.StandardCharsets;

import common.CipherUtils;

/**
 * Encrypts texts under a key (common.CipherUtils: AES-GCM, Base64 result).
 */
public class TextCipher {

    public static String encrypt(String plain, byte[] key) {
        return CipherUtils.encrypt(CipherUtils.toBytes(plain), key);
    }

    /** The plain text, or null when the text was not encrypted under this key. */
    public static String decrypt(String encrypted, byte[] key) {
        byte[] plain = CipherUtils.decrypt(encrypted, key);
        return plain == null ? null : new String(plain, StandardCharsets.UTF_8);
    }
}
