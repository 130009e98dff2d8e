/*
 * Base dialog fragment that opens without a title bar and tells the app listener each time it is
 * dismissed.
 */
package atws.shared.msg;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatDialogFragment;

import atws.activity.base.ActivityUiHost;

import control.ConnectionController;

public abstract class FeatureIntroDialogFragment extends AppCompatDialogFragment {

    @Override
    public void dismiss() {
        super.dismiss();
        // Runs after the dismissal; the host activity must be an ActivityUiHost or the cast
        // throws.
        ConnectionController.getInstance().getAppListener().onDialogDismissed((ActivityUiHost) getActivity());
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

}
