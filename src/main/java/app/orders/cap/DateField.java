/*
 * Date and time order parameter whose stored form is the text shown in its time field, so
 * serialize and deserialize round-trip through the display text and parseTimeString.
 */
package app.orders.cap;

import android.app.Activity;
import android.view.View;

import atws.shared.activity.orders.OrderFieldBase;
import atws.shared.activity.orders.OrderStateProvider;
import atws.shared.activity.orders.OrderTimeParamItem;

import resources.ViewIds;

import java.util.Calendar;

public class DateField extends OrderTimeParamItem implements CapItem {

  public DateField(OrderStateProvider orderEntryFragment, Activity activity, View dialogView, OrderFieldBase.ValueListener valueListener) {
    super(orderEntryFragment, activity, dialogView, ViewIds.timeLabel, ViewIds.timeValue, valueListener);
  }

  @Override
  public String serialize() {
    return getDisplayText();
  }

  @Override
  public Calendar deserialize(String value) {
    return parseTimeString(value);
  }

  @Override
  public int getVisibility() {
    return View.VISIBLE;
  }

  /**
   * Set the text first, then refresh, so the time state is rebuilt from the new value.
   */
  public void applyTimeString(String newValue) {
    setFromString(newValue);
    refreshTimeState();
  }
}
