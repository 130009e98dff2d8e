package atws.shared.activity.config;

import android.app.Application;

import androidx.core.app.NotificationManagerCompat;

import atws.shared.app.BaseTwsPlatform;

/**
 * The screens of the settings (main build and impact build): the id the settings list passes around, the caption
 * and summary shown for it (the app's strings of those names, else the English text) and its icon.
 */
public enum SettingScreen {
    ACCOUNT("account", "Account", "Account settings"),
    TRADING("trading", "Trading", "Order defaults and presets"),
    DISPLAY("display", "Display", "Theme and layout"),
    LOCALIZATION("localization", "Language and Region", "Language, region and formats"),
    NOTIFICATION("notification", "Notifications", "Alerts and messages"),
    SECURITY("security", "Security", "Login and authentication"),
    ADVANCED("advanced", "Advanced", "Diagnostics and cache"),
    IMPACT_ACCOUNT("impact_account", "Account", "Account settings"),
    IMPACT_USER("impact_user", "User", "Your profile"),
    IMPACT_DISPLAY("impact_display", "Display", "Theme and layout"),
    IMPACT_LOCALIZATION("impact_localization", "Language and Region", "Language, region and formats"),
    IMPACT_NEWS_LANGUAGE("impact_news_language", "News Language", "Languages of the news"),
    IMPACT_NOTIFICATIONS("impact_notifications", "Notifications", "Alerts and messages"),
    IMPACT_SECURITY("impact_security", "Security", "Login and authentication"),
    IMPACT_FINANCIAL_PREF("impact_financial_pref", "Financial Preferences", "Your investing preferences"),
    IMPACT_LENS("impact_lens", "Impact Lens", "Values that matter to you"),
    IMPACT_ADVANCED("impact_advanced", "Advanced", "Diagnostics and cache");

    private final String m_id;
    private final String m_caption;
    private final String m_summary;

    SettingScreen(String id, String caption, String summary) {
        m_id = id;
        m_caption = caption;
        m_summary = summary;
    }

    public String getId() {
        return m_id;
    }

    private static String text(String resName, String fallback) {
        Application app = BaseTwsPlatform.application();
        if (app != null) {
            int res = app.getResources().getIdentifier(resName, "string", app.getPackageName());
            if (res != 0) {
                return app.getString(res);
            }
        }
        return fallback;
    }

    public String captionForScreen() {
        return text("SETTINGS_" + name(), m_caption);
    }

    public String summaryForScreen() {
        return text("SETTINGS_" + name() + "_SUMMARY", m_summary);
    }

    /** Drawable "ic_settings_<id>", 0 when the app has none. */
    public int iconForScreen() {
        Application app = BaseTwsPlatform.application();
        return app == null ? 0 : app.getResources().getIdentifier("ic_settings_" + m_id, "drawable", app.getPackageName());
    }

    /** The notification screens are marked while the system blocks the app's notifications. */
    public boolean showNotificationMark() {
        if (this != NOTIFICATION && this != IMPACT_NOTIFICATIONS) {
            return false;
        }
        Application app = BaseTwsPlatform.application();
        return app != null && !NotificationManagerCompat.from(app).areNotificationsEnabled();
    }

    /** The screen of the id; ACCOUNT for an unknown id. */
    public static SettingScreen fromId(String id) {
        for (SettingScreen s : values()) {
            if (s.m_id.equals(id)) {
                return s;
            }
        }
        return ACCOUNT;
    }
}
