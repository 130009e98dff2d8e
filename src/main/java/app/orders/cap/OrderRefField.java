/*
 * Time-in-force editor whose values are ExchangeCapability entries, stored by the code of each
 * entry's exchange. deserialize scans the values in order and returns the first entry whose
 * exchange code equals the token, or null when none matches; serialize reads the code of the
 * current value.
 */
package app.orders.cap;

import android.view.View;

import atws.shared.activity.orders.OrderFieldBase;
import atws.shared.activity.orders.OrderPanelHost;
import atws.shared.activity.orders.TimeInForceEditor;

import java.util.ArrayList;
import java.util.List;

import orders.ExchangeCapability;

import text.StringUtils;

public class OrderRefField extends TimeInForceEditor implements CapItem {

  public OrderRefField(OrderPanelHost parent, ArrayList values, View root, int labelId, int valueTextViewId, int hintId, OrderFieldBase.ValueListener valueChangeListener, String addText) {
    super(parent, values, root, labelId, valueTextViewId, hintId, valueChangeListener, addText);
  }

  @Override
  public int getVisibility() {
    return View.VISIBLE;
  }

  @Override
  public ExchangeCapability deserialize(String exchangeId) {
    ExchangeCapability foundValue = null;
    for (ExchangeCapability exchangeCapability : (List<ExchangeCapability>) getValues()) {
      if (StringUtils.equal(exchangeCapability.getExchange().getCode(), exchangeId)) {
        foundValue = exchangeCapability;
        break;
      }
    }
    return foundValue;
  }

  @Override
  public String serialize() {
    // Requires a current value; with none this throws NullPointerException.
    return ((ExchangeCapability) getCurrentValue()).getExchange().getCode();
  }

}
