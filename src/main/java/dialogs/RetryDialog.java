package dialogs;

import android.app.Activity;

import ui.dialog.ConfirmDialog;

/**
 * The confirm dialog that offers to retry a failed step of the session (LoginDialogs); its buttons
 * and message are set by its creator.
 */
public class RetryDialog extends ConfirmDialog {

    public RetryDialog(Activity activity, int dialogId, boolean visible, boolean checked, String title) {
        super(activity, dialogId, visible, checked, title);
    }
}
