package atws.shared.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;

import androidx.fragment.app.FragmentActivity;

import atws.shared.activity.launcher.BaseDialogFragment;

import resources.AttrIds;
import resources.StringIds;

import app.resources2.ResourceStrings;

/**
 * Progress dialog fragment to show progress during long standing ops.<br>
 * Create instance and initialize it with {@link ProgressDialogFragment#init(boolean, DialogInterface.OnCancelListener)} method.
 */
public class ProgressDialogFragment extends BaseDialogFragment {

    private DialogInterface.OnCancelListener m_cancelCallback;

    public void init(boolean cancelable, DialogInterface.OnCancelListener cancelCallback) {
        setCancelable(cancelable);
        m_cancelCallback = cancelCallback;
    }

    @Override
    public String logPrefix() {
        return "Progress Dialog";
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SafeProgressDialog progressDialog = null;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            TypedValue tv = new TypedValue();
            // The dialog theme comes from an attribute of the activity's theme.
            activity.getTheme().resolveAttribute(AttrIds.progress_dialog_theme, tv, true);
            progressDialog = new SafeProgressDialog(activity, tv.resourceId);

            progressDialog.setMessage(ResourceStrings.getString(StringIds.progress_message));
            progressDialog.setOnCancelListener(m_cancelCallback);
            progressDialog.setIndeterminate(true);
        }
        // Returns null when no activity is attached.
        return progressDialog;
    }

    /**
     * On recreation, resets whatever init set. The recreated dialog is non-cancelable with no
     * callback unless init is called again after this runs.
     */
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            setCancelable(false);
            m_cancelCallback = null;
        }
    }
}
