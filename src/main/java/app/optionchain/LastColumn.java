/*
 * Defines the option chain's last column, which subscribes to LAST and CHANGE. Each cell shows the
 * side's last price in the normal text color. The second line's color comes from
 * BaseUIUtil.getColorForTypeOf, given the change and the last price, with the cell's default color
 * as the fallback.
 */
package app.optionchain;

import android.view.Gravity;
import android.view.View;

import atws.app.R;
import atws.shared.activity.combo.OptionChainRow;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import app.resources2.ResourceStrings;

import text.StringUtils;

import app.marketdata.MarketDataField;
import app.combo.ui.IndexMapper;
import app.combo.ui.OptionChainHelper;

public class LastColumn extends OptionChainColumn {
    public static final int sideColumnWeight = ResourceStrings.getInteger(R.integer.side_column_weight);

    public LastColumn(int weight) {
        super("oc.l", weight, Gravity.END, 0, ResourceStrings.getString(R.string.LAST));
    }

    public static TableColumn create() {
        TableColumn res = new LastColumn(sideColumnWeight);
        res.setMinWidth(R.layout.option_chain_text_cell);
        return res;
    }


    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{
                MarketDataField.LAST,
                MarketDataField.CHANGE
        };
    }

    @Override
    public ColumnCell createHolder(View view, final boolean isCall, final IndexMapper indexMapper) {
        return new OptionChainCell(view, isCall, indexMapper) {
            @Override
            public void bindRow(OptionChainRow row, int textColor, int offColorNonHighlighted) {
                // change only sets the second line's color below and is not itself shown as text.
                String change = row.getChange(isCall);
                String lastPrice = row.getLastPrice(isCall);

                String value = StringUtils.notNull(lastPrice);
                // The accessibility description is the last price.
                BaseUIUtil.setContentDescriptionByMode(view, value, "OPTION_CHAIN_LAST_COLUMN");

                primaryText.setTextColor(textColor);
                primaryText.setText(value);
                secondaryText.setText(StringUtils.notNull(lastPrice));
                secondaryText.setTextColor(BaseUIUtil.getColorForTypeOf(change, lastPrice, defaultColor));
                OptionChainHelper.setRowBackground(row, isCall, view, indexMapper);
            }
        };
    }
}
