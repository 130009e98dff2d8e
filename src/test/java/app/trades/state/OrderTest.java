/*
 * Checks that Order values built from JSON messages compare equal when their execution ids match,
 * even when their other fields differ, and that updateFrom takes the later message's average price
 * while keeping the quantity and side that only the first message carried.
 */
package app.trades.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    @Test
    public void laterMessageOfTheSameExecutionUpdatesTheTrade() throws Exception {
        Order trade = new Order(new JSONObject("{\"execId\":\"e1\",\"side\":\"S\",\"quantity\":\"100\",\"avgPrice\":\"10.5\"}"));
        Order update = new Order(new JSONObject("{\"execId\":\"e1\",\"avgPrice\":\"10.25\"}"));
        assertEquals(trade, update);
        assertNotEquals(trade, new Order(new JSONObject("{\"execId\":\"e2\"}")));

        trade.updateFrom(update);
        assertEquals("10.25", trade.getAvgPrice());
        assertEquals("100", trade.getQuantity());
        // The side arrives as the text "S": it is read back as a character code, and also as the
        // text "SLD".
        assertEquals(Character.valueOf('S'), trade.getSideCode());
        assertEquals("SLD", trade.getSideText());
    }
}
