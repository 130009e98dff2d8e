/*
 * Decodes Base64 text with Android's DEFAULT mode; incorrect padding throws
 * IllegalArgumentException.
 */
package utils;

import android.util.Base64;

/**
 * Decodes Base64 texts.
 */
public class Base64Codec {

    public static byte[] decode(String base64) {
        return Base64.decode(base64, Base64.DEFAULT);
    }
}
