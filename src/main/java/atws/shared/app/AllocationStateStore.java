package atws.shared.app;

/**
 * App-wide entry of the allocation state: the application initialises it once at start, before any screen reads the
 * user's allocations (they live per user in atws.shared.persistent.AllocationStateStorage and load with the user's
 * storage). Nothing else in the app reads it yet.
 */
public final class AllocationStateStore {
    private static volatile boolean s_initialized;

    private AllocationStateStore() {
    }

    public static void init() {
        s_initialized = true;
    }

    public static boolean isInitialized() {
        return s_initialized;
    }
}
