/*
 * Cell holder for the symbol column that, besides the symbol text, writes the order's description
 * into a secondary text view or clears it.
 */
package atws.activity.trades;

import android.view.View;
import android.widget.TextView;

import text.StringUtils;

import model2.ColumnModelBase;

import app.contracts.SecType;

import app.trades.state.Order;

public class SymbolColumnViewHolder extends TradeColumn.TradeColumnViewHolder {

    private final TextView addInfoView;

    public SymbolColumnViewHolder(SymbolColumn column, View v, int width, int weight, TextView addInfoView) {
        column.super(v, width, weight);
        this.addInfoView = addInfoView;
    }

    @Override
    public void bind(ColumnModelBase modelItem) {
        super.bind(modelItem);
        // Starts empty, so rows that are not TradeRows, or that have no order, clear any text left
        // from a previous bind of this holder.
        String addInfo = "";
        if (modelItem instanceof TradeRow) {
            TradeRow tradeRow = (TradeRow) modelItem;
            Order trade = tradeRow.getOrder();
            if (trade != null) {
                addInfo = trade.getDescription();
                final boolean isForex = SecType.FOREX.getCode().equals(trade.getSecType());
                // Forex trades and empty or null descriptions both end as an empty string, so
                // setText never receives null.
                if (!StringUtils.isNotEmpty(addInfo) || isForex) {
                    addInfo = "";
                }
            }
        }
        addInfoView.setText(addInfo);
    }
}
