/*
 * Alert dialog showing an HTML message from the JS_MESSAGE bundle entry with a single OK button.
 * Both pressing OK and cancelling ask the owner activity to remove the managed dialog with id 84,
 * and show and dismiss do nothing once the hosting activity is finished.
 */
package atws.activity.contractdetails;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import atws.app.R;
import atws.shared.app.ActivityUtil;
import atws.shared.util.BaseUIUtil;

import app.resources2.ResourceStrings;

public final class ContractDetailsCancelDialog extends AlertDialog {

    public ContractDetailsCancelDialog(Activity activity, Bundle args) {
        super(activity);
        setMessage(BaseUIUtil.htmlToSpanned(args.getString("JS_MESSAGE")));
        setButton(DialogInterface.BUTTON_POSITIVE, ResourceStrings.getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getOwnerActivity().removeDialog(84);
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                getOwnerActivity().removeDialog(84);
            }
        });
    }

    @Override
    public void dismiss() {
        // Avoids window operations after the activity has finished; show uses the same check.
        if (ActivityUtil.isActivityFinished(getContext())) {
            return;
        }
        super.dismiss();
    }

    @Override
    public void show() {
        if (ActivityUtil.isActivityFinished(getContext())) {
            return;
        }
        super.show();
    }

}
