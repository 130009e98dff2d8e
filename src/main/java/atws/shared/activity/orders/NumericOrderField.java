package atws.shared.activity.orders;

import android.view.View;
import android.widget.EditText;

import control.PriceRule;

import app.resources2.ResourceStrings;
import orders.OrderFields;
import orders.OrderKey;
import resources.StringIds;
import resources.ViewIds;
import text.StringUtils;

/**
 * Base abstract for the numeric order params fields.
 */
public abstract class NumericOrderField extends AlgoOrderEntryView {
  /**
   * Resolved once, when the class is loaded.
   */
  public static final String PRICE_LABEL = ResourceStrings.getString(StringIds.price_label);

  public NumericOrderField(OrderEntryView2 page, OrderFieldBase.ValueListener callbacks, OrderEntryDataHolder helper) {
    super(helper, page, null, page.findViewById(ViewIds.price_container), ViewIds.price_title, ViewIds.price_value, callbacks,
        ViewIds.price_step_down, ViewIds.price_step_up, ViewIds.price_big_step_down, ViewIds.price_big_step_up);
  }

  /**
   * @return stop price of the order.
   */
  @Override
  public Object extractValue(OrderFields order) {
    return order.getStopPrice();
  }

  /**
   * Displays the price label as hint.
   */
  @Override
  public void setHint() {
    getEventListener().setTextValue(PRICE_LABEL);
  }

  @Override
  public OrderKey getRulesType() {
    return BaseOrderEntryDataHolder.PEG_OPTION;
  }

  @Override
  public String formatValue(Object value) {
    return formatPrice((Double) value);
  }

  /**
   * Resets to the sentinel meaning no price is set.
   *
   * @return true.
   */
  @Override
  public boolean resetValue() {
    setValue(PriceRule.SENTINEL_MIN);
    return true;
  }

  /**
   * On decrease does nothing for {@link PriceRule#SENTINEL_MIN} and resets to it
   * when value is {@code 0.0d} or equals the price step.
   */
  @Override
  public void adjustValue(boolean increase) {
    // Only a decrease is intercepted; an increase always goes to the parent, even from the
    // sentinel. When decreasing, the sentinel stays put, and 0.0 or exactly one price step jumps
    // straight to the sentinel.
    if (!increase) {
      Double value = (Double) getValue();
      if (PriceRule.isMinSentinel(value)) {
        return;
      }
      if (value.doubleValue() == 0.0 || value.doubleValue() == getPriceStep(value)) {
        applyValue(PriceRule.SENTINEL_MIN);
        return;
      }
    }

    super.adjustValue(increase);
  }

  /**
   * @return view id used for this field.
   */
  @Override
  public int getPresetMax() {
    return ViewIds.price_field;
  }

  /**
   * Updates lock state according to the data holder.
   */
  @Override
  public void onUpdate() {
    OrderEntryDataHolder helper = getDataHolder();
    // A preview-only holder never locks the field, even when the price is locked.
    setLocked(helper.isPriceLocked() && !helper.isPreviewOnly());
  }

  @Override
  public boolean canUseAlgoType() {
    return false;
  }

  /**
   * Shows empty text when the field is read only, the text is empty or none
   * and the stored value is the sentinel.
   */
  @Override
  public void showText(String text) {
    // isReadOnly is always true here, so this branch depends only on the text and on a stored
    // sentinel.
    if (isReadOnly() && (StringUtils.isEmpty(text) || PriceRule.isNoneText(text)) && PriceRule.isMinSentinel((Double) getValue())) {
      getEditText().setText("");
      setDisplayValid(true);
    } else {
      super.showText(text);
    }
  }

  /**
   * @return sentinel if text is equal to {@link PriceRule#NONE_TEXT}
   * and calls {super#parseValue} otherwise.
   */
  @Override
  public Double parseValue(String text) {
    // Normalised first so surrounding whitespace does not defeat the none-text check.
    text = OrderFieldBase.normalizeText(text);

    if (PriceRule.isNoneText(text)) {
      return PriceRule.SENTINEL_MIN;
    }

    return (Double) super.parseValue(text);
  }

  /**
   * Displays {@link PriceRule#NONE_TEXT} for sentinels.
   * Calls {super#formatPrice} otherwise.
   */
  @Override
  public String formatPrice(Double price) {
    if (PriceRule.isMinSentinel(price)) {
      return PriceRule.NONE_TEXT;
    }

    return super.formatPrice(price);
  }

  /**
   * Stores the value parsed from the edit view while it has focus.
   */
  @Override
  public Double getCurrentValue() {
    EditText editView = getEditText();
    // Reading the value has a side effect while the edit view has focus: the parsed text is
    // stored. Without focus, the stored value is returned unchanged.
    String text = OrderFieldBase.normalizeText(getEnteredText());

    // The none text maps to the sentinel without storing anything.
    if (PriceRule.isNoneText(text)) {
      return PriceRule.SENTINEL_MIN;
    } else {
      if (editView.hasFocus()) {
        final Double oldValue = (Double) getValue();
        if (StringUtils.isEmpty(text)) {
          // Empty text keeps a max sentinel as Double.MAX_VALUE. Otherwise it stores
          // Double.MIN_VALUE, the smallest positive double, not a negative number.
          storeValue(PriceRule.isMaxSentinel(oldValue) ? Double.MAX_VALUE : Double.MIN_VALUE);
        } else {
          storeValue(parseValue(text));
        }
      }
    }
    return (Double) getValue();
  }

  @Override
  public boolean isReadOnly() {
    return true;
  }

  @Override
  public boolean isRuleAdjusted() {
    return true;
  }
}
