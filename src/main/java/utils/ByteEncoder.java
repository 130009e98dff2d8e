package utils;

import android.util.Base64;

/**
 * Bytes as Base64 (no line breaks), in bytes.
 */
public class ByteEncoder {

    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }
}
