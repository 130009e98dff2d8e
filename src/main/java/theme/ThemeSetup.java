package theme;

import androidx.appcompat.app.AppCompatDelegate;

import atws.shared.persistent.AppConfig;

/**
 * Applies the saved theme setting (AppConfig THEME: "0" light, "1" dark, "2" as the system) to the whole app when the
 * platform starts, so that every activity and dialog starts in the chosen day or night mode.
 */
public final class ThemeSetup {

    private ThemeSetup() {
    }

    public static void apply() {
        AppCompatDelegate.setDefaultNightMode(nightMode(AppConfig.instance.getTheme()));
    }

    static int nightMode(String theme) {
        if ("0".equals(theme)) {
            return AppCompatDelegate.MODE_NIGHT_NO;
        }
        if ("1".equals(theme)) {
            return AppCompatDelegate.MODE_NIGHT_YES;
        }
        return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
    }
}
