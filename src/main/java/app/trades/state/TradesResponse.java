package app.trades.state;

import java.util.Collections;
import java.util.List;

/**
 * One answer of the trades subscription: the trades it carries and whether they replace the whole
 * list (a full refresh) or update it.
 */
public class TradesResponse {
    private final List<Order> m_trades;
    private final boolean m_fullRefresh;

    public TradesResponse(List<Order> trades, boolean fullRefresh) {
        m_trades = trades != null ? trades : Collections.<Order>emptyList();
        m_fullRefresh = fullRefresh;
    }

    public List<Order> getTrades() {
        return m_trades;
    }

    public boolean isFullRefresh() {
        return m_fullRefresh;
    }

    @Override
    public String toString() {
        return "TradesResponse[trades=" + m_trades.size() + ", fullRefresh=" + m_fullRefresh + "]";
    }
}
