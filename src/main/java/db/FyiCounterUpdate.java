package db;

/** A new count of unread FYI notifications, and whether the server asks for FYI to be shown now. */
public class FyiCounterUpdate {
    private final int m_count;
    private final boolean m_needsFyi;

    public FyiCounterUpdate(int count, boolean needsFyi) {
        m_count = count;
        m_needsFyi = needsFyi;
    }

    public int getCount() { return m_count; }

    public boolean isNeedsFyi() { return m_needsFyi; }

    @Override
    public String toString() { return "FyiCounterUpdate[count=" + m_count + ", needsFyi=" + m_needsFyi + "]"; }
}
