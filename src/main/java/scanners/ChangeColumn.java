/*
 * An end-aligned scanner table column that shows each row's change value, taken from market data
 * field FIELD_1.
 */
package scanners;

import android.view.Gravity;

import app.marketdata.MarketDataField;
import app.resources2.ResourceStrings;
import app.sort.ValueComparator;
import atws.app.R;
import atws.shared.ui.table.BaseColumn;
import control.OrderEntryBase;
import control.Record;

/** The scanned instrument's price change (market data field FIELD_1). */
public class ChangeColumn extends BaseColumn {

    public ChangeColumn(String key, int width) {
        super(key, width, Gravity.END, R.id.COLUMN_1, ResourceStrings.getString(R.string.CHANGE));
        setFilter2(ValueComparator.DOUBLE_COMPARATOR);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.FIELD_1};
    }

    @Override
    public String formatValue(OrderEntryBase record) {
        // A row that isn't a Record shows no value, because the text comes from Record.change.
        return record instanceof Record ? ((Record) record).change() : null;
    }
}
