package remotefileloader;

/**
 * The stored record of one cached remote file: the page and contract it belongs to, the file's
 * name in app storage, when it was cached and when it was last used.
 */
public class AppState {
    private final String m_pageId;
    private final String m_symbol;
    private final String m_fileName;
    private final long m_created;
    private long m_date;

    public AppState(String pageId, String symbol, String fileName, long created, long date) {
        m_pageId = pageId;
        m_symbol = symbol;
        m_fileName = fileName;
        m_created = created;
        m_date = date;
    }

    public String getPageId() { return m_pageId; }

    public String getSymbol() { return m_symbol; }

    /** The file's key: its name in app storage. */
    public String getFileName() { return m_fileName; }

    public String getFilePath() { return m_fileName; }

    public long getCreated() { return m_created; }

    /** When the file was last used. */
    public long getDate() { return m_date; }

    public void setDate(long date) { m_date = date; }

    @Override
    public String toString() {
        return "AppState[" + m_fileName + " page=" + m_pageId + " symbol=" + m_symbol + " date=" + m_date + "]";
    }
}
