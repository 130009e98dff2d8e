package utils;

import java.nio.charset.StandardCharsets;

/**
 * Turns decrypted session bytes (UTF-8) back into characters.
 */
public class ChartAdapter {

    public static char[] encode(byte[] data) {
        return data == null ? new char[0] : new String(data, StandardCharsets.UTF_8).toCharArray();
    }
}
