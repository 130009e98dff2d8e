package atws.shared.persistent;

import android.app.Application;

import atws.shared.app.BaseTwsPlatform;

/**
 * Intros of the order entry screen for features a user may not know (conditional orders, one-cancels-another):
 * each shows until the user closes it; the choice is kept in the settings.
 */
public enum OrderEntryIntro {
    CONDITIONAL_ORDERS("conditional_intro"),
    OCA("oca_intro");

    private final String m_name;

    OrderEntryIntro(String name) {
        m_name = name;
    }

    private String closedKey() {
        return "ORDER_ENTRY_INTRO_CLOSED_" + name();
    }

    private static AppConfig config() {
        return AppConfig.instance;
    }

    /** The intro has not been closed yet. */
    public boolean canBeShown() {
        AppConfig c = config();
        return c != null && !c.getBoolean(closedKey(), false);
    }

    /** The "new" badge of the feature shows as long as its intro does, until it is hidden. */
    public boolean badgeCanBeShown() {
        AppConfig c = config();
        return canBeShown() && c != null && !c.getBoolean(badgeHiddenKey(), false);
    }

    private String badgeHiddenKey() {
        return "ORDER_ENTRY_BADGE_HIDDEN_" + name();
    }

    public void hideNewBadge() {
        AppConfig c = config();
        if (c != null) {
            c.putBoolean(badgeHiddenKey(), true);
        }
    }

    public void close() {
        AppConfig c = config();
        if (c != null) {
            c.putBoolean(closedKey(), true);
        }
    }

    public int titleRes() {
        return stringId(m_name + "_title");
    }

    public int textRes() {
        return stringId(m_name + "_text");
    }

    private static int stringId(String name) {
        Application app = BaseTwsPlatform.application();
        return app == null ? 0 : app.getResources().getIdentifier(name, "string", app.getPackageName());
    }

    /**
     * Sets the intros up at the first start of this build: new users and upgraded users alike see each intro that
     * has no stored state, as not closed.
     */
    public static void initDefaults(boolean upgrade) {
        AppConfig c = config();
        if (c == null) {
            return;
        }
        for (OrderEntryIntro intro : values()) {
            if (!c.contains(intro.closedKey())) {
                c.putBoolean(intro.closedKey(), false);
            }
        }
    }
}
