package atws.activity.orders.orderconditions;

/**
 * Single callback asking the listener to refresh.
 */
public interface ConditionRefreshListener {
    void refresh();
}
