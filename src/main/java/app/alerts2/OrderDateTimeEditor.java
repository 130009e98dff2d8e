/*
 * Edits an alert's expiry as two text views, one for the date and one for the time, and the text
 * in those views is the only store of the value. Tapping either view opens a picker seeded from
 * the shown text. The picker's listener writes the new text back and notifies the rows callback
 * only when the value really changed. getCurrentValue rebuilds a Calendar by parsing both texts.
 * Values come in and go out as timestamp strings through parseCalendar and formatDate, and refresh
 * dismisses any picker still showing.
 */
package app.alerts2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import atws.shared.activity.orders.FieldViewsBuilder;
import atws.shared.activity.orders.OrderFieldBase;
import atws.shared.app.ActivityUtil;
import atws.shared.util.BaseUIUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.resources2.ResourceStrings;

import resources.ColorRes;

import utils.DateUtils2;
import utils.StringUtils;

import app.alerts.Alert;

public abstract class OrderDateTimeEditor extends OrderFieldBase {
  /**
   * Medium date style in the default locale; the same instance writes and parses the date text, so
   * the two always agree.
   */
  public static final DateFormat DATE_FORMAT = DateFormat.getDateInstance();
  public static final DateFormat TIME_FORMAT = DateFormat.getTimeInstance(DateFormat.SHORT);
  public static final DateFormat ENGLISH_DATE_FORMAT = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.ENGLISH);
  public static final DateFormat ENGLISH_TIME_FORMAT = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.ENGLISH);
  /**
   * Last date picker opened by a tap; null until the first tap, kept so refresh can dismiss it.
   */
  public DatePickerDialog datePickerDialog;
  public AlertDialog timePickerDialog;
  public TextView timeText;

  // 1 - time, 0 - date
  public final TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
      // Starts from now, so only hour and minute come from the picker; type 1 in isValueChanged
      // compares just those two fields.
      Date date = new Date();
      date.setHours(hour);
      date.setMinutes(minute);
      if (isValueChanged(date, 1)) {
        setVisible(true);
        setTimeText(date);
        // Re-reads both texts, so the notified Calendar joins the new time with the date already
        // shown.
        getRows().onChange(OrderDateTimeEditor.this, getCurrentValue());
      }
    }
  };

  public final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
      Date date = new Date();
      // start from the first day so that changing year and month does not roll over
      date.setDate(1);
      // Date years count from 1900 and months from 0, so a picker year y is stored as y - 1900 and
      // the picker's 0-based month is used as is.
      date.setYear(year - 1900);
      date.setMonth(month);
      date.setDate(day);
      // Type 0 compares day, month and year only, so picking the date already shown sends no
      // change.
      if (isValueChanged(date, 0)) {
        setVisible(true);
        setDateText(date);
        getRows().onChange(OrderDateTimeEditor.this, getCurrentValue());
      }
    }
  };

  /**
   * yearID names the primary view, which getDateText returns as the date text; timeID is the
   * separate time text, and both click handlers are set up here.
   */
  public OrderDateTimeEditor(Activity activity, View view, int yearID, int timeID, int dateLabel, ValueListener rows) {
    super(new FieldViewsBuilder()
        .setActivity(activity)
        .setView(view)
        .setPrimaryViewId(yearID)
        .setLabelViewId(dateLabel)
        .setCallbacks(rows));

    timeText = (TextView) view.findViewById(timeID);

    timeText.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        // Taps do nothing while isEditable() is true or the field is disabled; in the first case
        // applyState also hides the time text.
        if (OrderDateTimeEditor.this.isEditable() || !isEnabled()) {
          return;
        }
        String timeStr = timeText.getText().toString();
        // 12- or 24-hour picker mode follows the device setting, not the text format.
        boolean is24 = android.text.format.DateFormat.is24HourFormat(activity);
        // If the shown text fails to parse, the picker opens at the current time.
        Date time = new Date();
        try {
          time = getTimeFormat().parse(timeStr);
        } catch (ParseException ignored) {
        }
        timePickerDialog = createTimePickerDialog(activity, time, is24);
        timePickerDialog.show();
      }
    });

    getDateText().setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        if (OrderDateTimeEditor.this.isEditable() || !isEnabled()) {
          return;
        }

        String dateStr = getDateText().getText().toString();
        Date date = new Date();
        try {
          date = DATE_FORMAT.parse(dateStr);
        } catch (ParseException ignored) {
        }

        // Converts back to the picker's calendar year by adding 1900; month stays 0-based.
        datePickerDialog = new DatePickerDialog(activity, dateSetListener, date.getYear() + 1900, date.getMonth(), date.getDate()) {

          @Override
          public void dismiss() {
            // Show and dismiss become no-ops once the activity has finished, so a late tap or
            // refresh never touches a dead window.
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
        datePickerDialog.show();
      }
    });
  }

  /**
   * Returns the dialog unshown, with the same finished-activity guard as the date picker; the
   * caller shows it.
   */
  public AlertDialog createTimePickerDialog(Context activity, Date time, boolean is24) {
    return new TimePickerDialog(activity, timeSetListener, time.getHours(), time.getMinutes(), is24) {
      @Override
      public void dismiss() {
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
  }

  /**
   * Either argument may be null; only a dialog that is showing is dismissed.
   */
  public static void dismissDialogs(AlertDialog datePickerDialog, AlertDialog timePickerDialog) {
    if (datePickerDialog != null && datePickerDialog.isShowing()) {
      datePickerDialog.dismiss();
    }
    if (timePickerDialog != null && timePickerDialog.isShowing()) {
      timePickerDialog.dismiss();
    }
  }

  /**
   * Never returns null: a null or unparseable timestamp yields the current moment.
   */
  public static Calendar parseCalendar(String value) {
    Calendar calendar = Calendar.getInstance();
    if (value != null) {
      try {
        calendar.setTime(DateUtils2.parseTimestamp(value));
      } catch (ParseException ignored) {
      }
    }
    return calendar;
  }

  @Override
  public void applyValue(Object valueObj) {
    // The value must be an Alert, otherwise the cast throws ClassCastException.
    Alert transition = (Alert) valueObj;
    String timestamp = transition.timestamp();
    // Goes through parseCalendar, so a missing or bad timestamp becomes the current time.
    setValue(parseValue(timestamp));
    // When AlertActivityBase.isEditable is true for the alert, the field is disabled and greyed
    // through setEnabled2.
    if (AlertActivityBase.isEditable(transition)) {
      setEnabled2(false);
    }
  }

  @Override
  public String formatValue(Object picked) {
    return formatDate((Calendar) picked);
  }

  @Override
  public Calendar parseValue(String value) {
    return parseCalendar(value);
  }

  /** The picked date and time as the timestamp text that an alert's expiry keeps. */
  public String getExpiry() {
    return formatValue(getCurrentValue());
  }

  /** The picked date and time as timestamp text, as getExpiry. */
  public String getValueText() {
    return getExpiry();
  }

  public String formatDate(Calendar date) {
    return DateUtils2.formatTimestamp(date.getTime());
  }

  @Override
  public Calendar getCurrentValue() {
    // Both texts are parsed before anything is set, so a parse failure in either one leaves the
    // whole result at the current moment.
    Calendar cal = Calendar.getInstance();
    try {
      Date date = DATE_FORMAT.parse(getDateText().getText().toString());
      Date time = getTimeFormat().parse(timeText.getText().toString());
      cal.setTime(date);
      cal.set(Calendar.HOUR, time.getHours());
      cal.set(Calendar.MINUTE, time.getMinutes());
    } catch (ParseException ignore) {
    }
    return cal;
  }

  public boolean isTimeDifferent(Date newTime, Calendar value) {
    // Seconds and the date part are ignored; a change of hour or minute alone counts.
    return value.get(Calendar.HOUR_OF_DAY) != newTime.getHours() || value.get(Calendar.MINUTE) != newTime.getMinutes();
  }

  public boolean isValueChanged(Date date, int type) {
    boolean changed = true;
    Calendar value = getCurrentValue();
    if (value != null) {
      if (type == 1) {
        changed = isTimeDifferent(date, value);
      } else {
        int oldDay = value.get(Calendar.DAY_OF_MONTH);
        int newDay = date.getDate();
        // For example, shown day 5 month 2 against picked day 5 month 3: the days match but the
        // months differ, so the value has changed.
        changed = oldDay != newDay
            || value.get(Calendar.MONTH) != date.getMonth()
            || value.get(Calendar.YEAR) != date.getYear() + 1900;
      }
    }
    return changed;
  }

  public void setDateText(Date date) {
    getDateText().setText(DATE_FORMAT.format(date));
  }

  /**
   * A null calendar leaves both texts as they are.
   */
  public void applyCalendar(Calendar calendar) {
    if (calendar != null) {
      Date date = calendar.getTime();
      setDateText(date);
      setTimeText(date);
    }
  }

  /**
   * In read-only mode, a null calendar clears the display to an empty string; otherwise it shows
   * date and time joined by one space.
   */
  public void applyCalendarText(Calendar calendar) {
    Date date = calendar != null ? calendar.getTime() : null;
    String displayText = "";
    if (date != null) {
      displayText = StringUtils.concat(DATE_FORMAT.format(date), " ",
          getTimeFormat().format(date));
    }

    setDisplayText(displayText);
  }

  public void setTimeText(Date date) {
    timeText.setText(getTimeFormat().format(date));
  }

  @Override
  public void onReset() {
    // Both texts turn bold when the field is visible and valid and normal otherwise, before the
    // base reset runs.
    boolean enabled = isVisibleAndValid();
    BaseUIUtil.setBoldOrNormal(getDateText(), enabled);
    BaseUIUtil.setBoldOrNormal(timeText, enabled);
    super.onReset();
  }

  /** Shows the picker again in its plain state (onReset). */
  public void reset() {
    onReset();
  }

  /**
   * Used by the tap handler, getCurrentValue and setTimeText, so parsing and formatting of the
   * time text stay in step.
   */
  public DateFormat getTimeFormat() {
    return TIME_FORMAT;
  }

  @Override
  public void refresh() {
    // Refreshing only closes open pickers; the texts are not touched.
    dismissDialogs(datePickerDialog, timePickerDialog);
  }

  @Override
  public void applyState() {
    timeText.setVisibility(isEditable() ? View.GONE : View.VISIBLE);
    super.applyState();
  }

  @Override
  public void showValue(Object value) {
    applyCalendar((Calendar) value);
  }

  /**
   * The primary view set from yearID; the cast assumes it is a TextView.
   */
  public TextView getDateText() {
    return (TextView) getPrimaryView();
  }

  @Override
  public void setEnabled2(boolean enabled) {
    // Disabling also greys both the date and the time text with the DISABLED_TEXT colour.
    super.setEnabled2(enabled);
    if (!enabled) {
      int textColor = ResourceStrings.getColor(ColorRes.DISABLED_TEXT);
      timeText.setTextColor(textColor);
      getDateText().setTextColor(textColor);
    }
  }

  @Override
  public void displayValue(Object nonEditableValue) {
    // Read-only display uses one combined string instead of the two editable texts.
    applyCalendarText((Calendar) nonEditableValue);
  }
}
