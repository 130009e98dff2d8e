package persistent;

import ui.dialog.DialogSuppressionStore;

/**
 * The user's "don't show again" choices, kept in the app's persistent store under the notice's key
 * (the same store as DialogSuppressionStore, where isSuppressed(key) reads them back).
 */
public final class PersistentStore {
    private static final PersistentStore INSTANCE = new PersistentStore();

    private PersistentStore() {
    }

    public static PersistentStore instance() {
        return INSTANCE;
    }

    /** The notice of the given key is not to be shown again. */
    public void setDontShowAgain(String key) {
        DialogSuppressionStore.suppress(key);
    }
}
