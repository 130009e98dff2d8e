/*
 * Checks that MarketDataFlags drops repeats but keeps the first order, in both its list and
 * bit-mask forms.
 */
package app.marketdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class MarketDataFlagsTest {

    @Test
    public void flagsKeepTheirFirstOrderAndTravelAsListOrBitMask() {
        MarketDataFlags flags = MarketDataFlags.of(Arrays.asList(3, 1, 3, 0));
        assertEquals("3,1,0", MarketDataFlags.toWireString(flags));
        // Flags 3, 1 and 0 set those bits: 8 + 2 + 1 = 11, which is 0b1011.
        assertEquals(0b1011L, MarketDataFlags.toCodeValue(flags));
        assertFalse(MarketDataFlags.hasFlags(MarketDataFlags.EMPTY));
        assertTrue(MarketDataFlags.getFlags(MarketDataFlags.forRequest(MarketDataFlags.of(new IntFlags(87)))).endsWith(",87"));
        // IntFlags holding the same values in another order don't differ.
        assertFalse(IntFlagsUtils.flagsDiffer(new IntFlags(1, 2), new IntFlags(2, 1)));
    }
}
