/*
 * Keeps one lazily created instance with an enabled flag, and offers a dialog for picking one of
 * the named UI scenarios by index. The chosen index is passed to `playScenario`, which only logs a
 * warning.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import atws.shared.util.BaseUIUtil;

import utils.Logger2;

/**
 * Lets the user pick a pre-configured UI scenario to play.
 */
public class UiPlay {

    public static final String[] SCENARIOS = {
            "Portfolio", "Quotes"
    };
    public boolean enabled;

    public static UiPlay instance;

    /**
     * Created on first call without synchronization.
     */
    public static UiPlay getInstance() {
        if (instance == null) {
            instance = new UiPlay();
        }
        return instance;
    }

    public static boolean isEnabled() {
        return getInstance().enabled;
    }

    public static void disable() {
        getInstance().enabled = false;
    }

    public static void showScenarioPicker(final Activity activity) {
        // A single scenario would play at once; with the two names listed, the picker dialog is
        // shown.
        if (SCENARIOS.length == 1) {
            getInstance().playScenario(0, activity);
        } else {
            BaseUIUtil.newAlertDialogBuilder(activity).setTitle("Select scenario to play")
                    .setItems(SCENARIOS, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // `which` is the index of the tapped entry in SCENARIOS.
                            Toast.makeText(activity, "UiPlay started. type=" + which, Toast.LENGTH_SHORT)
                                    .show();
                            getInstance().playScenario(which, activity);
                        }
                    }).create().show();
        }
    }

    public void playScenario(int scenario, final Activity activity) {
        Logger2.warning("UiPlay disabled during nav menu ");
    }
}
