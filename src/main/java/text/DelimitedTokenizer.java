/*
 * Splits text lazily with one token of lookahead. The constructor and each nextToken call run
 * advance, which scans from m_pos to the next delimiter and stores the next kept token in m_next.
 * A null m_next means no tokens remain, and an m_pos of -1 means the text is used up.
 */
package text;

import java.util.NoSuchElementException;

/**
 * Splits a text on a delimiter string (of any length). Empty tokens between two delimiters are
 * skipped unless keepEmpty is set; a null text has no tokens.
 */
public class DelimitedTokenizer {

    private final String m_text;
    private final String m_delimiter;
    private final boolean m_keepEmpty;
    private int m_pos;
    private String m_next;

    public DelimitedTokenizer(String text, String delimiter) {
        this(text, delimiter, false);
    }

    public DelimitedTokenizer(String text, String delimiter, boolean keepEmpty) {
        m_text = text;
        m_delimiter = delimiter;
        m_keepEmpty = keepEmpty;
        // Empty text gives no tokens, except with keepEmpty, where it yields a single empty token.
        m_pos = text == null || (!keepEmpty && text.isEmpty()) ? -1 : 0;
        advance();
    }

    private void advance() {
        m_next = null;
        while (m_pos >= 0) {
            // A null or empty delimiter never matches, so the rest of the text becomes one token.
            int idx = m_delimiter == null || m_delimiter.isEmpty() ? -1 : m_text.indexOf(m_delimiter, m_pos);
            String token;
            if (idx < 0) {
                token = m_text.substring(m_pos);
                m_pos = -1;
            } else {
                token = m_text.substring(m_pos, idx);
                m_pos = idx + m_delimiter.length();
            }
            // Without keepEmpty the loop scans past empty pieces: "a::b" with ":" yields a, b, and
            // with keepEmpty it yields a, "", b.
            if (m_keepEmpty || !token.isEmpty()) {
                m_next = token;
                return;
            }
        }
    }

    public boolean hasMoreTokens() {
        return m_next != null;
    }

    public String nextToken() {
        if (m_next == null) {
            throw new NoSuchElementException();
        }
        String token = m_next;
        advance();
        return token;
    }

    public void skipToken() {
        nextToken();
    }

    public boolean hasNext() {
        return hasMoreTokens();
    }

    public String next() {
        return nextToken();
    }
}
