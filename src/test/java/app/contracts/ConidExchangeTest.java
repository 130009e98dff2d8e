/*
 * Checks how ConidExchange reads and writes its text form "conid@exchange", with combination legs
 * after ';' written as "conid/ratio". Also checks the static helpers' answers for broken or empty
 * input.
 */
package app.contracts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class ConidExchangeTest {

    @Test
    public void contractIsReadFromItsEncodedForm() {
        ConidExchange ce = new ConidExchange("265598@SMART");
        assertEquals(265598, ce.getConid());
        assertEquals("SMART", ce.getExchange());
        assertEquals("265598@SMART", ce.encode());
        assertFalse(ce.isCombo());
        assertEquals(ce, new ConidExchange(265598, "SMART"));
        // With a null exchange, encode writes the conid alone, without '@'.
        assertEquals("265598", new ConidExchange(265598, null).encode());
    }

    @Test
    public void combinationCarriesItsLegsWithSignedRatios() {
        // Legs follow ';' as conid/ratio. A leg without its own exchange takes the combination's,
        // and a ratio may be negative.
        ConidExchange combo = new ConidExchange("28812380@SMART;111/1;222/-2");
        assertTrue(combo.isCombo());
        assertEquals(28812380, combo.getConid());
        List<ConidExchange.Component> parts = combo.getComponents();
        assertEquals(2, parts.size());
        assertEquals(111, parts.get(0).getConidEx().getConid());
        assertEquals("SMART", parts.get(0).getConidEx().getExchange());
        assertEquals(-2, parts.get(1).getRatio());
        assertEquals("BAG", combo.getSecType());
        // without legs the combination is read as its own contract only
        assertFalse(new ConidExchange("28812380@SMART;111/1", false).isCombo());
    }

    @Test
    public void brokenTextGivesNoContract() {
        // A non-numeric conid parses to 0, and text without '@' has no exchange (null).
        assertEquals(0, ConidExchange.parseConid("abc@SMART"));
        assertNull(ConidExchange.parseExchange("1234"));
        assertTrue(ConidExchange.isNullOrEmpty(ConidExchange.EMPTY));
        // Conid 0 counts as excluded and 5 does not; exchange FOP marks a future option.
        assertTrue(ConidExchange.isExcluded(new ConidExchange("0@SMART")));
        assertFalse(ConidExchange.isExcluded(new ConidExchange("5@SMART")));
        assertTrue(new ConidExchange("1234@FOP").isFutureOption());
    }
}
