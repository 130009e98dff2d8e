package atws.shared.persistent;

import java.util.Map;

import atws.shared.util.BaseUIUtil;

import text.StringUtils;

/**
 * Data storage associated with the user.
 */
public abstract class PositionsDataStore {

    /**
     * Performs actions required when the user session is over.
     */
    public static void resetUserSession() {
        // reset saved-logins storage
        final String stored = BaseUIUtil.getStickyLoginsString();
        if (StringUtils.isNotEmpty(stored)) {
            db.StickyLoginsStore.save(" ");
        }

        // Shared storage is always reset; user storage only when it exists, and it is then saved
        // with the session marked inactive.
        SharedPersistentStorage.getInstance().resetAllStorage();
        PersistentStorage userPst = UserPersistentStorage.getInstance();
        if (userPst != null) {
            userPst.resetSessionData();
            userPst.setSessionActive(false);
            userPst.save();
        }
    }

    /**
     * Replaces the store contents with the map, then persists the encoded form under
     * "close_all_positions_data".
     */
    public void saveCloseAllPositions(Map data) {
        store.fromMap(data);
        preferences().putString("close_all_positions_data", store.encode());
    }

    /**
     * @return stored data for positions being selected for closure.
     */
    public Map loadCloseAllPositions() {
        // Reloads the store from preferences and returns a new map copy.
        store.decode(preferences().getString("close_all_positions_data", ""));
        return store.toMap();
    }

    public final MapBackedStorage store = new MapBackedStorage();

    public abstract PreferencesWrapper preferences();
}
