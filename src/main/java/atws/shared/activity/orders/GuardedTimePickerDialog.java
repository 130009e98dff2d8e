/*
 * A time picker whose show and dismiss do nothing once the activity held by its
 * TimeEditorClickListener is finished; while that activity is running, both calls behave as
 * inherited.
 */
package atws.shared.activity.orders;

import android.content.Context;

import atws.shared.app.ActivityUtil;
import atws.shared.ui.TimePickerAlertDialog;

public class GuardedTimePickerDialog extends TimePickerAlertDialog {

    final TimeEditorClickListener clickListener;

    public GuardedTimePickerDialog(TimeEditorClickListener clickListener, Context context, TimePickerAlertDialog.OnTimeSetListener callBack,
                                   int hour, int minute, int seconds, boolean is24HourView) {
        super(context, callBack, hour, minute, seconds, is24HourView);
        this.clickListener = clickListener;
    }

    @Override
    public void dismiss() {
        if (ActivityUtil.isActivityFinished(clickListener.activity)) {
            return;
        }
        super.dismiss();
    }

    @Override
    public void show() {
        if (ActivityUtil.isActivityFinished(clickListener.activity)) {
            return;
        }
        super.show();
    }
}
