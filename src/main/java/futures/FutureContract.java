package futures;

import java.util.Date;

/**
 * A futures contract as the spreads list shows it: a spread between two expiries, its conid, a
 * description (empty when the backend gives none) and the descriptions of the left and right leg.
 */
public class FutureContract {
    public final String conid;
    public final String description;
    public final Date firstDate;
    public final Date lastDate;
    private final String m_lDesc;
    private final String m_rDesc;

    public FutureContract(String conid, String description, Date firstDate, Date lastDate, String lDesc, String rDesc) {
        this.conid = conid;
        this.description = description;
        this.firstDate = firstDate;
        this.lastDate = lastDate;
        m_lDesc = lDesc;
        m_rDesc = rDesc;
    }

    protected FutureContract(FutureContract other) {
        this(other.conid, other.description, other.firstDate, other.lastDate, other.m_lDesc, other.m_rDesc);
    }

    public String getConid() {
        return conid;
    }

    public String getDescription() {
        return description;
    }

    public Date getFirstDate() {
        return firstDate;
    }

    public Date getLastDate() {
        return lastDate;
    }

    /** The description of the left (first) leg, may be null. */
    public String lDesc() {
        return m_lDesc;
    }

    /** The description of the right (last) leg, may be null. */
    public String rDesc() {
        return m_rDesc;
    }
}
