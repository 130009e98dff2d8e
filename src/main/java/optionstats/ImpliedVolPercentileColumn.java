/*
 * Defines a right-aligned table column headed by the OPTION_IV_PERCENTILE_ string, which asks for
 * the IV_PERCENTILE market data field and shows the record's ivPercentile text.
 */
package optionstats;

import android.view.Gravity;

import app.marketdata.MarketDataField;
import app.resources2.ResourceStrings;
import app.sort.ValueComparator;
import atws.app.R;
import atws.shared.ui.table.BaseColumn;
import control.OrderEntryBase;
import control.Record;

/** The option's implied volatility percentile (market data field IV_PERCENTILE). */
public class ImpliedVolPercentileColumn extends BaseColumn {

    public ImpliedVolPercentileColumn(String key, int width) {
        super(key, width, Gravity.END, R.id.COLUMN_1, ResourceStrings.getString(R.string.OPTION_IV_PERCENTILE_));
        setFilter2(ValueComparator.DOUBLE_COMPARATOR);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.IV_PERCENTILE};
    }

    @Override
    public String formatValue(OrderEntryBase record) {
        // Rows that are not a Record get null, so their cell shows no percentile text.
        return record instanceof Record ? ((Record) record).ivPercentile() : null;
    }
}
