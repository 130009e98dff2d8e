package atws.activity.orders.posttrade;

import java.util.List;

/**
 * The summary section of one order of an OCA group: titled by the order's originator, with its
 * exchange as subtitle.
 */
public class PostTradeRow extends PostTradeSummarySection {

    @SuppressWarnings("unchecked")
    public PostTradeRow(String orderId, String originatorName, String exchange, List rows) {
        super(orderId, originatorName, exchange, rows);
    }

    public String getOrderId() {
        return getKey();
    }
}
