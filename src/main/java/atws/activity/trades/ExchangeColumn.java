/*
 * Column showing each row's order exchange; the header uses the short EXCH string while getTitle
 * returns the full EXCHANGE string.
 */
package atws.activity.trades;

import atws.app.R;

import app.resources2.ResourceStrings;

public class ExchangeColumn extends TradeColumn {

    public static final int EXCHANGE_WEIGHT = ResourceStrings.getInteger(R.integer.trade_exchange_column_weight);

    public ExchangeColumn() {
        super("t.ex", EXCHANGE_WEIGHT, 5, ResourceStrings.getString(R.string.EXCH));
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{10};
    }

    @Override
    public String getTitle() {
        return ResourceStrings.getString(R.string.EXCHANGE);
    }

    @Override
    public String cellText(TradeRow tradeRow) {
        // Assumes a non-null order, as getCellText in TradeColumnViewHolder checks before calling.
        return tradeRow.getOrder().getExchange();
    }
}
