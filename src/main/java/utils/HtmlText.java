package utils;

import android.text.Html;
import android.text.Spanned;

/**
 * Texts that may hold HTML markup.
 */
public class HtmlText {

    /** The text with its markup rendered away; null stays null. */
    public static String toPlainText(String html) {
        return html == null ? null : toHtml(html).toString().trim();
    }

    /** The text's markup as styled spans; null gives an empty text. */
    public static Spanned toHtml(String html) {
        return Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY);
    }

    /** Plain text as HTML: line breaks become "<br/>". */
    public static String of(String text) {
        return text == null ? "" : text.replace("\r\n", "<br/>").replace("\n", "<br/>");
    }

    /** A dialog text: its markup rendered to plain text when it holds any, as given otherwise. */
    public static String prepare(String text) {
        if (text == null) {
            return "";
        }
        return text.matches("(?s).*<[a-zA-Z/][^>]*>.*") ? toPlainText(text) : text;
    }
}
