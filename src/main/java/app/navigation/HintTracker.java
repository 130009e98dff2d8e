package app.navigation;

import atws.shared.persistent.AppConfig;

/**
 * Remembers which one-time hints (such as the cash quantity hint) the user has seen, in the app's
 * settings, so that each shows until it is marked shown.
 */
public final class HintTracker {

    private static final String PREFIX = "HINT_SHOWN_";

    public static final HintTracker INSTANCE = new HintTracker();

    private HintTracker() {
    }

    public void markShown(String hintKey) {
        if (AppConfig.instance != null) {
            AppConfig.instance.putBoolean(PREFIX + hintKey, true);
        }
    }

    public boolean shouldShow(String hintKey) {
        return AppConfig.instance == null || !AppConfig.instance.getBoolean(PREFIX + hintKey, false);
    }
}
