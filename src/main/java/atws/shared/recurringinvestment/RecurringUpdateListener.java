package atws.shared.recurringinvestment;

/**
 * Told when the recurring investments change (RecurringInvestmentManager dispatches onInvestmentsUpdated).
 */
@FunctionalInterface
public interface RecurringUpdateListener {

    void onUpdated();

    default void onInvestmentsUpdated() {
        onUpdated();
    }
}
