package encoding;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes free text for a protocol field: URL-safe Base64 of its UTF-8 bytes, without padding or
 * line breaks. Null stays null.
 */
public class StringEncoder {

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
