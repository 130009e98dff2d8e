/*
 * Adapts the quantity editor to a whole-number amount field, with no fraction digits or decimal
 * input, an Amount label and its own focus target. Formatting uses the order rules in AMOUNT mode.
 * The field shows only for crypto types whose display rule does not hide the amount.
 */
package activity.orders.editor;

import app.orderedit.OrderQuantityModel;
import app.resources2.ResourceStrings;
import app.contracts.SecType;

import atws.app.R;
import atws.shared.activity.orders.BaseOrderEntryDataHolder;
import atws.shared.activity.orders.CryptoDisplayRule;
import atws.shared.activity.orders.FieldViewsBuilder;
import atws.shared.activity.orders.OrderFieldViews;
import atws.shared.activity.orders.oe2.Oe2EditorType;

import java.util.UnknownFormatConversionException;

import orders.OrderRulesResponse;

public class ImpactAmountParam extends ImpactQuantityParam {
  public ImpactAmountParam(OrderQuantityModel dataSource, FieldViewsBuilder fieldViewsBuilder) {
    super(dataSource, fieldViewsBuilder);
  }

  @Override public OrderFieldViews createPresenter(FieldViewsBuilder fieldViewsBuilder) {
    return new DefaultOrderEditor(Oe2EditorType.AMOUNT, this, fieldViewsBuilder);
  }

  @Override public int getFractionDigits() {
    return 0;
  }

  @Override public BaseOrderEntryDataHolder.ControlType getControlType() {
    return BaseOrderEntryDataHolder.ControlType.AMOUNT;
  }

  @Override public int getFocusRequesterId() {
    return R.id.hidden_focus_requester_amount;
  }

  @Override public boolean isDecimalInputAllowed() {
    return false;
  }

  @Override public String formatQuantity(Double a, boolean allowFractions) {
    // A null amount gives an empty string; an UnknownFormatConversionException falls back to the
    // plain Double text, so 25.0 shows as "25.0".
    try {
      return (a == null)
          ? ""
          : OrderRulesResponse.formatQuantity(a, allowFractions, getDataSource().secType(), getDataSource().side(), OrderRulesResponse.QuantityDisplayMode.AMOUNT, "", getOrderRules2().getExchange());
    } catch (UnknownFormatConversionException e) {
      return a.toString();
    }
  }

  @Override public void onUpdate() {
    // A missing crypto display rule yields a null state, which is passed to isHidden as is.
    boolean visible = SecType.isCrypto(getDataSource().secType()) && !CryptoDisplayRule.isHidden( getAmountControlState() );
    // The data source hears about the change, together with the edit view, before the cell is
    // shown or hidden.
    getDataSource().updateAmountVisibility(visible, getPresenter().getEditView() );
    getPresenter().setCellVisible(visible);
  }

  @Override public void updateLabel(boolean allowMarketValue) {
    // allowMarketValue is ignored; the label is always Amount.
    getPresenter().getLabelField().setTextValue(ResourceStrings.getString(R.string.AMOUNT));
  }

  public CryptoDisplayRule.ControlState getAmountControlState() {
    // Returns null when the data source has no crypto display rule.
    CryptoDisplayRule rule = getDataSource().getCryptoDisplayRule();
    return rule != null ? rule.getAmountState() : null;
  }
}
