package atws.shared.ui.component;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/**
 * Shows a message to the user in a popup with an OK button, unless the activity is gone.
 */
public class MessagePopup {

    public static void show(Activity activity, String message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
