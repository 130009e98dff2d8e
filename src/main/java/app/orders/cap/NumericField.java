/*
 * Abstract numeric order parameter whose stored form is the same text the editor formats:
 * serialize formats the current Double with formatValue and deserialize reads it back with
 * parseValue. The constructor passes every argument to PriceEditorBase unchanged and in order.
 */
package app.orders.cap;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.activity.orders.OrderEntryDataHolder;
import atws.shared.activity.orders.OrderFieldBase;

import app.dalvarel.PriceEditorBase;

import java.util.ArrayList;

public abstract class NumericField extends PriceEditorBase implements CapItem {

  public NumericField(ViewGroup contentPanel, OrderEntryDataHolder argument, Activity context, ArrayList label, View dialogView, int textType, int hintResId, int titleResId, int emptyValueResId, int inValidStringResId, int validStringResId, OrderFieldBase.ValueListener valueListener) {
    super(contentPanel,
        argument,
        context,
        label,
        dialogView,
        textType,
        hintResId,
        titleResId,
        emptyValueResId,
        inValidStringResId,
        validStringResId,
        valueListener);
  }

  @Override
  public int getVisibility() {
    return View.VISIBLE;
  }

  @Override
  public Double deserialize(String formatedValue) {
    return parseValue(formatedValue);
  }

  @Override
  public String serialize() {
    // A null current value is handed to formatValue as null.
    return formatValue((Double) getCurrentValue());
  }
}
