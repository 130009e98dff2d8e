/*
 * Defines the option chain's bid column, the sell-side match of the ask column. Cells show bid
 * price and bid size from the BID and BID_SIZE fields and use the sell color when the side's leg
 * is a sell. It also overrides the row quote request so that the request goes to the table that
 * owns the list.
 */
package app.optionchain;

import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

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

public class BidColumn extends OptionChainColumn {
    public static final int sideColumnWeight = ResourceStrings.getInteger(R.integer.side_column_weight);

    public BidColumn(int weight) {
        super("oc.b", weight, Gravity.END, 0, ResourceStrings.getString(R.string.BID));
    }

    public static TableColumn create() {
        TableColumn res = new BidColumn(sideColumnWeight);
        res.setMinWidth(R.layout.option_chain_text_cell);
        return res;
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{
                MarketDataField.BID,
                MarketDataField.BID_SIZE
        };
    }

    @Override
    public ColumnCell createHolder(View view, final boolean isCall, final IndexMapper indexMapper) {
        return new OptionChainCell(view, isCall, indexMapper) {
            @Override
            public void bindRow(OptionChainRow row, int textColor, int offColorNonHighlighted) {
                AllocationStateStore side = row.getSide(isCall);

                // Only Side.SELL highlights here; a BUY side or an unset side keeps the normal
                // colors.
                boolean highlight = side.getSide() == Side.SELL;
                primaryText.setText(StringUtils.notNull(row.getBidPrice(isCall)));
                primaryText.setTextColor(highlight ? sellColor : textColor);

                String value = formatValue(row.getBidSize(isCall));
                BaseUIUtil.setContentDescriptionByMode(view, value, "OPTION_CHAIN_BID_COLUMN");
                secondaryText.setText(value);
                secondaryText.setTextColor(highlight ? sellColor : offColorNonHighlighted);

                OptionChainHelper.setRowBackground(row, isCall, view, indexMapper);
            }

            // The list's adapter must be an OptionChainTableAdapter.SideCellAdapter, or the cast
            // throws ClassCastException. The request goes to that adapter's table with the row
            // position, the mode flag and true.
            @Override
            public void onRowQuoteRequest(ListView lv, int position, boolean mode) {
                ((OptionChainTableAdapter.SideCellAdapter) lv.getAdapter()).getTable().requestRowQuote(position, mode, true);
            }
        };
    }
}
