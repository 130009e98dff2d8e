/*
 * Converts text to and from single-line Base64 through UTF-8 bytes, so decoding what
 * encodeBase64Utf8 produced gives back the same string.
 */
package utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 (no line breaks) of UTF-8 texts.
 */
public class Base64Util {

    /**
     * Non-ASCII survives: "é" is the UTF-8 bytes C3 A9, encoded as "w6k=".
     */
    public static String encodeBase64Utf8(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decodeBase64Utf8(String s) {
        return new String(Base64.decode(s, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    public static String encode(String s) {
        return encodeBase64Utf8(s);
    }
}
