/*
 * Builds a confirm dialog whose message names the given user and adds a note below a blank line.
 * The positive button calls confirm, which asks CrashHandler to restart and shut down and then
 * dismisses. The negative button only dismisses.
 */
package atws.shared.activity.login;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import atws.shared.app.CrashHandler;

import resources.StringIds;

import app.resources2.ResourceStrings;

public class ConfirmDialogBuilder extends AlertDialog.Builder {

    /**
     * Set by create(); dismissDialog reads it, so create() must run first
     * (AlertDialog.Builder.show() calls it).
     */
    public AlertDialog dialog;

    public ConfirmDialogBuilder(Context context, String user) {
        super(context);
        setTitle(StringIds.confirm_title);
        setMessage(ResourceStrings.getFormattedString(StringIds.confirm_message, user) + "\n\n" + ResourceStrings.getString(StringIds.confirm_note));
        setPositiveButton(StringIds.confirm_positive, (dialog, which) -> onPositive(dialog, which));
        setNegativeButton(StringIds.confirm_negative, (dialog, which) -> onNegative(dialog, which));
    }

    public void dismissDialog() {
        dialog.dismiss();
        // Drops the owner activity's record of managed dialog 218, so a later showDialog with that
        // id builds a new dialog instead of reusing this one.
        dialog.getOwnerActivity().removeDialog(218);
    }

    @Override
    public AlertDialog create() {
        dialog = super.create();
        return dialog;
    }

    public final void onPositive(DialogInterface dialog, int which) {
        confirm();
    }

    public final void onNegative(DialogInterface dialog, int which) {
        dismissDialog();
    }

    public void confirm() {
        CrashHandler.restartAndShutdown(true);
        dismissDialog();
    }
}
