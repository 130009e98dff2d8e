/*
 * Numeric order-entry field for the limit price offset, bound to the limit_price_offset views of
 * the entry screen. Its price rules are always fractional. Its default value is the gap between
 * the holder's limit and stop prices. Whether it is enabled, may be empty, or is rule-adjusted all
 * follow the holder's isLimitPriceOffsetActive flag.
 */
package atws.shared.activity.orders;

import control.PriceRule;
import control.PriceValue;

import orders.OrderFields;
import orders.OrderKey;

import resources.ViewIds;

import utils.Logger2;

public class LimitPriceOffsetParamItem extends BaseNumericParam {
    private final OrderEntryDataHolder orderHolder;

    public LimitPriceOffsetParamItem(OrderEntryView2 orderEntryView, OrderFieldBase.ValueListener valueListener, OrderEntryDataHolder orderHolder) {
        super(orderHolder, orderEntryView, null, orderEntryView.findViewById(ViewIds.limit_price_offset_container), ViewIds.limit_price_offset_label, ViewIds.limit_price_offset_value, valueListener, ViewIds.limit_price_offset_minus, ViewIds.limit_price_offset_plus, ViewIds.limit_price_offset_edit, ViewIds.limit_price_offset_spinner);
        this.orderHolder = orderHolder;
    }

    @Override
    public void applyValue(Object oder) {
        setValueFromObject(((OrderFields) oder).getOrderType());
    }

    @Override
    public PriceRule getPriceRules() {
        PriceRule rules = super.getPriceRules();

        // setFractional is applied to what PriceRule.copy returns, or to a fresh default rule when
        // the base class has none, so a null base never reaches the caller.
        rules = rules != null ? PriceRule.copy(rules) : PriceRule.createDefault();

        rules.setFractional(true);
        return rules;
    }

    @Override
    public Double getDefaultPrice() {
        Double buyPrice = getDataHolder().limitPrice();
        Double sellPrice = getDataHolder().stopPrice();

        // If either price is missing, the default is 0 rather than a partial result; e.g. a limit
        // of 101.5 with no stop price gives 0.
        if (Logger2.isUndefined(buyPrice) || Logger2.isUndefined(sellPrice)) {
            return 0d;
        }
        // PriceValue.subtractReversed combines the two prices using the order side, and its result
        // is the default offset.
        return PriceValue.subtractReversed(getDataHolder().side(), buyPrice, sellPrice);
    }

    @Override
    public OrderKey getRulesType() {
        return BaseOrderEntryDataHolder.SWEEP_OPTION;
    }

    @Override
    public int getFocusViewId() {
        return ViewIds.limit_price_offset_row;
    }

    @Override
    public boolean isEmptyAllowed() {
        return getDataHolder().isLimitPriceOffsetActive();
    }

    /**
     * Always the opposite of isEmptyAllowed: an active offset may be empty and is not
     * rule-adjusted, while an inactive one may not be empty and is rule-adjusted.
     */
    @Override
    public boolean isRuleAdjusted() {
        return !getDataHolder().isLimitPriceOffsetActive();
    }

    @Override
    public void refreshEnabledState() {
        // The field is enabled only while the holder reports the limit price offset as active.
        setEnabled2(orderHolder.isLimitPriceOffsetActive());
    }

    @Override
    public String toString() {
        return "limitPriceOffset[OrderParamItemPrice]";
    }
}
