/*
 * Drives BookTraderStorage through source changes, full row sets, single-row updates and close,
 * recording each listener callback as one line of text to check the order and content of updates
 * and failures.
 */
package storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BookTraderStorageTest {

    private static BookTraderRow row(String price, boolean focused) {
        // Only the price and whether the row has focus matter to these tests.
        return new BookTraderRow(price, null, null, null, null, focused);
    }

    private static class Events implements StorageListener {
        final List<String> log = new ArrayList<>();

        @Override
        public void onFail(String error) {
            log.add("fail " + error);
        }

        @Override
        public void onUpdate(int[] indices, boolean isReset, boolean needClearSelection, int focusedRow, boolean hasRows) {
            // Each update is logged with its changed indices, whether it is a reset, whether
            // selection must be cleared, the focused row and whether rows exist.
            log.add(Arrays.toString(indices) + " reset=" + isReset + " clear=" + needClearSelection + " focus=" + focusedRow + " rows=" + hasRows);
        }
    }

    @Test
    public void levelsArriveResetAndThenChangeOneByOne() {
        BookTraderStorage storage = new BookTraderStorage("BT");
        Events events = new Events();
        storage.setListener(events);
        // With no connection, setting a source first resets to empty and clears the selection,
        // then reports the failed book request.
        storage.setSource("U1", 8314, "SMART");
        // A full row set is a reset that keeps the selection, with focus at index 1, the only
        // focused row.
        storage.setRows(Arrays.asList(row("10.02", false), row("10.01", true), row("10.00", false)));
        // Updating one row reports just its index, and focus moves to that row.
        storage.updateRow(2, row("10.00", true));
        // Index 5 is past the three rows, so nothing is logged and the count stays at three.
        storage.updateRow(5, row("9.99", false));
        assertEquals(Arrays.asList(
                "[] reset=true clear=true focus=-1 rows=false",
                "fail not connected", // the source's book request ("BT") can't go out without a connection
                "[] reset=true clear=false focus=1 rows=true",
                "[2] reset=false clear=false focus=2 rows=true"), events.log);
        assertEquals(3, storage.getRowCount());
        assertEquals("10.01", storage.getRow(1).getPrice());
        assertNull(storage.getRow(3));
    }

    @Test
    public void aNewSourceStartsEmptyAndAClosedStorageStaysSilent() {
        BookTraderStorage storage = new BookTraderStorage("BT");
        Events events = new Events();
        storage.setListener(events);
        storage.setRows(Arrays.asList(row("1", false)));
        // A null source empties the rows with a reset that clears the selection, and logs no
        // failure.
        storage.setSource(null, null, null);
        assertEquals(0, storage.getRowCount());
        // After close, neither new rows nor a failure reach the listener, so the log stays at two
        // entries.
        storage.close();
        storage.setRows(Arrays.asList(row("2", false)));
        storage.fail("Canceled");
        assertEquals(2, events.log.size());
        assertFalse(events.log.get(1).contains("fail"));
        assertTrue(events.log.get(1).startsWith("[] reset=true clear=true"));
    }
}
