/*
 * Optional hook for updates to a recurring-investment record; the default does nothing, so
 * implementers override it only when needed.
 */
package atws.shared.activity.orders;

import control.Record;

public interface RecurringInvestmentListener {

    default void updateRecurringInvestment(Record rec) {
    }
}
