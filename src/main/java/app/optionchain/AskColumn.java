/*
 * Defines the option chain's ask column, which subscribes to the ASK and ASK_SIZE fields. Each
 * cell shows a side's ask price on its first line and the formatted ask size on its second. Both
 * lines switch to the buy color when that side's leg is selected as a buy.
 */
package app.optionchain;

import android.view.Gravity;
import android.view.View;

import allocation.AllocationStateStore;

import atws.app.R;
import atws.shared.activity.combo.OptionChainRow;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import control.Side;

import app.resources2.ResourceStrings;

import text.StringUtils;

import app.marketdata.MarketDataField;
import app.combo.ui.IndexMapper;
import app.combo.ui.OptionChainHelper;

public class AskColumn extends OptionChainColumn {
    /**
     * Read from resources once, when the class loads, and used for every column built by create().
     */
    public static final int sideColumnWeight = ResourceStrings.getInteger(R.integer.side_column_weight);

    public AskColumn(int weight) {
        super("oc.a", weight, Gravity.END, 0, ResourceStrings.getString(R.string.ASK));
        // Runs the column's configure hook; the version inherited from OptionChainColumn does
        // nothing.
        configure();
    }

    public static TableColumn create() {
        TableColumn res = new AskColumn(sideColumnWeight);
        res.setMinWidth(R.layout.option_chain_text_cell);
        return res;
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{
                MarketDataField.ASK,
                MarketDataField.ASK_SIZE
        };
    }


    @Override
    public ColumnCell createHolder(View view, final boolean isCall, final IndexMapper indexMapper) {
        return new OptionChainCell(view, isCall, indexMapper) {
            @Override
            public void bindRow(OptionChainRow row, int textColor, int offColorNonHighlighted) {
                // isCall chooses whether this cell reads the call half or the put half of the row.
                AllocationStateStore side = row.getSide(isCall);
                boolean highlight = side.getSide() == Side.BUY;
                primaryText.setText(StringUtils.notNull(row.getAskPrice(isCall)));
                primaryText.setTextColor(highlight ? buyColor : textColor);

                // The same formatted size text serves as the accessibility description and as the
                // second line.
                String value = formatValue(row.getAskSize(isCall));

                BaseUIUtil.setContentDescriptionByMode(view, value, "OPTION_CHAIN_ASK_COLUMN");
                secondaryText.setText(value);
                secondaryText.setTextColor(highlight ? buyColor : offColorNonHighlighted);
                OptionChainHelper.setRowBackground(row, isCall, view, indexMapper);
            }
        };
    }
}
