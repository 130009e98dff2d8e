/*
 * An end-aligned scanner table column that shows each row's market capitalisation, taken from
 * market data field MARKET_CAP.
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

/** The scanned instrument's market capitalisation (market data field MARKET_CAP). */
public class MarketCapColumn extends BaseColumn {

    public MarketCapColumn(String key, int width) {
        super(key, width, Gravity.END, R.id.COLUMN_1, ResourceStrings.getString(R.string.MARKET_CAP));
        setFilter2(ValueComparator.DOUBLE_COMPARATOR);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.MARKET_CAP};
    }

    @Override
    public String formatValue(OrderEntryBase record) {
        // A row that isn't a Record shows no value, because the text comes from Record.marketCap.
        return record instanceof Record ? ((Record) record).marketCap() : null;
    }
}
