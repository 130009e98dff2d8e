package atws.shared.activity.config;

import android.app.Activity;

/**
 * A change of the settings screen that follows a settings update (e.g. re-checking a switch): it runs on the UI
 * thread of the settings activity, and only while that activity lives.
 */
public abstract class ConfigSetup implements Runnable {

    public final Object params;
    public final String name;

    /** false: the follow-up needs no settings screen and runs where the update is answered. */
    public final boolean onUiThread;

    protected ConfigSetup(Object params, String name) {
        this(params, name, true);
    }

    protected ConfigSetup(Object params, String name, boolean onUiThread) {
        this.params = params;
        this.name = name;
        this.onUiThread = onUiThread;
    }

    public abstract Activity getActivity();

    public abstract void apply();

    @Override
    public void run() {
        if (!onUiThread) {
            apply();
            return;
        }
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
