/*
 * Edits the trailing amount as a numeric order field bound to the trailing-amount row's views. It
 * shows the order's trail amount and disables editing while the order is locked. It locks itself
 * for trailing order types unless the screen is preview-only. Prices are stepped with a
 * non-fractional copy of the inherited price rules. A separate divider row is shown and hidden
 * together with the field.
 */
package atws.shared.activity.orders;

import android.view.View;

import control.PriceRule;

import orders.OrderFields;
import orders.OrderKey;
import orders.OrderRulesResponse;

import resources.ViewIds;

import text.StringUtils;

/**
 * Abstract cell which provides displaying and editing of trailing amount.
 */
public abstract class AbstractTrailingAmountEntry extends BaseNumericParam {

    /**
     * A cached non-fractional copy of the superclass rules. It is replaced only when the decimals
     * or denominator differ from the current rules.
     */
    public PriceRule priceRule;
    public final View trailingRow;
    public final OrderEntryDataHolder dataHolder;

    public AbstractTrailingAmountEntry(OrderEntryView2 fragment, OrderFieldBase.ValueListener valueListener, OrderEntryDataHolder dataHolder) {
        super(dataHolder,
                fragment,
                null,
                fragment.findViewById(ViewIds.trailingAmountRow),
                ViewIds.trailingAmountLabel,
                ViewIds.trailingAmountValue,
                valueListener,
                ViewIds.trailingAmountMinus,
                ViewIds.trailingAmountPlus,
                ViewIds.trailingAmountFastMinus,
                ViewIds.trailingAmountFastPlus);
        // The divider is looked up apart from the row passed to super, and setVisible toggles it.
        trailingRow = fragment.findViewById(ViewIds.trailingAmountDivider);
        this.dataHolder = dataHolder;
    }

    @Override
    public void applyValue(Object value) {
        OrderFields orderFields = (OrderFields) value;
        setValueFromObject(orderFields.getTrailAmount());
        // Editing is off while the data holder reports the order as locked.
        setEnabled2(!dataHolder.isOrderLocked());
    }

    @Override
    public PriceRule getPriceRules() {
        PriceRule rules = super.getPriceRules();
        // When super gives null, the last cached copy is still returned, which is null if none was
        // ever made.
        if (rules != null) {
            // keep a non-fractional copy, refreshed only when decimals or denominator change
            if (this.priceRule == null ||
                    !StringUtils.equal(this.priceRule.getDecimals(), rules.getDecimals()) ||
                    !StringUtils.equal(this.priceRule.getDenominator(), rules.getDenominator())) {

                this.priceRule = PriceRule.copy(rules);
                this.priceRule.setFractional(false);
            }
        }

        return this.priceRule;
    }

    @Override
    public OrderKey getRulesType() {
        // The trailing amount takes its rules from the stop-limit option key.
        return BaseOrderEntryDataHolder.STOP_LIMIT_OPTION;
    }

    @Override
    public void setVisible(boolean initial) {
        super.setVisible(initial);
        trailingRow.setVisibility(initial ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getTitleId() {
        return ViewIds.trailingAmountTitle;
    }

    @Override
    public void onUpdate() {
        boolean isTrailingType = dataHolder.isTrailingType();
        // Locked when the order is of trailing type and the screen is not preview-only.
        setLocked(isTrailingType && !dataHolder.isPreviewOnly());
    }

    @Override
    public String toString() {
        return "TrailingAmount[OrderParamItemPrice]";
    }

    @Override
    public void setRules(OrderRulesResponse orderRules) {
        super.setRules(orderRules);
        if (orderRules != null) {
            // Widens the edit text when prices have many decimals. For example, 6 decimals gives 5
            // ems and 2 decimals gives 4 ems.
            getEditText().setEms(orderRules.getPriceRules().getDecimals() > 4 ? 5 : 4);
        }
    }
}
