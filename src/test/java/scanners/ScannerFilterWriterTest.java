/*
 * Checks how ScannerFilterWriter.append writes a scanner's filters into a buffer as code and value
 * pairs.
 */
package scanners;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import scannerdata.ScannerTypeEntry;
import scannerdata.SubscriptionEntryImpl;

public class ScannerFilterWriterTest {

    @Test
    public void aScannersFiltersTravelAsCodeValuePairsInTheirOrder() {
        ScannerTypeEntry scanner = new ScannerTypeEntry("Gainers", "STK", "TOP_PERC_GAIN", "TOP_PERC_GAIN",
                Arrays.asList(new SubscriptionEntryImpl("priceAbove", "5"), new SubscriptionEntryImpl("volumeAbove", "10000")));

        // Each filter is written as code=value and pairs are joined by ";", in list order, with no
        // separator at either end.
        assertEquals("priceAbove=5;volumeAbove=10000",
                ScannerFilterWriter.append(scanner.getFilters(), new StringBuffer()).toString());
    }

    @Test
    public void filtersWithoutACodeAreLeftOutAndNoFiltersWriteNothing() {
        StringBuffer sb = new StringBuffer("x");
        // The filter with an empty code is skipped, a null value is written as nothing after "=",
        // and writing starts right after the buffer's existing "x".
        ScannerFilterWriter.append(Arrays.asList(new SubscriptionEntryImpl("", "1"), new SubscriptionEntryImpl("marketCapAbove", null)), sb);
        assertEquals("xmarketCapAbove=", sb.toString());
        // A null list writes nothing and still returns the buffer.
        assertEquals("", ScannerFilterWriter.append(null, new StringBuffer()).toString());
    }
}
