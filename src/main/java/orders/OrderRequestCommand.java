/*
 * Builds a one-shot order request of type "c" that carries the symbol and side, plus an optional
 * JSON marker, order flags and confirmation setting, and always asks for a full response.
 */
package orders;

import app.marketdata.IntFlags;
import app.marketdata.MarketDataFlags;
import app.tagging.FieldTags;

import org.json.JSONObject;

import messages.BaseRequest;

public class OrderRequestCommand extends BaseRequest {
    public OrderRequestCommand() {
        super("c");
    }

    @Override
    public boolean isOneShot() {
        return true;
    }

    @Override
    public String getRequestKey(String requestId) {
        return this.createRequestKey(requestId);
    }

    public static OrderRequestCommand createOrderCommand(String symbol, char side, JSONObject marker, IntFlags existingOrders, Boolean requireConfirmation) {
        OrderRequestCommand msg = new OrderRequestCommand();
        msg.initialize();
        msg.add(FieldTags.SYMBOL.withValue(symbol));
        msg.add(FieldTags.SIDE.withChar(side));
        if (marker != null) {
            msg.add(FieldTags.JSON_DATA.withValue(marker.toString()));
        }

        if (existingOrders != null) {
            // The flags are converted to MarketDataFlags and sent in encoded form.
            MarketDataFlags flags = MarketDataFlags.from(existingOrders);
            msg.add(FieldTags.ORDER_FLAGS.withValue(MarketDataFlags.encode(flags)));
        }

        if (requireConfirmation != null) {
            // The confirmation setting travels as 1 or 0, and a null setting leaves the field out.
            msg.add(FieldTags.CONFIRMATION_REQUIRED.withValue(requireConfirmation.booleanValue() ? 1L : 0L));
        }

        msg.add(FieldTags.FULL_RESPONSE.withValue(true));
        return msg;
    }
}
