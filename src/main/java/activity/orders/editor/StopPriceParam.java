/*
 * Edits the stop price. It loads the preset price from order state and converts numbers through
 * the rules' PriceRule. Empty or unparseable text becomes the PriceRule.SENTINEL_MAX value instead
 * of failing. Whether empty is allowed and whether percent mode applies both come from the data
 * source.
 */
package activity.orders.editor;

import atws.app.R;
import atws.shared.activity.orders.BaseOrderEntryDataHolder;
import atws.shared.activity.orders.FieldViewsBuilder;
import atws.shared.activity.orders.OrderFieldBase;
import atws.shared.activity.orders.OrderFieldViews;
import atws.shared.activity.orders.OrderParamValueHolder;
import atws.shared.activity.orders.oe2.Oe2EditorType;

import control.PriceRule;

import text.StringUtils;

import orders.OrderFields;
import orders.OrderKey;

import app.orderedit.OrderQuantityModel;

public class StopPriceParam extends QuantityEditorBase {
    public StopPriceParam(OrderQuantityModel model, FieldViewsBuilder builder) {
        super(model, builder);
    }

    /**
     * A Double goes straight through toPriceValue; anything else is parsed as text, with null read
     * as an empty string, so it ends up as the sentinel.
     */
    private void setFromValue(Object value) {
        setValue((value instanceof Double) ?
                new OrderParamValueHolder(getOrderRules2().getPriceRules().toPriceValue((Double) value)) :
                parseValue(value != null ? value.toString() : ""));
    }

    @Override
    public OrderFieldViews createPresenter(FieldViewsBuilder fieldViewsBuilder) {
        return new FocusOnFieldEditor(Oe2EditorType.STOP_PRICE, this, fieldViewsBuilder);
    }

    @Override
    public OrderKey getRulesType() {
        return BaseOrderEntryDataHolder.TRAIL_OPTION;
    }

    @Override
    public void applyOrderState(OrderFields orderState) {
        setFromValue(orderState.getPresetPrice());
    }

    @Override
    public int getFocusRequesterId() {
        return R.id.hidden_focus_requester_stp_price;
    }

    @Override
    public boolean allowsEmpty() {
        return getDataSource().allowsEmptyStopPrice();
    }

    @Override
    public boolean isPercentMode() {
        return getDataSource().isStopPercentMode();
    }

    @Override
    public OrderParamValueHolder parseValue(String text) {
        text = OrderFieldBase.normalizeText(text);

        final PriceRule rule = getOrderRules2().getPriceRules();
        if (StringUtils.isEmpty(text)) {
            return new OrderParamValueHolder(rule.toPriceValue(PriceRule.SENTINEL_MAX));
        } else {
            try {
                return new OrderParamValueHolder(rule.toPriceValue(parsePrice(StringUtils.notNull(text), getOrderRules2())));
            } catch (NumberFormatException nfe) {
                return new OrderParamValueHolder(rule.toPriceValue(PriceRule.SENTINEL_MAX));
            }
        }
    }
}
