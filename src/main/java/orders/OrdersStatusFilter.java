package orders;

import control.AllowedFeatures;

/**
 * Status filter for the orders request. NONE is the only value that is not sent.
 */
public enum OrdersStatusFilter {
    NONE("NONE", false),
    ALL("ALL", true),
    LIVE("LIVE", true);


    private final String m_value;
    private final boolean m_shouldSend;

    private OrdersStatusFilter(final String value, boolean shouldSend) {
        m_value = value;
        m_shouldSend = shouldSend;
    }

    /**
     * Never returns NONE. The feature flag chooses between LIVE and ALL.
     */
    public static OrdersStatusFilter buildSpecificFilter() {
        return AllowedFeatures.isJaltaVioMode() ? LIVE : ALL;
    }

    public static boolean showAll(OrdersStatusFilter filter) {
        return filter == ALL;
    }

    public boolean shouldSend() {
        return m_shouldSend;
    }

    public String value() {
        return m_value;
    }
}
