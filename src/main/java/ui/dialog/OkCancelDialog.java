/*
 * A cancelable confirm dialog with OK and cancel buttons whose checkbox hides the cancel button
 * while it is checked. The shorter constructors take default captions from string resources, and
 * one of them also sets the message.
 */
package ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CompoundButton;

import app.resources2.ResourceStrings;

import atws.shared.util.BaseUIUtil;

import resources.StringIds;

import text.StringUtils;

public class OkCancelDialog extends ConfirmDialog {

    public OkCancelDialog(Activity activity, int dialogId, final Runnable okAction, final Runnable cancelAction, String msg) {
        this(activity, dialogId, okAction, cancelAction);
        setMessage(msg);
    }

    public OkCancelDialog(Activity activity, int dialogId, final Runnable okAction, final Runnable cancelAction) {
        this(activity, dialogId, okAction, cancelAction, ResourceStrings.getString(StringIds.cr), ResourceStrings.getString(StringIds.Yg));
    }

    public OkCancelDialog(Activity activity, int dialogId, final Runnable okAction, final Runnable cancelAction, String msg, String cancelMsg) {
        super(activity, dialogId);
        setCancelable(true);
        setPositiveButton(msg, okAction);
        setNegativeButton(cancelMsg, cancelAction);
        // okAction is also stored as the dialog's action, so show can run it directly once the
        // choice has been saved.
        setOkAction(okAction);
        getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Button b = getButton(DialogInterface.BUTTON_NEGATIVE);
                // The toggle is ignored before the buttons exist or when the cancel button has no
                // caption.
                if (b == null || StringUtils.isEmpty(b.getText())) {
                    return;
                }
                b.setEnabled(!isChecked);
                BaseUIUtil.setVisibleOrGone(b, !isChecked);
            }
        });
    }
}
