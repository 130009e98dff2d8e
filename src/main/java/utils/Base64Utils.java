/*
 * Decodes Base64 already held as bytes, in Android's DEFAULT mode.
 */
package utils;

import android.util.Base64;

/**
 * Decodes Base64 bytes.
 */
public class Base64Utils {

    public static byte[] decode(byte[] data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
