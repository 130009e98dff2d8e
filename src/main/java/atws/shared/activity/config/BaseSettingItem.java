package atws.shared.activity.config;

/**
 * A settings item that keeps its preference up to date on the settings screen (e.g. its summary).
 */
public abstract class BaseSettingItem {

    public final SettingsHost fragment;

    protected BaseSettingItem(SettingsHost fragment) {
        this.fragment = fragment;
    }

    public SettingsHost getFragment() {
        return fragment;
    }

    /** Refreshes the summary of the item's preference from the current settings. */
    public void updateSummary() {
    }

    /** The screen shows the item's preferences now: they get their current state. */
    public void initPreferences() {
        updatePreferences();
    }

    /** Shows the item's preferences with the current settings. */
    public void updatePreferences() {
        updateSummary();
    }

    /** The settings screen's dialog 129: how the authentication works (closing it removes it). */
    public android.app.Dialog createDialog(android.app.Activity activity) {
        return app.auth.token.AuthDialogController.createDismissDialog(activity);
    }
}
