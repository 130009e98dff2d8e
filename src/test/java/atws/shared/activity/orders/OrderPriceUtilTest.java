/*
 * Checks OrderPriceUtil's quantity stepping and validity, tick rounding, currency symbol lookup,
 * and price formatting and parsing, with expected values worked out by hand.
 */
package atws.shared.activity.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.resources2.ResourceStrings;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OrderPriceUtilTest {

    @Before
    public void strings() {
        // The price rules' texts come from the app's strings (TwsApp initialises them at its start).
        ResourceStrings.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void quantityStepsMoveAlongTheStepGridAndStopAtZero() {
        // nextValue snaps to the step grid. With step 5, going up from 7 reaches the next
        // multiple, 10, and going down reaches 5. A value already on the grid, such as 10, moves a
        // whole step to 15.
        assertEquals(10.0, OrderPriceUtil.nextValue(7.0, 5, true), 1e-9);
        assertEquals(5.0, OrderPriceUtil.nextValue(7.0, 5, false), 1e-9);
        assertEquals(15.0, OrderPriceUtil.nextValue(10.0, 5, true), 1e-9);
        assertEquals(0.3, OrderPriceUtil.nextValue(0.2, 0.1, true), 1e-9);
        // Going down from 3 with step 5 stops at 0 rather than going negative. Going up from
        // Double.MAX_VALUE with step 1 gives 1.0.
        assertEquals(0.0, OrderPriceUtil.nextValue(3.0, 5, false), 1e-9);
        assertEquals(1.0, OrderPriceUtil.nextValue(Double.MAX_VALUE, 1, true), 1e-9);
        // Zero and Double.MAX_VALUE are refused as quantities, while 0.5 is accepted, so
        // fractional quantities pass.
        assertFalse(OrderPriceUtil.isValidQuantity(0.0));
        assertFalse(OrderPriceUtil.isValidQuantity(Double.MAX_VALUE));
        assertTrue(OrderPriceUtil.isValidQuantity(0.5));
    }

    @Test
    public void pricesRoundToTheTickAndShowTheirCurrency() {
        // With tick 0.05, 1.27 rounds down to 1.25 when the flag is false and up to 1.30 when it
        // is true. A price already on a tick, 1.30, stays as it is.
        assertEquals(1.25, OrderPriceUtil.roundToTickSize(1.27, 0.05, false), 1e-9);
        assertEquals(1.30, OrderPriceUtil.roundToTickSize(1.27, 0.05, true), 1e-9);
        assertEquals(1.30, OrderPriceUtil.roundToTickSize(1.30, 0.05, true), 1e-9);
        // The lower-case "usd" still finds "$", while an unknown code gives null rather than a
        // default.
        assertEquals("$", OrderPriceUtil.getCurrencySymbol("usd"));
        assertNull(OrderPriceUtil.getCurrencySymbol("XX"));
        assertFalse(OrderPriceUtil.isCurrencyCodeValid("ABC"));
        // With the flag true the symbol is put in front with no space; with it false the code
        // follows after a space. The last argument is empty or null in these calls.
        assertEquals("$12.50", OrderPriceUtil.formatPriceWithCurrency("12.50", true, "USD", ""));
        assertEquals("12.50 USD", OrderPriceUtil.formatPriceWithCurrency("12.50", false, "USD", null));
        // Parsing trims spaces and drops the thousands separator, so " 1,234.5" gives 1234.5. Text
        // that is not a number gives null.
        assertEquals(Double.valueOf(1234.5), OrderPriceUtil.parsePrice(" 1,234.5", null));
        assertNull(OrderPriceUtil.parsePrice("abc", null));
    }
}
