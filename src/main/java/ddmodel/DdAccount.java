package ddmodel;

import text.StringUtils;

/**
 * An account of the direct debit screens: its id, the name it is shown by, and whether it is
 * enrolled in direct debit. Two accounts with the same id are the same account.
 */
public class DdAccount extends DdItem {

    private final String m_id;
    private final String m_displayName;
    private final boolean m_enrolled;

    public DdAccount(String id, String displayName, boolean enrolled) {
        super(GROUP);
        m_id = id;
        m_displayName = displayName;
        m_enrolled = enrolled;
    }

    public String getId() {
        return m_id;
    }

    /** The account's name; its id when it has none. */
    public String getDisplayName() {
        return StringUtils.isNotEmpty(m_displayName) ? m_displayName : m_id;
    }

    public boolean isEnrolled() {
        return m_enrolled;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DdAccount && StringUtils.equals(m_id, ((DdAccount) o).m_id);
    }

    @Override
    public int hashCode() {
        return m_id != null ? m_id.hashCode() : 0;
    }
}
