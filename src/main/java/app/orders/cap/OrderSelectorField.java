/*
 * Order-type drop-down whose values are OrderRule objects, each stored by its token key.
 * deserialize returns the first rule whose key equals the token, or null if none does; serialize
 * writes the key of the current rule.
 */
package app.orders.cap;

import android.view.View;

import atws.shared.activity.orders.OrderFieldBase;
import atws.shared.activity.orders.OrderPanelHost;
import atws.shared.activity.orders.OrderTypeDropDown;

import java.util.ArrayList;
import java.util.List;

import orders.OrderRule;

public class OrderSelectorField extends OrderTypeDropDown implements CapItem {

  public OrderSelectorField(OrderPanelHost parent, ArrayList values, View root, int labelId, int valueTextViewId, int hintId, OrderFieldBase.ValueListener valueChangeListener) {
    super(parent, values, root, labelId, valueTextViewId, hintId, valueChangeListener);
  }

  /** The picked rule (the values are OrderRules). */
  @Override
  public OrderRule getValue() {
    return (OrderRule) super.getValue();
  }

  @Override
  public int getVisibility() {
    return View.VISIBLE;
  }

  @Override
  public OrderRule deserialize(String token) {
    OrderRule foundRule = null;
    for (OrderRule rule : (List<OrderRule>) getValues()) {
      // A null token never matches, since equals(null) is false.
      if (rule.getToken().getKey().equals(token)) {
        foundRule = rule;
        break;
      }
    }
    return foundRule;
  }

  @Override
  public String serialize() {
    return getCurrentValue().getToken().getKey();
  }

}
