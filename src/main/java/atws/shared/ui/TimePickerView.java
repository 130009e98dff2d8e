/*
 * Builds a time picker from four NumberPickers (hour, minute, second and AM/PM), inflated from a
 * layout that is set as the host dialog's view. The locale's best "Hm" or "hm" pattern gives the
 * separator text and hourFormatChar, which picks the hour range, so initHourFormat must run before
 * updateHourRange in the constructor. Value-change listeners cascade: a second wrap moves the
 * minute, a minute wrap moves the hour, and crossing the 11/12 hour boundary flips isAm. isAm is
 * shared state that getHour reads and updateAmPmVisibility mirrors into the AM/PM picker.
 */
package atws.shared.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import resources.LayoutIds;
import resources.ViewIds;

import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * A time picker built from NumberPicker widgets, so that seconds can be displayed
 * as well, in either 24 hour or AM/PM mode. The view is set on the given dialog.
 */
public class TimePickerView {

    /**
     * Holds the first hour letter of the locale pattern, which is H, h, K or k. It stays the zero
     * char when the pattern has none, and updateHourRange then falls back to 0–23 or 1–12.
     */
    public char hourFormatChar;

    /**
     * True for 24 hour mode, false for AM/PM.
     */
    public final boolean is24HourMode;

    public final NumberPicker hourPicker;
    public final NumberPicker minutePicker;
    public final NumberPicker secondPicker;
    public final NumberPicker amPmPicker;
    public final Locale locale;
    /**
     * True if AM, false if PM.
     */
    public boolean isAm;
    public final TextView amLabel;
    public final TextView pmLabel;

    public final View view;

