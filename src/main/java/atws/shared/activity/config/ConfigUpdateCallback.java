package atws.shared.activity.config;

import android.app.Activity;
import android.widget.Toast;

import db.Params;

import utils.Logger2;

/**
 * Hears the end of an update of settings that the backend stores for the user (db.Storage.update):
 * onUpdated when they were stored; a failure is logged and shown on the screen that asked for it.
 */
public abstract class ConfigUpdateCallback {
    private final Params m_params;
    private final String m_name;

    /** params: the settings being stored; name: what the update is called in the log. */
    public ConfigUpdateCallback(Params params, String name) {
        m_params = params;
        m_name = name;
    }

    public Params params() {
        return m_params;
    }

    public String name() {
        return m_name;
    }

    /** Where an error of the update is shown; null: only logged. */
    public abstract Activity activity();

    /** The settings were stored. */
    public abstract void onUpdated();

    /** The update failed with that text. */
    public void onFailed(final String error) {
        Logger2.err("config update " + m_name + " failed: " + error);
        final Activity activity = activity();
        if (activity != null) {
            activity.runOnUiThread(() -> Toast.makeText(activity, error, Toast.LENGTH_LONG).show());
        }
    }
}
