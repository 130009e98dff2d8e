package filters;

import java.util.Objects;

import app.contracts.ConidExchange;
import app.orders.NormalizedKey;

/**
 * What a trades request asks for: the days (a mask, bit 0 today, bit 1 yesterday, ...), and
 * optionally one contract, one order or a search text. Its key (NormalizedKey) is the search text,
 * or the conid of a contract filter.
 */
public final class SearchFilterFactory extends NormalizedKey {
    /** Today only. */
    public static final int DEFAULT_DAYS = 1;

    private final long m_dayMask;
    private final int m_conid;
    private final String m_secType;
    private final String m_underConid;
    private final Long m_orderId;
    private final String m_text;

    private SearchFilterFactory(long dayMask, int conid, String secType, String underConid, Long orderId, String text) {
        super(text != null ? text : conid != 0 ? String.valueOf(conid) : null);
        m_dayMask = dayMask;
        m_conid = conid;
        m_secType = secType;
        m_underConid = underConid;
        m_orderId = orderId;
        m_text = text;
    }

    public static SearchFilterFactory getDefault() {
        return forDays(DEFAULT_DAYS);
    }

    /** The trades of the days in the mask. */
    public static SearchFilterFactory forDays(int dayMask) {
        return new SearchFilterFactory(dayMask, 0, null, null, null, null);
    }

    public static SearchFilterFactory fromFlags(int dayMask) {
        return forDays(dayMask);
    }

    public static SearchFilterFactory createFilter(int dayMask) {
        return forDays(dayMask);
    }

    /** The trades of one contract (its "conid@EXCHANGE" text), over all the days that a request can cover. */
    public static SearchFilterFactory forConidExchange(String conidExchange) {
        return new SearchFilterFactory(ALL_DAYS, conidExchange != null ? new ConidExchange(conidExchange).getConid() : 0, null, null, null, null);
    }

    /** The trades whose symbol or description holds the text, over all days. */
    public static SearchFilterFactory fromText(String text) {
        return new SearchFilterFactory(ALL_DAYS, 0, null, null, null, text);
    }

    /** The same filter narrowed to one order; an unset id leaves it as it is. */
    public SearchFilterFactory withOrderId(Long orderId) {
        return orderId == null || orderId.longValue() <= 0 ? this : new SearchFilterFactory(m_dayMask, m_conid, m_secType, m_underConid, orderId, m_text);
    }

    /** Only days are chosen: no contract, order or text. */
    public static boolean isDaysFilter(SearchFilterFactory filter) {
        return filter != null && filter.m_conid == 0 && filter.m_orderId == null && filter.m_text == null
                && filter.m_secType == null && filter.m_underConid == null;
    }

    private static final long ALL_DAYS = (1 << 7) - 1;

    public int getConIdFilter() { return m_conid; }

    public String getSecTypeFilter() { return m_secType; }

    public String getUnderConIdFilter() { return m_underConid; }

    public long getDateFilter() { return m_dayMask; }

    public Long getOrderId() { return m_orderId; }

    public String getText() { return m_text; }

    /** Two filters are the same when they ask for the same days, contract, order and text. */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SearchFilterFactory)) {
            return false;
        }
        SearchFilterFactory that = (SearchFilterFactory) o;
        return m_dayMask == that.m_dayMask && m_conid == that.m_conid && Objects.equals(m_secType, that.m_secType)
                && Objects.equals(m_underConid, that.m_underConid) && Objects.equals(m_orderId, that.m_orderId)
                && Objects.equals(m_text, that.m_text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_dayMask, m_conid, m_secType, m_underConid, m_orderId, m_text);
    }

    @Override
    public String toString() {
        return "SearchFilterFactory[days=" + m_dayMask + ", conid=" + m_conid + ", order=" + m_orderId + ", text=" + m_text + "]";
    }
}
