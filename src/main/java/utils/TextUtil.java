package utils;

import android.text.Spanned;
import android.text.TextUtils;

import androidx.core.text.BidiFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Text helpers for display and for lists in texts.
 */
public class TextUtil {

    /** Wraps the text so that its direction does not disturb the text around it. */
    public static CharSequence wrapText(CharSequence text) {
        return text == null ? null : BidiFormatter.getInstance().unicodeWrap(text);
    }

    public static Spanned toSpanned(String html) {
        return HtmlText.toHtml(html);
    }

    /** The pieces between the separators (empty pieces kept); null gives none. */
    public static List<String> split(String s, String separator) {
        List<String> result = new ArrayList<>();
        if (s == null) {
            return result;
        }
        result.addAll(text.StringUtils.split(s, separator));
        return result;
    }

    public static String join(Collection items, String separator) {
        return items == null ? "" : TextUtils.join(separator, items);
    }

    /** Trimmed, with its first letter in upper case. */
    public static String normalize(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        return t.isEmpty() ? t : t.substring(0, 1).toUpperCase(Locale.getDefault()) + t.substring(1);
    }

    public static String concat(Object... parts) {
        return text.StringUtils.concat(parts);
    }
}
