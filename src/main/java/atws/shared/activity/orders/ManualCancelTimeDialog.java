/*
 * Dialog fragment for choosing a date and a time, whose state lives only in two text views, each
 * holding a formatted value or a not-set placeholder. Tapping an editor opens a date or time
 * picker seeded from its text, and the picker callback formats the choice back into that editor.
 * Filling one editor while the other shows its placeholder fills the other with the current moment
 * too. getValuesInMilliSeconds reads the pair back through OrderTimeParamItem.parseTimeCalendar.
 * Arguments must be set with setInitialArguments before the dialog is created; the text pair
 * survives recreation through saved state, and open pickers are dismissed with the view.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.alerts2.OrderDateTimeEditor;

import atws.shared.app.ActivityUtil;
import atws.shared.ui.AlertDialogFragment;
import atws.shared.ui.TimePickerAlertDialog;
import atws.shared.util.BaseUIUtil;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import app.resources2.ResourceStrings;

import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import text.StringUtils;

import utils.Logger2;

public class ManualCancelTimeDialog extends AlertDialogFragment {

    public static final String TITLE = "TITLE";
    public static final String POSITIVE_BUTTON_CAPTION = "POSITIVE_BUTTON_CAPTION";
    public static final String ALLOC_ID = "alloc_id";

    /**
     * Key for the saved "date|time" text pair.
     */
    private static final String ARGUMENT_DATE_TIME = "ARGUMENT_DATE_TIME";

    private TextView dateEditor;
    private TextView timeEditor;
    private View clearButton;

    /**
     * Set by TimeEditorClickListener each time the time editor is tapped; null until then.
     */
    private TimePickerAlertDialog timePicker;
    /**
     * Created anew on each date-editor tap; null until the first.
     */
    private DatePickerDialog datePicker;
    /**
     * Defaults for title and caption, overwritten in onCreateDialog from the arguments.
     */
    private int title = StringIds.manual_cancel_time_title;
    private int positiveButtonCaption = StringIds.default_positive_caption;

    private final TimePickerAlertDialog.OnTimeSetListener timeListener = new TimePickerAlertDialog.OnTimeSetListener() {
        // the callback received when user "sets" the time in the dialog
        @Override
        public void onTimeSet(int hour, int minute, int seconds) {
            // Only hour, minute and second come from the picker; the date part of this Date stays
            // today's.
            Date dt = new Date();
            dt.setHours(hour);
            dt.setMinutes(minute);
            dt.setSeconds(seconds);
            setTimeEditorValue(dt);
        }
    };

    private final DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        // the callback received when user sets the date
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            Date dt = new Date();
            // The day is set to 1 first so changing year and month cannot roll over: on the 31st,
            // picking April would otherwise make setMonth(3) land on May 1. The year is offset by
            // 1900 as Date requires, and the zero-based month passes through unchanged.
            dt.setDate(1);
            dt.setYear(year - 1900);
            dt.setMonth(month);
            dt.setDate(day);
            setDateEditorValue(dt);
        }
    };

    public void setInitialArguments() {
        // Uses the default title and caption with a fresh Bundle.
        setInitialArguments(null, StringIds.manual_cancel_time_title, StringIds.default_positive_caption);
    }

    public void setInitialArguments(Bundle args, int title, int positiveCaption) {
        // A caller's Bundle is reused and gets the title and caption added before setArguments.
        if (args == null) {
            args = new Bundle();
        }
        args.putInt(TITLE, title);
        args.putInt(POSITIVE_BUTTON_CAPTION, positiveCaption);
        setArguments(args);
    }

    public TextView getTimeEditor() {
        return timeEditor;
    }

    public TimePickerAlertDialog.OnTimeSetListener getTimeListener() {
        return timeListener;
    }

    public TimePickerAlertDialog getTimePicker() {
        return timePicker;
    }

    public void setTimePicker(TimePickerAlertDialog timePicker) {
        this.timePicker = timePicker;
    }

    private Calendar getValue() {
        // Reads the displayed strings, not a stored value, so the result is whatever
        // parseTimeCalendar makes of them, including the today label or a placeholder.
        return OrderTimeParamItem.parseTimeCalendar(dateEditor.getText().toString(), timeEditor.getText().toString());
    }

    private void setDateEditorValue(Date dt) {
        // A date falling today shows the today label instead of a formatted date; the date click
        // handler then fails to parse it and falls back to today, which matches.
        if (DateUtils.isToday(dt.getTime())) {
            dateEditor.setText(StringIds.today);
        } else {
            dateEditor.setText(OrderDateTimeEditor.DATE_FORMAT.format(dt));
        }
        // Picking a date while the time shows its placeholder fills the time with now and reveals
        // the clear button; setTimeEditorValue then sees a real date, so the mutual calls stop
        // after one round.
        if (timeEditor.getText().equals(ResourceStrings.getString(StringIds.time_not_set))) {
            setTimeEditorValue(Calendar.getInstance().getTime());
            clearButton.setVisibility(View.VISIBLE);
        }
    }

    private void setTimeEditorValue(Date dt) {
        timeEditor.setText(OrderTimeParamItem.TIME_FORMAT2.format(dt));
        // Mirror of the date case: a time picked with no date set gets today's date.
        if (dateEditor.getText().equals(ResourceStrings.getString(StringIds.date_not_set))) {
            setDateEditorValue(Calendar.getInstance().getTime());
            clearButton.setVisibility(View.VISIBLE);
        }
    }

    public Long getValuesInMilliSeconds() {
        Calendar c = getValue();
        // Null when the texts cannot be turned into a Calendar.
        return c == null ? null : c.getTimeInMillis();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments() must be non-null here, so setInitialArguments has to run before the
        // fragment is shown; missing keys fall back to the defaults.
        title = getArguments().getInt(TITLE, StringIds.manual_cancel_time_title);
        positiveButtonCaption = getArguments().getInt(POSITIVE_BUTTON_CAPTION, StringIds.default_positive_caption);
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        // Not cancelable, so back or an outside tap does not close it; only the buttons do.
        setCancelable(false);

        // Views are inflated with the builder's themed context so they match the dialog.
        Context dialogContext = builder.getContext();
        LayoutInflater inflater = LayoutInflater.from(dialogContext);
        View dialogView = inflater.inflate(LayoutIds.manual_cancel_time_dialog, null);

        clearButton = dialogView.findViewById(ViewIds.clear_button);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing restores both placeholders and hides the button, the state that later
                // date or time picks test for.
                timeEditor.setText(StringIds.time_not_set);
                dateEditor.setText(StringIds.date_not_set);
                clearButton.setVisibility(View.GONE);
            }
        });

        timeEditor = (TextView) dialogView.findViewById(ViewIds.time_editor);
        // Time picking is delegated to TimeEditorClickListener, which stores its picker back
        // through setTimePicker.
        timeEditor.setOnClickListener(new TimeEditorClickListener(this, dialogContext, activity));

        dateEditor = (TextView) dialogView.findViewById(ViewIds.date_editor);
        dateEditor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String editorTime = dateEditor.getText().toString();
                Date date = new Date();
                try {
                    // Unparsable text, such as the today label or the not-set placeholder, leaves
                    // date at the current moment.
                    date = OrderDateTimeEditor.DATE_FORMAT.parse(editorTime);
                } catch (ParseException ignored) {
                }
                // Date keeps years offset from 1900, so 1900 is added back; its zero-based month
                // matches DatePickerDialog's.
                datePicker = new DatePickerDialog(activity, dateListener, date.getYear() + 1900, date.getMonth(), date.getDate()) {
                    @Override
                    public void dismiss() {
                        // As in GuardedTimePickerDialog, show and dismiss are skipped once the
                        // activity is finished.
                        if (ActivityUtil.isActivityFinished(activity)) {
                            return;
                        }
                        super.dismiss();
                    }

                    @Override
                    public void show() {
                        if (ActivityUtil.isActivityFinished(activity)) {
                            return;
                        }
                        super.show();
                    }
                };
                datePicker.show();
            }
        });

        // restore existing values from the saved state
        if (savedInstanceState != null) {
            String dateTime = savedInstanceState.getString(ARGUMENT_DATE_TIME);
            if (dateTime != null) {
                // Split back from the "date|time" form written in onSaveInstanceState; index 0 is
                // the date text, index 1 the time text.
                String[] values = OrderTimeParamItem.splitTimeParts(dateTime);
                dateEditor.setText(values[0]);
                timeEditor.setText(values[1]);
                // The clear button shows unless the restored date is the placeholder.
                BaseUIUtil.setVisibleOrGone(clearButton, !ResourceStrings.getString(StringIds.date_not_set).equals(values[0]));
            }
        }

        builder.setView(dialogView);
        // Both buttons report to this fragment as the click listener.
        builder.setPositiveButton(positiveButtonCaption, this);
        builder.setNegativeButton(StringIds.cancel, this);
        return builder.create();
    }

    @Override
    public void onDestroyView() {
        // Closes any open pickers with the view; either may still be null if its editor was never
        // tapped.
        OrderDateTimeEditor.dismissDialogs(datePicker, timePicker);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores both texts joined by "|", read back in onCreateDialog.
        outState.putString(ARGUMENT_DATE_TIME, dateEditor.getText().toString() + "|" + timeEditor.getText().toString());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both editors are empty only on a fresh dialog; restored ones already have text, so saved
        // values are not overwritten with now.
        if (StringUtils.isEmpty(dateEditor.getText().toString()) && StringUtils.isEmpty(timeEditor.getText().toString())) {
            Calendar c = Calendar.getInstance();
            setDateEditorValue(c.getTime());
            setTimeEditorValue(c.getTime());
        }
    }

    /**
     * Maps button clicks to runnables: positive is required and run without a null check, negative
     * and onDismissed are optional, cancel does nothing, and any other button id is logged.
     */
    public static AlertDialogFragment.AlertDialogListener createOnAlertDialogFragmentListener(final Runnable onPositiveButtonClicked, final Runnable onNegativeButtonClicked, final DialogInterface.OnDismissListener onDismissed) {
        return new AlertDialogFragment.AlertDialogListener() {
            @Override
            public void onCancelled(int dialogId, DialogInterface dialog) {
            }

            @Override
            public void onDismissed(int dialogId, DialogInterface dialog) {
                if (onDismissed != null) {
                    onDismissed.onDismiss(dialog);
                }
            }

            @Override
            public void onButtonClicked(int dialogId, DialogInterface dialog, int buttonId) {
                switch (buttonId) {
                    case DialogInterface.BUTTON_POSITIVE:
                        onPositiveButtonClicked.run();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        if (onNegativeButtonClicked != null) {
                            onNegativeButtonClicked.run();
                        }
                        break;
                    default:
                        Logger2.err("non supported: " + buttonId);
                        break;
                }
            }
        };
    }
}
