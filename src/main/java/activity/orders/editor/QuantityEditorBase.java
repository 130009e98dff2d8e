/*
 * Base for price editors whose values are OrderParamValueHolders that wrap a PriceValue. showValue
 * goes through updateValueDisplay, which stores the value and formats it with a currency symbol
 * only while the edit view lacks focus. applyIncrement rounds the current price and steps it by
 * the price rules. A value counts as valid when it passes isNotMaxValue, or when it is unset and
 * allowsEmpty is true. setOrderRules makes the edit field accept signed input for fractional price
 * rules.
 */
package activity.orders.editor;

import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import atws.app.R;
import atws.shared.activity.orders.OrderParamValueHolder;
import atws.shared.activity.orders.OrderFieldViews;
import atws.shared.activity.orders.FieldViewsBuilder;
import atws.shared.activity.orders.OrderPriceUtil;
import atws.shared.activity.orders.OrderEntryUtils;
import atws.shared.ui.component.PriceStepper;

import control.PriceRule;
import control.PriceValue;
import control.Record;

import orders.OrderRulesResponse;

import utils.Logger2;

import app.orderedit.OrderQuantityModel;

import app.resources2.ResourceStrings;

/**
 * Base editor for order fields holding a price value.
 */
public abstract class QuantityEditorBase extends OrderEditorBase {
    public QuantityEditorBase(OrderQuantityModel dataSource, FieldViewsBuilder builder) {
        super(dataSource, builder);
    }

    public static Double resolveValue(
            OrderParamValueHolder currentValue,
            Record record,
            char side,
            OrderRulesResponse rules) {

        // Example: a null holder, a zero price or a min or max sentinel all become the side's
        // limit price from the record; 101.25 stays 101.25.
        PriceValue value = currentValue != null ? (PriceValue) currentValue.getValue() : null;
        Double priceValue = value != null ? value.toDoubleObject() : null;
        boolean isUnset = Logger2.valueOrDefault(priceValue, 0.0) == 0 ||
                PriceRule.isMinSentinel(priceValue) ||
                PriceRule.isMaxSentinel(priceValue);
        priceValue = isUnset ?
                OrderEntryUtils.getLimitPriceForSide(record, side, rules) : priceValue;
        return priceValue;
    }

    public static PriceValue roundValue(
            OrderParamValueHolder currentHolder,
            OrderQuantityModel dataSource,
            OrderRulesResponse rules, boolean up) {
        // A null holder is treated as 0.0, and unlike resolveValue, 0.0 is not replaced by the
        // limit price.
        PriceValue currentValue = currentHolder != null ?
                ((PriceValue) currentHolder.getValue()) : null;
        Double priceValue = currentValue != null ?
                currentValue.getValue() : 0.0d;

        priceValue = PriceRule.isMaxSentinel(priceValue) || PriceRule.isMinSentinel(priceValue) ?
                OrderEntryUtils.getLimitPriceForSide(dataSource.getRecordOrSnapshot(), dataSource.side(), rules) : priceValue;

        // The step starts from the rounded price, so an off-grid value first snaps to the rules'
        // precision. The rules must not be null.
        double roundedPriceValue = OrderEntryUtils.getRoundedPriceValue(priceValue, rules);

        return up ?
                PriceStepper.stepUp(priceValue, rules.getPriceRules(), roundedPriceValue) :
                PriceStepper.stepDown(priceValue, rules.getPriceRules(), roundedPriceValue);
    }

    @Override
    public void applyIncrement(boolean up) {
        PriceValue exactValue = roundValue((OrderParamValueHolder) getCurrentValue(), getDataSource(), getOrderRules2(), up);
        updateValueDisplay(new OrderParamValueHolder(exactValue));
        // Announces the host's value and the new current value for accessibility after the display
        // is updated.
        getPresenter().getEditView().announceForAccessibility(ResourceStrings.getString(R.string.ACCESSIBILITY_VALUE_UPDATED, getPresenter().getHost().getValue(), getCurrentValue()));
    }

    @Override
    public String formatValue(Object val) {
        return formatDisplay((OrderParamValueHolder) val);
    }

    public final String formatForFocus(final OrderParamValueHolder value, boolean hasFocus) {
        PriceValue priceValue = (PriceValue) value.getValue();
        Double price = priceValue != null ? priceValue.toDoubleObject() : null;
        String exchange = getOrderRules2().getExchange();
        // The currency symbol is left out while focused, so the edit text holds a plain number.
        String curSym = !hasFocus ? OrderPriceUtil.getCurrencySymbol(exchange) : null;

        // A price that fails isNotMaxValue is shown as empty text.
        return OrderPriceUtil.isNotMaxValue(price) ?
                OrderPriceUtil.formatAmountWithPrefix(price, getOrderRules2().getPriceRules(), curSym) :
                "";
    }

    public String formatDisplay(final OrderParamValueHolder value) {
        PriceValue priceValue = (PriceValue) value.getValue();
        Double price = priceValue != null ? priceValue.toDoubleObject() : null;
        return OrderPriceUtil.isNotMaxValue(price) ?
                OrderPriceUtil.formatAmount(price, getOrderRules2().getPriceRules()) :
                "";
    }

    public abstract boolean allowsEmpty();

    public abstract boolean isPercentMode();

    public boolean isValidHolder(OrderParamValueHolder value) {
        PriceValue currentValue = value != null ? (PriceValue) value.getValue() : null;
        // A missing price becomes Double.MAX_VALUE before the checks.
        double doubleValue = currentValue != null ? currentValue.toDoubleObject().doubleValue() : Double.MAX_VALUE;
        // Read as (not set and allowsEmpty) or isNotMaxValue.
        return Logger2.isNotSet(doubleValue) && allowsEmpty() || OrderPriceUtil.isNotMaxValue(doubleValue);
    }

    public void updateValueDisplay(OrderParamValueHolder value) {
        super.showValue(value);
        ImpactQuantityRow presenter = getPresenter();
        if( presenter != null ) {
            // The format follows the edit view's focus at the moment of the update.
            String text = formatForFocus(value, presenter.getEditView().hasFocus());
            presenter.setDisplayText(text);
        }
    }

    @Override
    public void onUpdate() {
        boolean percentMode = isPercentMode();
        // The model learns the mode for this editor type before the labels change.
        getDataSource().applyMode(percentMode, getPresenter().getEditorType());
        getPresenter().updateModeLabels(percentMode);
    }

    @Override
    public boolean isValidValue(Object range) {
        return isValidHolder((OrderParamValueHolder) range);
    }

    @Override
    public void setOrderRules(OrderRulesResponse rules) {
        super.setOrderRules(rules);
        // Adds the signed-number flag to the input type; a null presenter is skipped, and the edit
        // view must be an EditText.
        if (rules.getPriceRules().isFractional()) {
            OrderFieldViews field = getPresenter();
            if (field != null) {
                TextView view = (EditText) field.getEditView();
                view.setInputType(view.getInputType() | InputType.TYPE_NUMBER_FLAG_SIGNED);
            }
        }
    }

    @Override
    public void showValue(Object val) {
        updateValueDisplay((OrderParamValueHolder) val);
    }
}
