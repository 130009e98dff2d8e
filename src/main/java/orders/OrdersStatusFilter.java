package orders;

import app.tagging.FieldTags;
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

    /**
     * The sort types (field tags) that the orders request may carry with this filter: the sort
     * field and order go with a filter that is sent; NONE allows none.
     */
    public java.util.Set<Integer> getAllowedSortTypes() {
        java.util.Set<Integer> types = new java.util.HashSet<>();
        if (m_shouldSend) {
            types.add(FieldTags.SORT_FIELD.tag());
            types.add(FieldTags.SORT_ORDER.tag());
        }
        return types;
    }
}
