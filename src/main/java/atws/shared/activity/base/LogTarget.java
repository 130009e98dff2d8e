package atws.shared.activity.base;

import atws.shared.ui.table.ExpanderRow;

/**
 * The screen that shows an expanded row's data (chart, fields): ExpandedRowSubscription hands it each update of
 * the row. ExpandedRowSubscription.ExpandedRowReceiver extends it with the market data availability hooks.
 */
public interface LogTarget {

    void onExpandedRowDataUpdate(ExpanderRow row);
}
