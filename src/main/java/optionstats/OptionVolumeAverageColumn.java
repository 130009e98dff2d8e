/*
 * Defines a right-aligned table column headed by the OPTION_VOLUME_AVERAGE string, which asks for
 * the OPT_VOLUME market data field and shows that field's value from the record.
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

/** The option volume of the contract (market data field OPT_VOLUME). */
public class OptionVolumeAverageColumn extends BaseColumn {

    public OptionVolumeAverageColumn(String key, int width) {
        super(key, width, Gravity.END, R.id.COLUMN_1, ResourceStrings.getString(R.string.OPTION_VOLUME_AVERAGE));
        setFilter2(ValueComparator.DOUBLE_COMPARATOR);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.OPT_VOLUME};
    }

    @Override
    public String formatValue(OrderEntryBase record) {
        // This reads the same OPT_VOLUME field that getFieldIds lists, so the shown value matches
        // the requested field; a row that is not a Record gets null.
        return record instanceof Record ? ((Record) record).marketDataValue(MarketDataField.OPT_VOLUME) : null;
    }
}
