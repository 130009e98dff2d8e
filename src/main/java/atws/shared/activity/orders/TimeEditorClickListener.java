/*
 * Opens the time picker for a ManualCancelTimeDialog. On each click it parses the time editor's
 * text with TIME_FORMAT2, falling back to the current time when the text does not parse, as with
 * the not-set placeholder, and reads the 24-hour setting from the context. It hands a new
 * GuardedTimePickerDialog to the dialog through setTimePicker before showing it, so the dialog can
 * dismiss it later. The listener passes itself so the picker can check its activity.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;

import java.text.ParseException;
import java.util.Date;

public class TimeEditorClickListener implements View.OnClickListener {

    final ManualCancelTimeDialog dialog;
    final Context context;
    final Activity activity;

    public TimeEditorClickListener(ManualCancelTimeDialog dialog, Context context, Activity activity) {
        this.dialog = dialog;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // parse the time currently shown in the editor
        String str = dialog.getTimeEditor().getText().toString();
        boolean is24Hour = DateFormat.is24HourFormat(context);
        Date dt = new Date();
        try {
            dt = OrderTimeParamItem.TIME_FORMAT2.parse(str);
        } catch (ParseException ignored) {
        }
        dialog.setTimePicker(new GuardedTimePickerDialog(this, activity, dialog.getTimeListener(),
                dt.getHours(), dt.getMinutes(), dt.getSeconds(), is24Hour));
        dialog.getTimePicker().show();
    }
}
