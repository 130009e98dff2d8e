package ui.dialog;

import android.app.Activity;

import atws.shared.ui.SafeProgressDialog;

/**
 * A spinner dialog that shows a message while work goes on and can show an error in its place
 * (LoginDialogs.createSpinnerDialog, the close-all-positions error dialog).
 */
public class CapErrorDialog extends SafeProgressDialog {

    public CapErrorDialog(Activity activity, int theme) {
        super(activity, theme);
        setIndeterminate(true);
    }

    /** Shows the error text in the dialog's message. */
    public void setErrorMessage(String errorMessage) {
        setMessage(errorMessage);
    }
}
