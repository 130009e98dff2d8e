/*
 * Adds only a constructor that passes the activity, dialog id and layout id up to
 * DialogSuppressionStore.
 */
package ui.dialog;

import android.app.Activity;

public abstract class ButtonBaseDialog extends DialogSuppressionStore {

    public ButtonBaseDialog(Activity activity, int dialogId, int layoutId) {
        super(activity, dialogId, layoutId);
    }

}
