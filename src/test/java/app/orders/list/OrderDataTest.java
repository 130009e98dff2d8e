/*
 * Checks that OrderData.applyUpdate merges an update's fields over the order's own and counts a
 * change only when a value differs. It also checks that the original order is left untouched.
 */
package app.orders.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.tagging.FieldTags;
import messages.BaseRequest;

public class OrderDataTest {

    private static BaseRequest message(String symbol, String exchange) {
        BaseRequest message = new BaseRequest("o");
        message.addField(FieldTags.ORDER_ID.create(7L));
        message.addField(FieldTags.SYMBOL.create(symbol));
        message.addField(FieldTags.EXCHANGE.create(exchange));
        return message;
    }

    @Test
    public void updateWinsOverOldFieldsAndReportsOnlyRealChanges() {
        OrderData order = OrderData.create(message("IBM", "NYSE"));
        assertEquals(Long.valueOf(7), order.getOrderId());

        // An update repeating every field changes nothing, so no changed orders are reported.
        assertTrue(order.applyUpdate(message("IBM", "NYSE")).getChangedOrders().isEmpty());

        // This update carries only the id and a new exchange, so the symbol must come from the old
        // fields.
        BaseRequest update = new BaseRequest("o");
        update.addField(FieldTags.ORDER_ID.create(7L));
        update.addField(FieldTags.EXCHANGE.create("ARCA"));
        OrderData.Update moved = order.applyUpdate(update);
        assertEquals("ARCA", moved.getOrderData().getExchange());
        assertEquals("IBM", moved.getOrderData().symbol());
        assertEquals(1, moved.getChangedOrders().size());
        // applyUpdate returns a new OrderData, and the original keeps NYSE.
        assertEquals("NYSE", order.getExchange());
    }
}
