package db;

/**
 * A bulletin from the exchanges or the broker: its id in the server's sequence, its text, the
 * exchange it is about (exchange specific bulletins replace each other), whether it pops up and
 * whether it is final.
 */
public class FileSinkImpl {
    private final Integer m_id;
    private final String m_text;
    private final String m_exchange;
    private final boolean m_popup;
    private final boolean m_final;
    private volatile boolean m_dismissed;

    public FileSinkImpl(Integer id, String text, String exchange, boolean popup, boolean isFinal) {
        m_id = id;
        m_text = text;
        m_exchange = exchange;
        m_popup = popup;
        m_final = isFinal;
    }

    public Integer id() { return m_id; }

    public String text() { return m_text; }

    public String exchange() { return m_exchange; }

    public boolean isPopup() { return m_popup; }

    public boolean isFinal() { return m_final; }

    public boolean hasValidId() { return m_id != null && m_id.intValue() >= 0; }

    /** A bulletin about one exchange, which replaces the previous one of that exchange. */
    public boolean isExchangeSpecific() { return m_exchange != null && m_exchange.length() > 0; }

    public boolean isDismissed() { return m_dismissed; }

    /** The user dismissed the bulletin. */
    public static void onDismissed(FileSinkImpl bulletin) {
        if (bulletin != null) {
            bulletin.m_dismissed = true;
        }
    }

    @Override
    public String toString() {
        return "Bulletin[id=" + m_id + ", exchange=" + m_exchange + ", popup=" + m_popup + ", final=" + m_final + "]";
    }
}
