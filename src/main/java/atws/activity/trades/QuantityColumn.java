/*
 * Column showing a trade's quantity, choosing between the order's total quantity text and its
 * plain quantity according to the row's side.
 */
package atws.activity.trades;

import atws.app.R;

import app.resources2.ResourceStrings;

import control.Side;

import text.StringUtils;

public class QuantityColumn extends TradeColumn {

    public static final int QUANTITY_WEIGHT = ResourceStrings.getInteger(R.integer.trade_qty_column_weight);

    public QuantityColumn() {
        super("t.qt", QUANTITY_WEIGHT, 5, ResourceStrings.getString(R.string.QTY_));
    }

    @Override
    public String cellText(TradeRow tradeRow) {
        final Side tradeSide = tradeRow.getSide();
        final String totalQuantityText = tradeRow.getOrder().getTotalQuantityText();
        // The total quantity text wins only when it is non-empty and the side's isOrderType2 is
        // true. For example, a null side or an empty total both fall back to getQuantity.
        return StringUtils.isNotEmpty(totalQuantityText) && tradeSide != null && tradeSide.isOrderType2() ? totalQuantityText : tradeRow.getOrder().getQuantity();
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{5};
    }

    @Override
    public String getTitle() {
        return ResourceStrings.getString(R.string.QUANTITY);
    }

}
