package atws.shared.activity.orders;

import control.PriceRule;
import control.PriceValue;

import orders.OrderFields;
import orders.OrderKey;

import resources.ViewIds;

import utils.Logger2;

/**
 * Numeric field that is enabled, and may be left empty, only while the limit price offset is
 * active.
 */
public class LimitPriceOffsetParamItem extends BaseNumericParam {
    private final OrderEntryDataHolder orderHolder;

    public LimitPriceOffsetParamItem(OrderEntryView2 orderEntryView, OrderParamItem.ValueListener valueListener, OrderEntryDataHolder orderHolder) {
        super(orderHolder, orderEntryView, null, orderEntryView.findViewById(ViewIds.limit_price_offset_container), ViewIds.limit_price_offset_label, ViewIds.limit_price_offset_value, valueListener, ViewIds.limit_price_offset_minus, ViewIds.limit_price_offset_plus, ViewIds.limit_price_offset_edit, ViewIds.limit_price_offset_spinner);
        this.orderHolder = orderHolder;
    }

    @Override
    public void bindOrder(Object oder) {
        setValueFromObject(((OrderFields) oder).getOrderType());
    }

    @Override
    public PriceRule getPriceRules() {
        PriceRule rules = super.getPriceRules();

        // Fractional is set on the rule from copy or createDefault, not on the instance super
        // returned.
        rules = rules != null ? PriceRule.copy(rules) : PriceRule.createDefault();

        rules.setFractional(true);
        return rules;
    }

    @Override
    public Double getDefaultPrice() {
        Double buyPrice = getOrderHolder().getLimitPrice();
        Double sellPrice = getOrderHolder().getAuxPrice();

        // If either price is undefined, the default is 0.
        if (Logger2.isUndefined(buyPrice) || Logger2.isUndefined(sellPrice)) {
            return 0d;
        }
        // Otherwise the default comes from the two prices and the order side.
        return PriceValue.subtractReversed(getOrderHolder().side(), buyPrice, sellPrice);
    }

    @Override
    public OrderKey getEntryType() {
        return BaseOrderEntryDataHolder.SWEEP_OPTION;
    }

    @Override
    public int getFieldViewId() {
        return ViewIds.limit_price_offset_row;
    }

    @Override
    public boolean isEmptyAllowed() {
        return getOrderHolder().isLimitPriceOffsetActive();
    }

    /**
     * Always the opposite of isEmptyAllowed.
     */
    @Override
    public boolean isRuleAdjusted() {
        return !getOrderHolder().isLimitPriceOffsetActive();
    }

    @Override
    public void refreshEnabledState() {
        setFieldEnabled(orderHolder.isLimitPriceOffsetActive());
    }

    @Override
    public String toString() {
        return "limitPriceOffset[OrderParamItemPrice]";
    }
}
