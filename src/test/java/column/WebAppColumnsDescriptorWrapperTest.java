/*
 * Loads a small JSON column descriptor into the static WebAppColumnsDescriptorWrapper and checks
 * each lookup it answers: columns by id, label and legacy key, default column lists, monitor
 * layouts, tags and parent tags, and column options. initialize replaces the shared instance that
 * getInstance returns, so the test keeps a reference to compare with after a failed load.
 */
package column;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WebAppColumnsDescriptorWrapperTest {

    @Test
    public void theLoadedDescriptorAnswersColumnLayoutAndTagLookups() {
        // Column 5 carries every optional field and column 7 only a label, so lookups on 7 show
        // the empty cases.
        WebAppColumnsDescriptorWrapper.initialize("{\"columns\":["
                + "{\"id\":\"5\",\"label\":\"Last\",\"legacy\":\"LAST\",\"tag\":31,\"parentTag\":30,"
                + "\"options\":[\"SLOW_SORTING\",{\"type\":\"HISTORY\",\"value\":\"1D\"}]},"
                + "{\"id\":\"7\",\"label\":\"Bid\"}],"
                + "\"defaults\":{\"PORTFOLIO\":[\"7\",\"5\"]},\"mdp\":{\"STK\":[\"5\"]},"
                + "\"monitors\":{\"Stocks\":\"STK\"},\"secTypes\":[\"STK\"]}");
        WebAppColumnsDescriptorWrapper wrapper = WebAppColumnsDescriptorWrapper.getInstance();

        assertTrue(WebAppColumnsDescriptorWrapper.hasColumn("5"));
        assertFalse(WebAppColumnsDescriptorWrapper.isKnownColumnId("9"));
        assertEquals("Bid", WebAppColumnsDescriptorWrapper.getDescriptor(7).label());
        // getColumns is keyed by label, so "Last" finds column 5.
        assertEquals("5", ((WebAppColumnsDescriptorWrapper.ColumnDescriptor) wrapper.getColumns().get("Last")).getId());
        assertEquals(Arrays.asList("7", "5"), wrapper.getDefaultColumnIds("PORTFOLIO"));
        assertEquals("STK", wrapper.getLayoutIdForMonitor("Stocks"));
        assertEquals("5", wrapper.getWebAppColumnId("LAST"));
        // Tag 31 has parent 30, while 30 has no parent listed, so its lookup gives null.
        assertEquals(Integer.valueOf(30), wrapper.findParentTag(31));
        assertNull(wrapper.findParentTag(30));
        assertEquals(Integer.valueOf(31), wrapper.getTag("5"));
        assertNull(wrapper.getTag("7"));
        assertEquals("LAST", wrapper.getLegacyKey("5"));
        // Options keep their order: the plain string SLOW_SORTING comes first, and the HISTORY
        // object is found by its type.
        assertEquals(WebColumnOptionData.Type.SLOW_SORTING, ((WebColumnOptionData) wrapper.getOptions("5").get(0)).getType());
        assertTrue(wrapper.hasOption("5", "HISTORY"));
        assertFalse(wrapper.hasOption("7", "HISTORY"));

        // A broken descriptor keeps the one loaded before.
        WebAppColumnsDescriptorWrapper.initialize("{not json");
        assertTrue(WebAppColumnsDescriptorWrapper.getInstance() == wrapper);
    }
}
