package db;

import atws.shared.persistent.SharedPersistentStorage;

/**
 * Keeps the sticky logins (the user names masked in logs, BaseUIUtil.getStickyLoginsString()) in the shared
 * storage. Saving " " clears them when the user session is over.
 */
public final class StickyLoginsStore {

    private static final String STICKY_LOGINS = "sticky_logins";

    private StickyLoginsStore() {
    }

    public static void save(String logins) {
        SharedPersistentStorage.getInstance().putString(STICKY_LOGINS, logins);
    }
}
