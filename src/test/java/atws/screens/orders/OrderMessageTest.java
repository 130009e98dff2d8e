/*
 * Plain JUnit with no Robolectric: builds orders directly, writes each into a MessageWriter, and
 * reads the limit price tag back.
 */
package atws.screens.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import app.tagging.FieldTags;
import orders.MessageWriter;
import orders.Order;
import orders.OrderTypeToken;

/** The order message ("d") that a transmit sends: the limit price goes with the order types that have one. */
public class OrderMessageTest {

    /**
     * Only the order type and limit vary between calls, so any difference in the message comes
     * from the type.
     */
    private static MessageWriter message(OrderTypeToken type, double limit) {
        Order order = Order.create("U2903040", "265598", 10d, null, null, null, type, 'B', limit, Double.MAX_VALUE,
                null, null, "DAY", null, null, null, false, false);
        MessageWriter writer = new MessageWriter();
        order.writeTo(writer);
        return writer;
    }

    @Test
    public void theLimitPriceGoesWithALimitOrderOnly() {
        assertEquals(300.0, Double.parseDouble(FieldTags.LIMIT_PRICE.readString(message(OrderTypeToken.LIMIT, 300))), 0);
        // The market order is given the same 300 but writes no limit tag, so readString returns
        // null.
        assertNull(FieldTags.LIMIT_PRICE.readString(message(OrderTypeToken.MARKET, 300)));
    }
}
