package atws.activity.base;

import android.app.Activity;

/**
 * Opens the hot key menu from the navigation menu header.
 */
public final class PrivateHotKeyManager {

    private PrivateHotKeyManager() {
    }

    public static void show(Activity activity) {
        DebugHotKeyManager.show(activity);
    }
}
