package app.optionchain;

import android.view.Gravity;

import atws.app.R;
import atws.shared.activity.combo.OptionChainRow;
import atws.shared.ui.table.TableColumn;

import app.marketdata.MarketDataField;
import app.resources2.ResourceStrings;

/**
 * Time value column of the option chain ("oc.time.val"): the option's time value in percent, one
 * value per side, shown as the greek columns show theirs.
 */
public class OptionTimeValueColumn extends GreekColumn2 {

    public OptionTimeValueColumn(int weight) {
        super("oc.time.val", weight, Gravity.END, 0, ResourceStrings.getString(R.string.time_value_pct_header));
    }

    public static TableColumn create() {
        TableColumn res = TableColumn.applyDefaultLayout(new OptionTimeValueColumn(sideColumnWeight));
        res.setMinWidth(R.layout.option_chain_text_cell);
        return res;
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{
                MarketDataField.TIME_VALUE_PCT
        };
    }

    @Override
    public String getGreekValue(OptionChainRow row, boolean isCall) {
        return row.getTimeValue(isCall);
    }
}
