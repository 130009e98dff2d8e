/*
 * Saves a scanner through one ScannerManager and loads it through another that shares the stored
 * text, checking that the restored entry keeps its type code, location and filters, points at the
 * loaded instrument, can be found by name or code, and that an unreadable stored entry does not
 * drop the ones after it.
 */
package scannerdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScannerManagerTest {

    /** Keeps the stored scanners in a field, as the settings would. */
    static class StoredScanners extends ScannerManager {
        /**
         * Stands in for the settings store: save and getScanners are expected to go through the
         * default scanner getter and setter below, which read and write this field.
         */
        String stored;

        @Override public boolean isEnabled() { return true; }
        @Override public void reset() { }
        @Override public List getScannerList() { return null; }
        @Override public void setCloudEnabled(boolean enable) { }
        @Override public boolean isCloudEnabled() { return false; }
        @Override public String getDefaultScanner() { return stored; }
        @Override public void setDefaultScanner(String scanner) { stored = scanner; }
    }

    @Test
    public void savedScannersComeBackWithTheirDefinitionAndTheirLoadedInstrument() {
        InstrumentScanners stocks = new InstrumentScanners("STK.US", "US Stocks",
                Collections.singletonList(new SubscriptionEntryImpl("TOP_PERC_GAIN", "Top % Gainers")));
        ScannerTypeEntry type = new ScannerTypeEntry("STK.US");
        type.setScannerTypeCode("TOP_PERC_GAIN");
        type.setLocation("STK.US.MAJOR");
        type.setFilters(Arrays.asList(new SubscriptionEntryImpl("priceAbove", "5")));
        ScannerEntry entry = new ScannerEntry(type, stocks);
        entry.initialize();
        // The name joins the instrument's name and the scanner's display name with " / ".
        assertEquals("US Stocks / Top % Gainers", entry.getName());

        StoredScanners first = new StoredScanners();
        first.add(entry, 0);
        first.save();

        StoredScanners second = new StoredScanners();
        // Only the stored text is shared; the second manager builds its scanners from it.
        second.stored = first.stored;
        // Instruments are set before getScanners, so the restored entry can be linked to this same
        // instance, as assertSame checks.
        second.setInstruments(Collections.singletonList(stocks));
        List scanners = second.getScanners();
        assertEquals(1, scanners.size());
        ScannerEntry restored = (ScannerEntry) scanners.get(0);
        assertSame(stocks, restored.getInstrument());
        assertEquals("TOP_PERC_GAIN", restored.getTypeEntry().getCode());
        assertEquals("STK.US.MAJOR", restored.getTypeEntry().getLocation());
        assertEquals(Arrays.asList(new SubscriptionEntryImpl("priceAbove", "5")), restored.getTypeEntry().getFilters());

        assertEquals(0, ScannerLookup.findIndex(scanners, "US Stocks / Top % Gainers", "STK.US"));
        // The name alone does not match; the instrument id must match too.
        assertEquals(-1, ScannerLookup.findIndex(scanners, "US Stocks / Top % Gainers", "STK.EU"));
        // indexOf takes the code first and the name second, the reverse of findIndex's name and
        // id.
        assertEquals(0, ScannerLookup.indexOf(scanners, "TOP_PERC_GAIN", "US Stocks / Top % Gainers"));

        // A stored scanner without its instrument leaves the ones after it in place.
        StoredScanners third = new StoredScanners();
        // substring(1) drops the leading "[" of the stored array so an entry with no instrument
        // can be put in front of the saved one.
        third.stored = "[{\"name\":\"no instrument\"}," + first.stored.substring(1);
        third.setInstruments(Collections.singletonList(stocks));
        assertEquals(1, third.getScanners().size());
        assertEquals("US Stocks / Top % Gainers", ((ScannerEntry) third.getScanners().get(0)).getName());
    }
}
