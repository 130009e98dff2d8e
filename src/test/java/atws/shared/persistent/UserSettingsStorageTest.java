/*
 * Round-trips two settings stores: AllocationStateStorage through a PreferencesWrapper named
 * user_test, and CdSectionsStorage through its serialized string. Each test checks that a fresh
 * instance reads back what was saved.
 */
package atws.shared.persistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UserSettingsStorageTest {

    /**
     * Arguments alternate key and value. An odd count throws ArrayIndexOutOfBoundsException at
     * kv[i + 1].
     */
    private static Map<String, String> map(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    public void chosenAllocationsSurviveAReloadPerSegment() {
        PreferencesWrapper prefs = new PreferencesWrapper("user_test", RuntimeEnvironment.getApplication());
        AllocationStateStorage saved = new AllocationStateStorage();
        saved.savePrimaryAllocations(prefs, map("U1", "true"));
        saved.saveAllocations(prefs, "STK", map("U1", "50", "U2", "50"));
        saved.saveAllocations(prefs, "OPT", map("U3", "100"));
        // Saving STK a second time replaces that segment's whole map, so after reload U1 is gone
        // rather than merged with U2.
        saved.saveAllocations(prefs, "STK", map("U2", "100"));

        AllocationStateStorage loaded = new AllocationStateStorage();
        loaded.loadSettings(prefs);
        assertEquals(map("U1", "true"), loaded.getPrimaryAllocations());
        // Secondary allocations were never saved and load as empty. The unsaved segment FUT also
        // loads as an empty map, not null.
        assertTrue(loaded.getSecondaryAllocations().isEmpty());
        assertEquals(map("U2", "100"), loaded.getAllocations("STK"));
        assertEquals(map("U3", "100"), loaded.getAllocations("OPT"));
        assertTrue(loaded.getAllocations("FUT").isEmpty());
    }

    @Test
    public void contractDetailsSectionLayoutSurvivesAReload() {
        CdSectionsStorage saved = new CdSectionsStorage();
        // LinkedHashSet keeps insertion order, and the loaded order is copied into a list so the
        // check compares NEWS, CHART, BOOK in sequence.
        saved.setOrder(new java.util.LinkedHashSet<>(java.util.Arrays.asList("NEWS", "CHART", "BOOK")));
        saved.setDispensable(new java.util.LinkedHashSet<>(java.util.Arrays.asList("BOOK")));
        Map<String, Boolean> shown = new java.util.LinkedHashMap<>();
        shown.put("NEWS", true);
        shown.put("CHART", false);
        saved.setMapping(shown);

        CdSectionsStorage loaded = new CdSectionsStorage();
        loaded.load(saved.serialize());
        assertEquals(java.util.Arrays.asList("NEWS", "CHART", "BOOK"), new java.util.ArrayList<>(loaded.getOrder()));
        assertEquals(java.util.Collections.singleton("BOOK"), loaded.getDispensable());
        // The mapping comes back whole, including CHART's false value.
        assertEquals(shown, loaded.getMapping());
    }
}
