package atws.shared.persistent;

import encoding.EncodingConstants;
import text.StringUtils;

import java.util.Map;

/**
 * The user's chosen allocations (accounts and groups of the order entry): the primary and secondary choices, and the
 * choice per segment, kept in the user's preferences in the encoding of {@link ChainSettingsStore}.
 */
public class AllocationStateStorage {
    public static final String PRIMARY = "allocations_primary";
    public static final String SECONDARY = "allocations_secondary";
    public static final String BY_SEGMENT = "allocations_by_segment";

    public final MapBackedStorage primaryStore = new MapBackedStorage();
    public final MapBackedStorage secondaryStore = new MapBackedStorage();
    public final MapBackedStorage segmentStore = new MapBackedStorage();

    public void loadSettings(PreferencesWrapper prefs) {
        primaryStore.decode(prefs.getString(PRIMARY, ""));
        secondaryStore.decode(prefs.getString(SECONDARY, ""));
        segmentStore.decode(prefs.getString(BY_SEGMENT, ""));
    }

    public Map getPrimaryAllocations() {
        return primaryStore.toMap();
    }

    public Map getSecondaryAllocations() {
        return secondaryStore.toMap();
    }

    /** The allocations stored for the segment; empty when none are. */
    public Map getAllocations(String segment) {
        MapBackedStorage nested = new MapBackedStorage(EncodingConstants.NESTED_SEPARATOR);
        nested.decode(StringUtils.notNull((String) segmentStore.toMap().get(segment)));
        return nested.toMap();
    }

    public void savePrimaryAllocations(PreferencesWrapper prefs, Map allocations) {
        primaryStore.fromMap(allocations);
        prefs.putString(PRIMARY, primaryStore.serialize());
    }

    public void saveSecondaryAllocations(PreferencesWrapper prefs, Map allocations) {
        secondaryStore.fromMap(allocations);
        prefs.putString(SECONDARY, secondaryStore.serialize());
    }

    /** Replaces the segment's allocations and writes all segments back. */
    public void saveAllocations(PreferencesWrapper prefs, String segment, Map allocations) {
        MapBackedStorage nested = new MapBackedStorage(EncodingConstants.NESTED_SEPARATOR);
        nested.fromMap(allocations);
        Map all = segmentStore.toMap();
        all.put(segment, nested.serialize());
        segmentStore.fromMap(all);
        prefs.putString(BY_SEGMENT, segmentStore.serialize());
    }
}
