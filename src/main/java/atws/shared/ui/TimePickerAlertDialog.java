/*
 * Builds an AlertDialog around a TimePickerView. The constructor creates the picker, which sets
 * itself as the dialog content, seeds hour, minute and second, and routes both buttons to this
 * class's onClick. OK reads the three values and hands them to the OnTimeSetListener, while Cancel
 * cancels the dialog. The values survive recreation through the instance-state bundle under the
 * keys hour, minute and second.
 */
package atws.shared.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;

import resources.StringIds;

import app.resources2.ResourceStrings;

/**
 * Alert dialog hosting a {@link TimePickerView}, which lets hours, minutes and seconds be picked.
 */
public abstract class TimePickerAlertDialog extends AlertDialog implements DialogInterface.OnClickListener {
    public final OnTimeSetListener listener;
    public final TimePickerView picker;

    public TimePickerAlertDialog(Context context, OnTimeSetListener callBack,
                                 int hourOfDay, int minute, int second, boolean is24HourView) {
        super(context, getTimePickerTheme(context));

        listener = callBack;

        picker = new TimePickerView(context, is24HourView, this);
        picker.setHour(hourOfDay);
        picker.setMinute(minute);
        picker.setSecond(second);
        setButton(DialogInterface.BUTTON_POSITIVE, ResourceStrings.getString(StringIds.ok), this);
        setButton(DialogInterface.BUTTON_NEGATIVE, ResourceStrings.getString(StringIds.cancel), this);
    }

    /**
     * Static because it runs inside the super(...) call, before the instance exists. It returns
     * the resource id stored in the theme's timePickerDialogTheme attribute, which stays 0 if the
     * attribute does not resolve.
     */
    public static int getTimePickerTheme(Context context) {
        final TypedValue outValue = new TypedValue();
        final Resources.Theme currentTheme = context.getTheme();
        currentTheme.resolveAttribute(android.R.attr.timePickerDialogTheme, outValue, true);
        return outValue.resourceId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case BUTTON_POSITIVE:
                // Clearing focus first lets a NumberPicker whose number is still being typed give
                // up focus before the values are read.
                picker.clearPickerFocus();
                listener.onTimeSet(picker.getHour(), picker.getMinute(), picker.getSecond());
                break;
            case BUTTON_NEGATIVE:
                cancel();
                break;
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        int hour = savedInstanceState.getInt("hour");
        int minute = savedInstanceState.getInt("minute");
        int second = savedInstanceState.getInt("second");
        // setHour converts the restored 24-hour value and sets AM/PM again.
        picker.setHour(hour);
        picker.setMinute(minute);
        picker.setSecond(second);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        // getHour stores the 24-hour value, not the raw picker position.
        state.putInt("hour", picker.getHour());
        state.putInt("minute", picker.getMinute());
        state.putInt("second", picker.getSecond());
        return state;
    }


    /**
     * A callback interface that users of the alert dialog class
     * implement.
     */
    public interface OnTimeSetListener {
        /**
         * @param hourOfDay The hour that was set.
         * @param minute    The minute that was set.
         * @param second    The second that was set.
         */
        void onTimeSet(int hourOfDay, int minute, int second);
    }
}
