package combo;

/**
 * The contract of one leg of a combo: its conid@exchange, trading class, the texts its bid and
 * ask are shown with, and whether the user may not change the leg (read-only).
 */
public class LegContract {

    private final String m_conidEx;
    private final String m_tradingClass;
    private final String m_bidText;
    private final String m_askText;
    private final boolean m_readOnly;

    public LegContract(String conidEx, String tradingClass, String bidText, String askText, boolean readOnly) {
        m_conidEx = conidEx;
        m_tradingClass = tradingClass;
        m_bidText = bidText;
        m_askText = askText;
        m_readOnly = readOnly;
    }

    public String getConidEx() {
        return m_conidEx;
    }

    public String getTradingClass() {
        return m_tradingClass;
    }

    public String getBidText() {
        return m_bidText;
    }

    public String getAskText() {
        return m_askText;
    }

    public boolean isReadOnly() {
        return m_readOnly;
    }

    @Override
    public String toString() {
        return "LegContract[" + m_conidEx + "]";
    }
}
