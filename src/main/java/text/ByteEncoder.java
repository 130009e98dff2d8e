package text;

import android.util.Base64;

/**
 * Bytes as text for a protocol field: Base64 without line breaks.
 */
public class ByteEncoder {

    public static String encode(byte[] data) {
        return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
