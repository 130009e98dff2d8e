package atws.shared.activity.config;

import android.app.Activity;

/**
 * A change of the settings screen that follows a settings update (e.g. re-checking a switch): it runs on the UI
 * thread of the settings activity, and only while that activity lives.
 */
public abstract class ConfigSetup implements Runnable {

    public final Object params;
    public final String name;

    protected ConfigSetup(Object params, String name) {
        this.params = params;
        this.name = name;
    }

    public abstract Activity getActivity();

    public abstract void apply();

    @Override
    public void run() {
        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.runOnUiThread(this::apply);
        }
    }

    @Override
    public String toString() {
        return "ConfigSetup[" + name + "]";
    }
}
