package utils;

/**
 * A dialog's message about a link, with the link it concerns. It reads as its message text, so it
 * can stand wherever a dialog takes the message.
 */
public class UrlDialogData implements DialogMessage, CharSequence {

    private final CharSequence m_text;
    private final String m_url;

    public UrlDialogData(CharSequence text, String url) {
        m_text = text == null ? "" : text;
        m_url = url;
    }

    @Override
    public CharSequence getText() {
        return m_text;
    }

    public String getUrl() {
        return m_url;
    }

    @Override
    public int length() {
        return m_text.length();
    }

    @Override
    public char charAt(int index) {
        return m_text.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return m_text.subSequence(start, end);
    }

    @Override
    public String toString() {
        return m_text.toString();
    }
}
