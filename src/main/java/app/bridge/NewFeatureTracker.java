package app.bridge;

import atws.shared.persistent.AppConfig;

/**
 * The "new" badges of the menu items: a feature is new until the user has seen it. What was seen
 * is kept in the settings, one flag per feature key.
 */
public class NewFeatureTracker {

    private static String seenKey(String key) {
        return "NEW_FEATURE_SEEN_" + key;
    }

    /** A null key, or no settings yet, is not new. */
    public boolean isNew(String key) {
        AppConfig config = AppConfig.instance;
        return key != null && config != null && !config.getBoolean(seenKey(key), false);
    }

    public void markSeen(String key) {
        AppConfig config = AppConfig.instance;
        if (key != null && config != null) {
            config.putBoolean(seenKey(key), true);
        }
    }
}
