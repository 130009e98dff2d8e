/*
 * Drop-down order parameter whose choices are key/text pairs: serialize stores the key,
 * deserialize finds a pair by key, and parseValue finds one by shown text. Both lookups return
 * null for empty input or when nothing matches, and the first match wins if keys or texts repeat.
 */
package app.orders.cap;

import android.view.View;

import atws.shared.activity.orders.OrderDropDownParamItem;
import atws.shared.activity.orders.OrderFieldBase;
import atws.shared.activity.orders.OrderPanelHost;

import java.util.List;

import resources.ViewIds;

import text.StringUtils;

import utils.Pair;

/**
 * Items are pairs whose first element is the serialized key and whose
 * second element is the text shown in the UI
 */
public class KeyValueField extends OrderDropDownParamItem implements CapItem {

  public KeyValueField(OrderPanelHost parent, List values, View root, OrderFieldBase.ValueListener listener) {
    super(parent, values, root, ViewIds.capLabel, ViewIds.capValue, ViewIds.capHint, listener);
  }

  @Override
  public int getVisibility() {
    return View.VISIBLE;
  }

  @Override
  public int getRowId() {
    return ViewIds.capRow;
  }

  @Override
  public String serialize() {
    // A null current value throws NullPointerException, since it is cast and dereferenced.
    return (String) ((Pair) getCurrentValue()).first();
  }

  @Override
  public Pair deserialize(String token) {
    if (StringUtils.isNotEmpty(token)) {
      for (Pair keyValue : (List<Pair>) getValues()) {
        if (StringUtils.equal(token, (String) keyValue.first())) {
          return keyValue;
        }
      }
    }
    return null;
  }

  @Override
  public Pair findValueByText(String token) {
    // Builds a pair whose key and text are both the token, without checking the value list; "X"
    // yields ("X", "X").
    return new Pair(token, token);
  }

  @Override
  public Pair parseValue(String text) {
    if (StringUtils.isNotEmpty(text)) {
      for (Pair keyValue : (List<Pair>) getValues()) {
        if (StringUtils.equal(text, (String) keyValue.second())) {
          return keyValue;
        }
      }
    }
    return null;
  }

  public String displayText(Pair value) {
    return (String) value.second();
  }

  @Override
  public String formatValue(Object item) {
    return displayText((Pair) item);
  }

  @Override
  public void applyValue(Object item) {
  }

}
