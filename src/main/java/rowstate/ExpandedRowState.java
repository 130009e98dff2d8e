package rowstate;

/**
 * State of an expandable row: the key of the row it belongs to and the request that fetches the
 * data of its expanded part.
 */
public class ExpandedRowState {
    private final String m_key;

    public ExpandedRowState(String key) {
        m_key = key;
    }

    public String getKey() {
        return m_key;
    }

    /** What the expanded part's query asks for; the row key by default. */
    public String getRequest() {
        return m_key;
    }
}