    public TimePickerView(Context context, boolean is24HourMode, AlertDialog hostUi) {
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(LayoutIds.time_picker, null);
        hostUi.setView(view);

        this.is24HourMode = is24HourMode;

        // initialization based on locale
        locale = context.getResources().getConfiguration().locale;
        DateFormatSymbols dfs = DateFormatSymbols.getInstance(locale);
        final String[] amPmStrings = dfs.getAmPmStrings();

        hourPicker = view.findViewById(ViewIds.hour_picker);
        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker spinner, int oldVal, int newVal) {
                // In 12-hour mode passing between 11 and 12 (0 in the 0–11 range) either way flips
                // AM/PM, e.g. 11 PM to 12 AM.
                int top = hourFormatChar == 'K' ? 0 : 12;
                if (!is24Hour() && ((oldVal == 11 && newVal == top) || (oldVal == top && newVal == 11))) {
                    isAm = !isAm;
                    updateAmPmVisibility();
                }
            }
        });

        minutePicker = view.findViewById(ViewIds.minute_picker);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        // Holding an arrow steps the value every 100 milliseconds.
        minutePicker.setOnLongPressUpdateInterval(100);
        minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker spinner, int oldVal, int newVal) {
                handleHourRollover(oldVal, newVal);
            }
        });

        secondPicker = view.findViewById(ViewIds.second_picker);
        secondPicker.setMinValue(0);
        secondPicker.setMaxValue(59);
        secondPicker.setOnLongPressUpdateInterval(100);
        secondPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker spinner, int oldVal, int newVal) {
                final int secondPickerMin = secondPicker.getMinValue();
                final int secondPickerMax = secondPicker.getMaxValue();
                // setValue does not call the minute listener, so the hour rollover is run here by
                // hand. The minute value is read back after setValue so the rollover sees what the
                // picker actually took, e.g. 0 after 59 when the wheel wraps. Example: stepping
                // one second from 10:59:59 gives 11:00:00.
                if (oldVal == secondPickerMax && newVal == secondPickerMin) {
                    int val = minutePicker.getValue();
                    minutePicker.setValue(val + 1);
                    handleHourRollover(val, minutePicker.getValue());
                } else if (oldVal == secondPickerMin && newVal == secondPickerMax) {
                    int val = minutePicker.getValue();
                    minutePicker.setValue(val - 1);
                    handleHourRollover(val, minutePicker.getValue());
                }
            }
        });

        /* Get the localized am/pm strings and use them in the spinner */
        amPmPicker = view.findViewById(ViewIds.am_pm_picker);
        amPmPicker.setMinValue(0);
        amPmPicker.setMaxValue(1);
        amPmPicker.setDisplayedValues(amPmStrings);

        amPmPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                picker.requestFocus();
                // isAm is toggled rather than read from newVal; with only two values, every change
                // is a switch.
                isAm = !isAm;
                updateAmPmVisibility();
            }
        });

        // Get the localized time separator
        amLabel = view.findViewById(ViewIds.first_separator);
        // Both fields are found by the separator ids and receive the same separator text from
        // initLabels.
        pmLabel = view.findViewById(ViewIds.second_separator);

        // set time separators
        initLabels();

        // update controls to initial state
        initHourFormat();
        updateHourRange();
        updateAmPmVisibility();
    }

    public final void initLabels() {
        // Takes the text between the last H (or else h) and the next m, so "HH:mm" gives ":". With
        // no m after it, the single character after the hour letter is used. A pattern with
        // neither H nor h, such as one using K or k, falls back to ":".
        String timeFormatString = is24HourMode ? "Hm" : "hm";
        String bestDateTimePattern = DateFormat.getBestDateTimePattern(locale, timeFormatString);
        int lIndex = bestDateTimePattern.lastIndexOf('H');
        if (lIndex == -1) {
            lIndex = bestDateTimePattern.lastIndexOf('h');
        }

        String labelText;
        if (lIndex == -1) {
            labelText = ":";
        } else {
            int rIndex = bestDateTimePattern.indexOf('m', ++lIndex);
            if (rIndex == -1) {
                labelText = Character.toString(bestDateTimePattern.charAt(lIndex));
            } else {
                labelText = bestDateTimePattern.substring(lIndex, rIndex);
            }
        }

        amLabel.setText(labelText);
        pmLabel.setText(labelText);
    }

    public final void initHourFormat() {
        String timeFormatString = is24HourMode ? "Hm" : "hm";
        String bestDateTimePattern = DateFormat.getBestDateTimePattern(locale, timeFormatString);
        for (int i = 0; i < bestDateTimePattern.length(); i++) {
            char charAt = bestDateTimePattern.charAt(i);
            switch (charAt) {
                case 'H':
                case 'h':
                case 'K':
                case 'k':
                    hourFormatChar = charAt;
                    return;
            }
        }
    }

    public int getHour() {
        // In 12-hour mode the picker value and isAm give a 0–23 hour: 12 AM gives 0, 5 AM gives 5,
        // 12 PM gives 12 and 1 PM gives 13. In 24-hour mode the raw value is returned, which
        // reaches 24 in the k range.
        int currentHour = hourPicker.getValue();
        if (is24Hour()) {
            return currentHour;
        } else if (isAm) {
            return currentHour % 12;
        } else {
            return (currentHour % 12) + 12;
        }
    }

    public int getMinute() {
        return minutePicker.getValue();
    }

    public int getSecond() {
        return secondPicker.getValue();
    }

    public void setHour(int hour) {
        // nothing to do if the value is unchanged
        if (hour == getHour()) {
            return;
        }
        if (is24Hour()) {
            // 24 hour mode -- just set the hour
        } else {
            // 12 hour mode -- determine AM or PM
            if (hour >= 12) {
                isAm = false;
                // set PM
                if (hour > 12) {
                    hour -= 12;
                }
            } else {
                isAm = true;
                if (hour == 0) {
                    hour = 12;
                }
            }

            updateAmPmVisibility();
        }

        hourPicker.setValue(hour);
    }

    public void setMinute(int minute) {
        // nothing to do if the value is unchanged
        if (minute == getMinute()) {
            return;
        }

        minutePicker.setValue(minute);
    }

    public void setSecond(int second) {
        // nothing to do if the value is unchanged
        if (second == getSecond()) {
            return;
        }

        secondPicker.setValue(second);
    }

    public final boolean is24Hour() {
        return is24HourMode;
    }

    /**
     * Makes the AM/PM control visible in for 12-hour data format, gone for 24
     * hour data format.
     *
     */
    public final void updateAmPmVisibility() {
        if (is24Hour()) {
            amPmPicker.setVisibility(View.GONE);
        } else {
            // AM is the first value of the AM/PM picker
            int index = isAm ? 0 : 1;
            // setValue does not call the AM/PM listener, so mirroring isAm here does not toggle it
            // again.
            amPmPicker.setValue(index);
            amPmPicker.setVisibility(View.VISIBLE);
        }
    }

    public final void updateHourRange() {
        if (is24Hour()) {
            // k counts hours 1–24 and K counts 0–11; H and h, or no letter, give 0–23 and 1–12.
            if (hourFormatChar == 'k') {
                hourPicker.setMinValue(1);
                hourPicker.setMaxValue(24);
            } else {
                hourPicker.setMinValue(0);
                hourPicker.setMaxValue(23);
            }
        } else {
            if (hourFormatChar == 'K') {
                hourPicker.setMinValue(0);
                hourPicker.setMaxValue(11);
            } else {
                hourPicker.setMinValue(1);
                hourPicker.setMaxValue(12);
            }
        }
    }

    /**
     * Wrapping minutes 59 to 0 adds an hour, 0 to 59 takes one; in 12-hour mode reaching 12 upward
     * or 11 downward (from 0 in the 0–11 range) flips AM/PM, e.g. 11:59 AM becomes 12:00 PM.
     */
    public final void handleHourRollover(int oldVal, int newVal) {
        // The hour picker's setValue does not call its listener, so the AM/PM flip that listener
        // would make is done here instead.
        final int minPickerMin = minutePicker.getMinValue();
        final int minPickerMax = minutePicker.getMaxValue();

        // Automatic time rollover
        if (oldVal == minPickerMax && newVal == minPickerMin) {
            int val = hourPicker.getValue();
            val += 1;
            if (!is24Hour() && (val == 12)) {
                isAm = !isAm;
                updateAmPmVisibility();
            }
            hourPicker.setValue(val);
        } else if (oldVal == minPickerMin && newVal == minPickerMax) {
            int val = hourPicker.getValue();
            val -= 1;
            // val is -1 only when stepping down from 0 in the 0–11 range. setValue then wraps or
            // clamps it into the picker range.
            if (!is24Hour() && (val == 11 || val == -1)) {
                isAm = !isAm;
                updateAmPmVisibility();
            }
            hourPicker.setValue(val);
        }
    }

    public void clearPickerFocus() {
        // Called before the values are read when OK is pressed.
        view.clearFocus();
    }
}
