/*
 * Order-time field: a date text and a time text with a reset button, edited through pickers from
 * OrderDateTimeEditor. The useCurrentTime flag separates an unset time from one fixed by the user
 * or an allocation. refreshTimeState and updateClearButton derive colors, enabled state and reset
 * visibility from that flag. The value round-trips as "date|time|flag" text through getDisplayText
 * and setFromString, while getCurrentValue and getTimeMillis parse the two texts into a Calendar.
 * Edits go to getRows().onChange, and OrderStateProvider decides whether manual time applies and
 * whether the order is new.
 */
package atws.shared.activity.orders;

import account.Account;
import account.AllocationDataHolder;

import app.alerts2.OrderDateTimeEditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;

import atws.shared.app.ActivityUtil;
import atws.shared.ui.TimePickerAlertDialog;
import atws.shared.util.BaseUIUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import app.resources2.ResourceStrings;
import orders.OrderFields;
import orders.OrderKey;
import resources.DimenIds;
import resources.StringIds;
import resources.ViewIds;
import text.StringUtils;
import utils.Logger2;

public class OrderTimeParamItem extends OrderDateTimeEditor {
    /**
     * Supplies isManualOrderTimeSupported and isNewOrder, which gate how an allocation and
     * initNewOrderTime set the time.
     */
    private final OrderStateProvider manualTimeSupport;

    private final   String  noTimeLabel;
    /**
     * True while no time has been fixed; markTimeSet clears it, and markTimeUnset or setFromString
     * can set it back.
     */
    private         boolean useCurrentTime  = true;
    private final   int     normalTextColor;
    private final   int     activeTextColor;
    private final   View    resetButton;

    /**
     * Medium time style in the default locale, used both to show and to parse the time text, so
     * the two stay in step.
     */
    protected static final DateFormat TIME_FORMAT2 = DateFormat.getTimeInstance(DateFormat.MEDIUM);
    /**
     * Date text equal to this label is read as today's date by parseTimeCalendar instead of being
     * parsed.
     */
    private static final String  TODAY_LABEL       = ResourceStrings.getString(StringIds.today);

