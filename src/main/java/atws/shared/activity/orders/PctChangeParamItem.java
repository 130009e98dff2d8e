/*
 * Numeric order-entry field for the percentage-change allocation value, shown in the pct_change
 * views. Its rules are pinned to a default OrderRulesResponse set once in the constructor. It
 * caches a fractional, enabled price rule on first use and enables itself only for allocation
 * orders that use the PctChange method.
 */
package atws.shared.activity.orders;

import account.AllocationMethods;

import control.PriceRule;

import orders.OrderFields;
import orders.OrderPresets;
import orders.OrderRulesResponse;

import resources.ViewIds;

public class PctChangeParamItem extends BaseNumericParam {
    private final OrderEntryDataHolder orderHolder;
    private final OrderRulesResponse orderRules = OrderRulesResponse.createDefault();
    private PriceRule formatter;

    public PctChangeParamItem(OrderEntryView2 orderPanel, OrderFieldBase.ValueListener listener, OrderEntryDataHolder orderHolder) {
        super(orderHolder, orderPanel, null, orderPanel.findViewById(ViewIds.pct_change_container), ViewIds.pct_change_label, ViewIds.pct_change_value, listener, ViewIds.pct_change_minus, ViewIds.pct_change_plus, ViewIds.pct_change_edit, ViewIds.pct_change_spinner);
        this.orderHolder = orderHolder;
        // Calls super.setRules directly, because this class's own setRules override ignores every
        // later rule update.
        super.setRules(orderRules);
    }

    @Override
    public PriceRule getPriceRules() {
        // Built once and then reused; later calls return the same cached rule.
        if (formatter == null) {
            PriceRule rules = super.getPriceRules();

            rules = rules != null ? PriceRule.copy(rules) : PriceRule.createDefault();

            formatter = rules;
            formatter.setFractional(true);
            formatter.setEnabled(true);

        }
        return formatter;
    }

    @Override
    public void setRules(OrderRulesResponse rules) {
        // do nothing
    }

    @Override
    public void applyValue(Object oder) {
        setValueFromObject(((OrderFields) oder).getPriceOverride());
    }

    @Override
    public void refreshEnabledState() {
        OrderPresets orderPreset = orderHolder.getRulesDetails();
        // All four conditions are needed: presets present, percentage change allowed by them, an
        // allocation, and PctChange as its method.
        setEnabled2(orderPreset != null && orderPreset.isPctChangeAllowed() && orderHolder.hasAllocation() && orderHolder.getAllocationMethod() == AllocationMethods.PctChange);
    }

    @Override
    public String toString() {
        return "OrderParamItemPctChange[double]";
    }
}
