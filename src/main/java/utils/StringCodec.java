package utils;

/**
 * Helpers for stored credentials: their text form and the byte obscuring of stored names
 * (each byte XOR 0x5A, so applying it twice gives the original).
 */
public class StringCodec {

    /** The trimmed text of a value; null gives "". */
    public static String normalize(Object value) {
        return value == null ? "" : value.toString().trim();
    }

    public static byte[] transformBytes(byte[] bytes) {
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            out[i] = (byte) (bytes[i] ^ 0x5A);
        }
        return out;
    }
}