    public OrderTimeParamItem(OrderStateProvider manualTimeSupport, Activity orderDialog, View layoutPlaceholder, int timeLbl, int dateLbl, final OrderFieldBase.ValueListener listener) {
        super(orderDialog, layoutPlaceholder, timeLbl, dateLbl, Integer.MAX_VALUE, listener);
        this.manualTimeSupport = manualTimeSupport;
        noTimeLabel = ResourceStrings.getString(StringIds.no_time);

        normalTextColor = BaseUIUtil.resolveColor(orderDialog, DimenIds.order_time_text_normal);
        activeTextColor = BaseUIUtil.resolveColor(orderDialog, DimenIds.order_time_text_active);

        resetButton = layoutPlaceholder.findViewById(ViewIds.order_time_reset);
        // Reset puts the no-time labels in both texts, then reports the resulting value to the
        // rows; parsing those labels may give null.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetOrderTime(OrderTimeParamItem.this);
                getRows().onChange(OrderTimeParamItem.this, getCurrentValue());
            }
        });
    }

    private static void resetOrderTime(OrderTimeParamItem orderTimeParamItem) {
        orderTimeParamItem.clearTime();
    }

    @Override
    public void applyValue(Object order) {
        OrderFields fields = (OrderFields) order;
        // The status value is read in one of three ways: as epoch millis (0 meaning no time), as
        // the joined date|time|flag text, or, for anything else, by letting the order's account
        // decide through applyAllocationOrder.
        Object prePhoenix = fields.getStatus();

        if (prePhoenix instanceof Long) {
            long time = (Long) prePhoenix;
            if (0 == time) {
                clearTime();
            } else {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(time);
                setCalendarValue(calendar);
            }
        } else if (prePhoenix instanceof String) {
            String text = (String) prePhoenix;
            setFromString(text);
        } else {
            Object accObj = fields.getAccount();
            if (accObj != null) {
                // The account may arrive as an Account or as text, which is normalized and looked
                // up with AllocationDataHolder.findAccount; an unknown name leaves the time
                // untouched.
                Account account = accObj instanceof Account ? (Account) accObj : AllocationDataHolder.findAccount(StringUtils.normalize(accObj.toString()));
                if (account != null) {
                    applyAllocationOrder(account);
                }
            }
        }
        // Runs after every branch so colors and enabled state match whatever the branch set.
        refreshTimeState();
    }

    @Override
    public OrderKey getRulesType() {
        return BaseOrderEntryDataHolder.ORDER_TIME;
    }

    @Override
    public AlertDialog createTimePickerDialog(Context context, Date date, boolean is24Hour) {
        // The picker starts at the given date's hours, minutes and seconds; show and dismiss do
        // nothing once ActivityUtil reports the context's activity finished.
        return new TimePickerAlertDialog(context, m_timePickerListener, date.getHours(), date.getMinutes(), date.getSeconds(), is24Hour) {
            @Override
            public void dismiss() {
                if (ActivityUtil.isActivityFinished(context)) {
                    return;
                }
                super.dismiss();
            }

            @Override
            public void show() {
                if (ActivityUtil.isActivityFinished(context)) {
                    return;
                }
                super.show();
            }
        };
    }

    @Override
    public String getDisplayText() {
        // E.g. texts "Today" and "10:30:00 AM" with useCurrentTime true give "Today|10:30:00
        // AM|true".
        String date = getDateText().getText().toString();
        String time = timeText.getText().toString();
        return joinTimeParts(date, time, useCurrentTime);
    }

    @Override
    public int getFocusViewId() {
        return ViewIds.order_time_row;
    }

    @Override
    public Calendar getCurrentValue() {
        String date = getDateText().getText().toString();
        String time = timeText.getText().toString();
        return parseTimeCalendar(date, time);
    }

    @Override
    public boolean isTimeDifferent(Date time, Calendar displayTime) {
        // Only hour, minute and second are compared; the date part is ignored.
        return displayTime.get(Calendar.HOUR_OF_DAY) != time.getHours() || displayTime.get(Calendar.MINUTE) != time.getMinutes() || displayTime.get(Calendar.SECOND) != time.getSeconds();
    }

    private final TimePickerAlertDialog.OnTimeSetListener m_timePickerListener = new TimePickerAlertDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(int hourOfDay, int minute, int second) {
            // The picked time is put on the current date and accepted only when validateTimeOf
            // reports a change; otherwise nothing is marked or reported.
            Date time = new Date();
            time.setHours(hourOfDay);
            time.setMinutes(minute);
            time.setSeconds(second);

            if (validateTimeOf(OrderTimeParamItem.this, time, 1)) {
                setChanged(true);
                setTimeText(time);
                getRows().onChange(OrderTimeParamItem.this, getCurrentValue());
            }
        }
    };

    @Override
    public void setDateText(Date date) {
        // Today's date shows the today label, which parseTimeCalendar maps back to the current
        // date.
        boolean today = DateUtils.isToday(date.getTime());
        if (today) {
            getDateText().setText(StringIds.today);
        } else {
            super.setDateText(date);
        }
        // setChanged(false) comes before setTimeText, so the cross call back into setDateText
        // does not repeat this block.
        if (hasPendingChanges() && timeText.getText().equals(ResourceStrings.getString(StringIds.empty_time))) {
            setChanged(false);
            setTimeText(Calendar.getInstance().getTime());
            resetButton.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void setTimeText(Date date) {
        super.setTimeText(date);
        // Mirrors setDateText: a time set while the date still shows the no-time label fills the
        // date with now, and setChanged(false) comes first so the nested setDateText does not fill
        // again.
        if (hasPendingChanges() && getDateText().getText().equals(noTimeLabel)) {
            setChanged(false);
            setDateText(Calendar.getInstance().getTime());
            resetButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onReset() {
    }

    @Override
    public DateFormat getTimeFormat() {
        return TIME_FORMAT2;
    }

    @Override
    public void refreshEnabledState() {
        setEnabled2(manualTimeSupport.isManualOrderTimeSupported());
    }

    /* --------------------------
         Customized methods to
         apply data from allocation
    -------------------------- */
    public void applyAllocation(Account acctAlloc) {
        // Applies only while both the date and time texts are empty, so a time already shown is
        // not replaced by a later allocation.
        if (isTimeInputValid()) {
            applyAllocationOrder(acctAlloc);
            refreshTimeState();
        }
    }

    public void refreshTimeState() {
        // Editable fields keep their look; otherwise an unset time shows active colors and locks
        // both texts.
        if (isEditable()) {
            // do nothing
        } else {
            applyTimeControlColors(useCurrentTime);
            getDateText().setEnabled(!useCurrentTime);
            timeText.setEnabled(!useCurrentTime);
        }
    }

    public void applyTimeControlColors(boolean isEnable) {
        // True picks the active color and false the normal one; the reset button's visibility is
        // refreshed afterwards.
        int color = isEnable ? activeTextColor : normalTextColor;
        getDateText().setTextColor(color);
        timeText.setTextColor(color);
        updateClearButton();
    }

    public void applyAllocationOrder(Account acctAlloc) {
        // Accounts without manual-time support change nothing. For a new order the field is filled
        // with now and marked set; for any other order an unset time is cleared to the no-time
        // labels.
        if (Account.supportsManualOrderTime(acctAlloc)) {
            if (manualTimeSupport.isNewOrder()) {
                setNowTime();
                markTimeSet();
            } else if (useCurrentTime) {
                clearTime();
            }
        }
    }

    @Override
    public void displayValue(Object value) {
        applyCalendarText((Calendar) value);
    }

    @Override
    public void applyCalendarText(Calendar calendar) {
    }

    @Override
    public void applyState() {
        applyTimeControlColors(isEditable());
    }

    /**
     * Parses the joined "date|time|flag" text into a calendar.
     */
    public Calendar parseTimeString(String data) {
        // Needs at least the date and time parts, and the flag is not read; e.g. "Today|10:30:00
        // AM|true" parses the date and time only.
        String[] parts = splitTimeParts(data);
        return parseTimeCalendar(parts[0], parts[1]);
    }

    @Override
    public void setValue(Object value) {
        setCalendarValue((Calendar) value);
    }

    static Calendar parseTimeCalendar(String datePart, String timePart) {
        Calendar calendar = Calendar.getInstance();
        try {
            // Date text other than the today label is parsed with DATE_FORMAT; the today label
            // keeps the calendar's current date.
            if (!StringUtils.areEqual(datePart, TODAY_LABEL)) {
                calendar.setTime(DATE_FORMAT.parse(datePart));
            }
            Date time = TIME_FORMAT2.parse(timePart);
            calendar.set(Calendar.HOUR_OF_DAY, time.getHours());
            calendar.set(Calendar.MINUTE, time.getMinutes());
            calendar.set(Calendar.SECOND, time.getSeconds());
            // Milliseconds are zeroed so the result depends on the texts, not on the clock's
            // milliseconds when parsing ran.
            calendar.set(Calendar.MILLISECOND, 0);
        } catch (ParseException e) {
            calendar = null;
        }

        return calendar;
    }

    public Long getTimeMillis() {
        Calendar calendar = getCurrentValue();
        return calendar == null ? null : calendar.getTimeInMillis();
    }

    @Override
    public void setEnabled2(boolean enabled) {
    }

    public void initNewOrderTime() {
        // Acts only for an order that is not new and whose time is still unset: it fills in now,
        // marks the time set and flags a pending change.
        if (!manualTimeSupport.isNewOrder() && useCurrentTime) {
            setNowTime();
            markTimeSet();
            setChanged(true);
        }
    }

    private boolean isTimeInputValid() {
        boolean isTimeEntered = StringUtils.isEmpty(timeText.getText().toString());
        boolean isDateEntered = StringUtils.isEmpty(getDateText().getText().toString());
        return isTimeEntered && isDateEntered;
    }

    public void markTimeSet() {
        useCurrentTime = false;
        refreshTimeState();
    }

    public void markTimeUnset() {
        useCurrentTime = true;
        refreshTimeState();
    }

    /**
     * The trigger is passed straight to isValueChanged; the time picker passes 1.
     */
    protected static boolean validateTimeOf(OrderTimeParamItem item, Date dateTo, int trigger) {
        return item.isValueChanged(dateTo, trigger);
    }

    private void updateClearButton() {
        // Reset shows only on a non-editable field holding a fixed time whose date is not the
        // no-time label.
        boolean visible = !(isEditable() || useCurrentTime || StringUtils.areEqual(noTimeLabel, getDateText().getText().toString()));
        BaseUIUtil.setVisibleOrGone(resetButton, visible);
    }

    private void setNowTime() {
        setCalendarValue(Calendar.getInstance());
        resetButton.setVisibility(View.VISIBLE);
    }

    private void clearTime() {
        // Both texts get their no-time labels, and useCurrentTime is left as it is.
        timeText.setText(StringIds.empty_time);
        getDateText().setText(noTimeLabel);
        updateClearButton();
    }

    public void setCalendarValue(Calendar calendar) {
        // A null calendar clears the field instead of reaching the base setValue.
        if (calendar == null) {
            clearTime();
        } else {
            super.setValue(calendar);
        }
    }

    static String[] splitTimeParts(String str) {
        // The limit of -1 keeps trailing empty parts, so "d|t|" still splits into three.
        return str.split("\\|", -1);
    }

    private static String joinTimeParts(String date, String time, boolean isActive) {
        return date + "|" + time + "|" + Boolean.toString(isActive);
    }

    public void setFromString(String timeStr) {
        if (StringUtils.isNotEmpty(timeStr)) {
            String[] parts = splitTimeParts(timeStr);
            // A malformed string is logged and skipped; the assignments below read parts 0 to 2.
            if (parts.length < 3) {
                Logger2.error("OrderParamItemOrderTime.setFromString wrong format:" + timeStr);
                return;
            }
            getDateText().setText(parts[0]);
            timeText.setText(parts[1]);
            // Anything other than "true", ignoring case, reads as false.
            useCurrentTime = Boolean.parseBoolean(parts[2]);
        }
    }
}
