/*
 * Column showing each row's order average price, with the AVG_PRICE string as its constructor
 * title and the shorter AVG_PX string returned by getText.
 */
package atws.activity.trades;

import atws.app.R;

import app.resources2.ResourceStrings;

public class AvgPriceColumn extends TradeColumn {

    public static final int AVG_PRICE_WEIGHT = ResourceStrings.getInteger(R.integer.trade_avg_price_column_weight);

    public AvgPriceColumn() {
        super("t.ap", AVG_PRICE_WEIGHT, 5, ResourceStrings.getString(R.string.AVG_PRICE));
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{6};
    }

    @Override
    public String cellText(TradeRow tradeRow) {
        // There is no null check on the order here. TradeColumnViewHolder.getCellText calls this
        // only for rows that have an order, and other callers must ensure the same.
        return tradeRow.getOrder().getAvgPrice();
    }

    @Override
    public String getText() {
        return ResourceStrings.getString(R.string.AVG_PX);
    }
}
