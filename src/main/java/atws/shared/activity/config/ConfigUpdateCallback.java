package atws.shared.activity.config;

import android.app.Activity;

import db.ConfigParams;

/**
 * The follow-up of an update of settings that the backend stores for the user: a ConfigSetup
 * named by its screen (activity()) and its step once the settings were stored (onUpdated()).
 */
public abstract class ConfigUpdateCallback extends ConfigSetup {

    /** params: the settings being stored; name: what the update is called in the log. */
    public ConfigUpdateCallback(ConfigParams params, String name) {
        super(params, name);
    }

    /** Where the follow-up runs; null: it does not run. */
    public abstract Activity activity();

    /** The settings were stored. */
    public abstract void onUpdated();

    @Override
    public Activity getActivity() {
        return activity();
    }

    @Override
    public void apply() {
        onUpdated();
    }
}
