/*
 * MtaSettings.parse turns "high; low" text into a range and gives null for any value it cannot
 * read.
 */
package mta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MtaSettingsTest {

    @Test
    public void parsesHighAndLow() {
        // A space after the semicolon and a negative number are both accepted; the first number is
        // the high end.
        MtaSettings settings = MtaSettings.parse("12.5; -3");
        assertEquals(12.5, settings.getRange().getHigh(), 0);
        assertEquals(-3, settings.getRange().getLow(), 0);
    }

    @Test
    public void brokenValueGivesNoSettings() {
        assertNull(MtaSettings.parse(null));
        // A single number without the separator, and parts that are not numbers, both give null.
        assertNull(MtaSettings.parse("5"));
        assertNull(MtaSettings.parse("a;b"));
    }
}
