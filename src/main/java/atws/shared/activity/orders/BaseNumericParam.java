/*
 * Backs a numeric order-entry row whose value is a price-like Double, driven by the
 * OrderRulesResponse held in rules. An unset value is represented by PriceRule.SENTINEL_MAX: empty
 * or unparsable text parses to it, display formats it as blank, and the up/down and dialog paths
 * replace it with the side's default limit price. Rules arrive through setOrderRules or setRules,
 * which also install the editor's numeric key listener. Until rules arrive, typed text is rejected
 * and the price dialog is not shown. Subclasses tune behavior through boolean hooks such as
 * isEmptyAllowed, isReadOnly, isRuleAdjusted and isSnapshotMode.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import app.dalvarel.LimitEditorDialog;

import atws.shared.ui.component.PriceAdjuster;
import atws.shared.util.BaseUIUtil;

import control.PriceRule;
import control.PriceValue;

import java.util.ArrayList;

import orders.OrderRulesResponse;

import text.StringUtils;

import utils.Logger2;

public abstract class BaseNumericParam extends BaseOrderEntryHolder {

    public final OrderEntryView2 entryFragment;
    /**
     * Null until setRules runs; while null, getPriceRules returns null, which blocks typed input
     * and the price dialog.
     */
    public OrderRulesResponse rules;

    public BaseNumericParam(OrderEntryDataHolder orderEntryDataHolder, OrderEntryView2 fragment, ArrayList<OrderFieldBase> items, View parent, int titleViewId, int dataViewPart,
                            OrderFieldBase.ValueListener listener, int itemCaptionId, int contentDescriptionId, int viewId, int widgetVisibilityViewId, int widgetCaptionViewId, int widgetCaptionResId) {
        this(orderEntryDataHolder, fragment, items, parent, titleViewId, dataViewPart, listener, itemCaptionId, contentDescriptionId, viewId, widgetVisibilityViewId);
        // The caption is set after delegating; a missing caption view, or one that is not a
        // TextView, is skipped.
        final View widgetCaptionView = parent.findViewById(widgetCaptionViewId);
        if (widgetCaptionView instanceof TextView) {
            ((TextView) widgetCaptionView).setText(widgetCaptionResId);
        }
    }

    public BaseNumericParam(OrderEntryDataHolder orderEntryDataHolder, OrderEntryView2 fragment, ArrayList<OrderFieldBase> items, View parent, int titleViewId, int dataViewPart,
                            OrderFieldBase.ValueListener listener, int itemCaptionId, int contentDescriptionId, int viewId, int widgetVisibilityViewId) {
        // The activity is taken from the fragment at construction, so it is null if the fragment
        // is not yet attached.
        super(orderEntryDataHolder, fragment.getActivity(), items, parent, titleViewId, dataViewPart, itemCaptionId, contentDescriptionId, viewId, widgetVisibilityViewId, listener);
        entryFragment = fragment;
    }

    public Double parsePrice(String value) {
        return OrderPriceUtil.parsePrice(value, rules);
    }

    public PriceRule getPriceRules() {
        return (rules != null) ? rules.getPriceRules() : null;
    }

    public void setValueFromObject(Object valueObj) {
        final Double value;
        // Doubles pass through unchanged; any other object goes through parseInput as its string
        // form, with null treated as an empty string.
        if (valueObj instanceof Double) {
            value = (Double) valueObj;
        } else {
            String dataUnformatted = valueObj != null ? valueObj.toString() : "";
            value = parseInput(dataUnformatted);
        }

        setValue(value);
    }

    public boolean supportsPriceRules() {
        return true;
    }

    /** Whether the field's value may be a quantity (a price cap field's never is). */
    public boolean supportsQuantity() {
        return true;
    }

    @Override
    public String formatValue(Object value) {
        return formatPrice((Double) value);
    }

    @Override
    public boolean resetValue() {
        // Resets to 0.0, not to the SENTINEL_MAX that marks an empty value.
        setValue(0.0);
        return true;
    }

    // up/down fields
    @Override
    public void adjustValue(boolean isUp) {
        Double v = getCurrentPrice();
        // A missing price starts from 0.0, while either sentinel is replaced by the side's default
        // limit price, so the first step starts from a real price.
        if (v == null) {
            v = 0.0;
        } else if (PriceRule.isMaxSentinel(v) || PriceRule.isMinSentinel(v)) {
            v = getDefaultPrice();
        }

        // The step is computed from the price being adjusted and the order rules, then applied up
        // or down by PriceAdjuster.
        Double step = getPriceStep(v);
        applyValue((isUp ? PriceAdjuster.increment(v, getPriceRules(), step) : PriceAdjuster.decrement(v, getPriceRules(), step)).toDoubleObject());
    }

    @Override
    public void applyTypedText(String value) {
        // update from text editor
        PriceRule rules = getPriceRules();
        // The previous value is kept so a rejected entry can restore the editor.
        Double prevVal = (Double) getValue();

        if (rules != null) {
            // Bidi marks are stripped before parsing, as getCurrentPrice also does for the editor
            // text.
            value = BaseUIUtil.stripBidiMarks(value);
            PriceValue newValue = PriceAdjuster.parse(value, isRuleAdjusted(), isEmptyAllowed(), isReadOnly(), rules);
            // A null result means the text was rejected; the editor then shows the previous value
            // formatted when isInvalidValue(prevVal) is true, otherwise it is cleared.
            if (newValue != null) {
                applyValue(newValue.toDoubleObject());
            } else {
                setEditorText(isInvalidValue(prevVal) ? formatPrice(prevVal) : "");
            }
        } else {
            // Without price rules nothing is applied; the editor is reset the same way and an
            // error is logged.
            setEditorText(isInvalidValue(prevVal) ? formatPrice(prevVal) : "");
            Logger2.err("Price rules are not defined. Cannot apply value.");
        }
    }

    @Override
    public String formatDisplay(Object value) {
        // Goes through formatDisplayPrice so SENTINEL_MAX shows as blank.
        return formatDisplayPrice((Double) value);
    }
    @Override
    public boolean isValidValue(Object value) {
        return isInvalidValue((Double) value);
    }

    /** Whether the price may stand: the same check as isValidValue, for a price. */
    public boolean isValidPrice(Double value) {
        return isInvalidValue(value);
    }

    /** The order's rules reach the row (BaseOrderEntryDataHolder.applyRulesResponse) as its price rules. */
    @Override
    public void setOrderRules(OrderRulesResponse orderRules) {
        // The superclass receives the rules first, then setRules stores them here and refreshes
        // the key listener.
        super.setOrderRules(orderRules);
        setRules(orderRules);
    }

    @Override
    public void setRules(OrderRulesResponse r) {
        rules = r;
        // The key listener is installed only when an editor already exists; rules set before the
        // editor is created install none here.
        if (getEditor() != null && supportsPriceRules()) {
            BaseUIUtil.setNumericKeyListener(getEditor(), getPriceRules());
        }
    }

    @Override
    public void showPriceDialog(Activity activity, final View v) {
        Double currentValue = Logger2.valueOrDefault(getCurrentPrice(), 0d);

        boolean orderPez = true;
        // Zero or either sentinel means no entered price: the dialog opens at the default limit
        // price and orderPez is passed as false.
        if (currentValue == 0 || PriceRule.isMinSentinel(currentValue) || PriceRule.isMaxSentinel(currentValue)) {
            currentValue = getDefaultPrice();
            orderPez = false;
        }

        PriceRule rule = getPriceRules();
        // No dialog without price rules; the start value is converted with toPriceValueOrNull and
        // the step with toPriceValue.
        if (rule != null) {
            showDialog(createPriceDialog(activity, v,
                    rule, rule.toPriceValueOrNull(currentValue), rule.toPriceValue(getPriceStep(currentValue)), orderPez));
        }
    }

    public Dialog createPriceDialog(Activity activity, final View v, PriceRule rule, PriceValue t, PriceValue pstep, boolean orderPez) {
        LimitEditorDialog editor;
        // The record or snapshot is passed only in snapshot mode, which isSnapshotMode here never
        // enables; the row passes itself to the dialog.
        editor = new LimitEditorDialog(activity, rule, t, pstep,
                getCustomRules(), this,
                isSnapshotMode() ? entryFragment.getRecordOrSnapshot() : null,
                entryFragment.contentView(), v,
                isReadOnly(), getPriceEditorOptions(), orderPez);
        return editor;
    }

    public boolean isSnapshotMode() {
        return false;
    }

    public String formatDisplayPrice(Double value) {
        // Blank for SENTINEL_MAX so an unset value shows empty; every other value uses the
        // inherited formatting.
        if (PriceRule.isMaxSentinel(value)) {
            return "";
        } else {
            return super.formatDisplay(value);
        }
    }

    public Double getDefaultPrice() {
        // The limit price for the fragment's side, taken from its record or snapshot and the order
        // rules.
        return OrderEntryUtils.getLimitPriceForSide(entryFragment.getRecordOrSnapshot(), entryFragment.side(), getOrderRules2());
    }

    @Override
    public Double parseInput(String value) {
        value = OrderFieldBase.normalizeText(value);
        // Blank text and a NumberFormatException both yield SENTINEL_MAX, so "" and "abc" map to
        // the same unset value.
        if (StringUtils.isEmpty(value)) {
            return PriceRule.SENTINEL_MAX;
        }
        try {
            return parsePrice(value);
        } catch (NumberFormatException e) {
            return PriceRule.SENTINEL_MAX;
        }
    }

    public double getPriceStep(Double price) {
        return OrderEntryUtils.getRoundedPriceValue(price, getOrderRules2());
    }

    public String formatPrice(Double aux) {
        // isEmptyAllowed is passed through to formatOptionalAmount.
        return OrderPriceUtil.formatOptionalAmount(aux, getPriceRules(), isEmptyAllowed());
    }

    @Override
    public Double getCurrentPrice() {
        // Only when empty is allowed does a blank editor, after stripping bidi marks and
        // normalizing, read as SENTINEL_MAX; otherwise the inherited current price is returned.
        if (StringUtils.isEmpty(OrderFieldBase.normalizeText(BaseUIUtil.stripBidiMarks(getEditorText()))) && isEmptyAllowed()) {
            return PriceRule.SENTINEL_MAX;
        }
        return (Double) super.getCurrentPrice();
    }

    public boolean isEmptyAllowed() {
        return false;
    }

    public boolean isReadOnly() {
        return false;
    }

    public boolean isRuleAdjusted() {
        return true;
    }

    public boolean isInvalidValue(Double value) {
        // True when Logger2.isSet(value) holds and isRuleAdjusted is false, or when
        // isNotMaxValue(value) holds; with isRuleAdjusted true by default, only the isNotMaxValue
        // test decides.
        return (Logger2.isSet(value) && !isRuleAdjusted()) || OrderPriceUtil.isNotMaxValue(value);
    }

    public PriceValue getCustomRules() {
        // Null here means the price dialog receives no custom rules.
        return null;
    }

}
