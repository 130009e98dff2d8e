/*
 * Contract for setting a filter keyed by a NormalizedKey to a boolean value, reporting a boolean
 * result.
 */
package atws.activity.trades;

import app.orders.NormalizedKey;

public interface ColumnFilter {
    boolean setFilter(NormalizedKey filter, boolean value);
}
