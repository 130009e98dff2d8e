/*
 * A left-aligned trade-table column showing each trade's formatted time, with its header and
 * minimum width taken from layout resources, and naming the one data field it needs.
 */
package atws.activity.trades;

import android.view.Gravity;

import atws.app.R;

import app.resources2.ResourceStrings;

import app.sort.ValueComparator;

public class TimeColumn extends TradeColumn {

    public final static int timeColumnWeight = ResourceStrings.getInteger(R.integer.trade_time_column_weight);

    public TimeColumn() {
        super("t.tm", timeColumnWeight, Gravity.LEFT, ResourceStrings.getString(R.string.TIME));
        // Sorting compares the formatted strings, so the order follows the text rather than the
        // underlying timestamp.
        setFilter2(ValueComparator.STRING_COMPARATOR);
        setDefaultIndex(R.layout.table_header_cell);
        setMinWidth(R.layout.time_cell_trades);
    }

    @Override
    public String cellText(TradeRow row) {
        return row.getFormattedTime();
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{4};
    }
}
