/*
 * Edits the limit price as a holder whose value is built by the order rules' price rules. Order
 * state supplies the price through the preset name: a Double is converted directly, and anything
 * else is parsed as text and normalized against the current rules. Support for empty input and
 * percent mode comes from the data source.
 */
package activity.orders.editor;

import app.orderedit.OrderQuantityModel;

import atws.app.R;
import atws.shared.activity.orders.BaseOrderEntryDataHolder;
import atws.shared.activity.orders.FieldViewsBuilder;
import atws.shared.activity.orders.OrderFieldViews;
import atws.shared.activity.orders.OrderParamValueHolder;
import atws.shared.activity.orders.oe2.Oe2EditorType;

import orders.OrderFields;
import orders.OrderKey;
import orders.OrderRulesResponse;

import text.StringUtils;

/**
 * Handles limit param in Impact order entry.
 */
public class ImpactLimitPriceParam extends QuantityEditorBase {
  public ImpactLimitPriceParam(OrderQuantityModel dataSource, FieldViewsBuilder fieldViewsBuilder) {
    super(dataSource, fieldViewsBuilder);
  }

  @Override public OrderFieldViews createPresenter(FieldViewsBuilder fieldViewsBuilder) {
    return new FocusOnFieldEditor(Oe2EditorType.LIMIT_PRICE, this, fieldViewsBuilder);
  }

  @Override public OrderKey getOrderKey() {
    return BaseOrderEntryDataHolder.MARKET_OPTION;
  }

  @Override public void applyOrderState(OrderFields fields) {
    // Non-Double values, including null, go through parseValue as text.
    Object price = fields.getPresetName();

    OrderParamValueHolder limitPrice;
    if (price instanceof Double) {
      limitPrice = new OrderParamValueHolder(getOrderRules2().getPriceRules().toPriceValue((Double)price));
    } else {
      // Null becomes empty text, which parseValue turns into the Double.MAX_VALUE marker.
      String limitPriceStr = (price != null) ? price.toString() : "";
      limitPrice = parseValue(limitPriceStr);
    }
    setValue(limitPrice);
  }

  @Override public int getFocusRequesterId() {
    return R.id.hidden_focus_requester_lmt_price;
  }

  @Override public boolean allowsEmpty() {
    return getDataSource().allowsEmptyPrice();
  }

  @Override public boolean isPercentMode() {
    return getDataSource().isPercentPrice();
  }

  @Override
  public OrderParamValueHolder parseValue(String valStr) {
    OrderRulesResponse orderRulesResponse = getOrderRules2();

    double val;
    if (!StringUtils.isNotEmpty(valStr)) {
      val = Double.MAX_VALUE; // empty input is passed on as Double.MAX_VALUE
    } else {
      // Typed text is normalized against the rules, so the stored price can differ from what was
      // entered.
      val = normalizePrice(StringUtils.parseDouble(valStr), getOrderRules2()).doubleValue();
    }

    // Both branches, the marker included, are wrapped by the rules' price rules.
    return new OrderParamValueHolder( orderRulesResponse.getPriceRules().toPriceValue(val) );
  }
}
