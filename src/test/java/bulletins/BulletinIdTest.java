/*
 * Tests the store of dismissed bulletin popups: markDismissed returns true only the first time for
 * a bulletin, serialize gives a string from which a new store rebuilds the same dismissed set, and
 * clear forgets them all.
 */
package bulletins;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import db.FileSinkImpl;

public class BulletinIdTest {

    @Test
    public void aDismissedPopupStaysDismissedAfterTheStoreIsReadBack() {
        FileSinkImpl first = new FileSinkImpl(7, "Halt", "NYSE", true, false);
        FileSinkImpl second = new FileSinkImpl(9, "Resume", "NYSE", true, false);
        BulletinId store = new BulletinId("");
        assertTrue(store.markDismissed(first));
        assertFalse(store.markDismissed(first));

        // The store is rebuilt from its serialized string, so the first bulletin stays dismissed
        // and the second, never marked, does not.
        BulletinId restored = new BulletinId(store.serialize());
        assertFalse(restored.isNotDismissed(first));
        assertTrue(restored.isNotDismissed(second));

        restored.clear();
        assertTrue(restored.isNotDismissed(first));
    }
}
