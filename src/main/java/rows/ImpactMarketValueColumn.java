/*
 * Defines an end-aligned column that names MARKET_VALUE as its market data field and shows the
 * record's market value text.
 */
package rows;

import android.view.Gravity;

import app.marketdata.MarketDataField;
import app.resources2.ResourceStrings;
import app.sort.ValueComparator;
import atws.app.R;
import atws.shared.ui.table.BaseColumn;
import control.OrderEntryBase;
import control.Record;

/** The impact portfolio's market value of a position (market data field MARKET_VALUE). */
public class ImpactMarketValueColumn extends BaseColumn {

    public ImpactMarketValueColumn(String key, int width) {
        super(key, width, Gravity.END, R.id.COLUMN_1, ResourceStrings.getString(R.string.MARKET_VALUE));
        setFilter2(ValueComparator.DOUBLE_COMPARATOR);
    }

    @Override
    public Integer[] getFieldIds() {
        // Builds a new one-element array on each call.
        return new Integer[]{MarketDataField.MARKET_VALUE};
    }

    @Override
    public String formatValue(OrderEntryBase record) {
        // Any record that is not a Record yields null, so no value text is produced for it.
        return record instanceof Record ? ((Record) record).getMarketValue() : null;
    }
}
