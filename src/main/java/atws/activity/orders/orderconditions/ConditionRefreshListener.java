package atws.activity.orders.orderconditions;

/**
 * Single callback asking the listener to refresh.
 */
public interface ConditionRefreshListener {
    void refresh();

    default void onRefresh() {
        refresh();
    }

    default void refreshConditions() {
        refresh();
    }

    /** A condition cell's market data changed its row (ConditionCellManager). */
    default void onListUpdated() {
        refresh();
    }
}
