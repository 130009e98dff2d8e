/*
 * Order-entry field for the order's percentage value, shown in the price views and edited by
 * typing, step buttons or a LimitEditorDialog. Values are Doubles: null means empty, and
 * Double.MAX_VALUE marks text that failed to parse. Formatting, parsing and stepping use the
 * PriceRule given through setFormatter, falling back to plain Double text while none is set.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;

import atws.shared.ui.component.PriceSteps;
import atws.shared.util.BaseUIUtil;

import control.PriceRule;
import control.PriceValue;

import orders.OrderFields;
import orders.OrderKey;

import resources.ViewIds;

import text.StringUtils;

import app.dalvarel.LimitEditorDialog;

public class PriceParamItem extends BaseOrderEntryHolder {
    private PriceRule formatter;
    /**
     * Step size for the plus and minus buttons and the editor; it stays 1.0 until setStepValue
     * changes it.
     */
    private Double stepValue = 1.0;

    public PriceParamItem(OrderEntryView2 orderEntryView,  OrderFieldBase.ValueListener listener, OrderEntryDataHolder holder) {
        super(holder, orderEntryView.getActivity(), null, orderEntryView.findViewById(ViewIds.price_container), ViewIds.price_label, ViewIds.price_value, ViewIds.price_minus, ViewIds.price_plus, ViewIds.price_edit, ViewIds.price_spinner, listener);
    }

    @Override
    public void applyValue(Object obj) {
        Object value = ((OrderFields) obj).getPercentage();
        if (value instanceof Double) {
            setValue((Double) value);
        } else {
            setValue(parseValue(StringUtils.valueOf(value)));
        }
    }

    @Override
    public OrderKey getRulesType() {
        return BaseOrderEntryDataHolder.PERCENTAGE;
    }

    @Override
    public String toDisplayString(Object value) {
        return formatValue((Double) value);
    }

    public String formatValue(Double value) {
        String text = "";
        // Without a formatter the raw Double text is shown, e.g. 2.5 gives "2.5", and null gives
        // an empty string.
        if (formatter == null) {
            if (value != null) {
                text = value.toString();
            }
        } else if (formatter.toPriceValueOrNull(value) != null) {
            text = OrderEntryUtils.formatAmount(value, formatter);
        }
        return BaseUIUtil.formatForDisplay(text).toString();
    }

    @Override
    public void adjustValue(boolean up) {
        Double value = (Double) getCurrentValue();
        // An empty field is stepped as if it held 0.
        value = value == null ? 0.0 : value;
        applyValue((up ? PriceSteps.stepUp(value, formatter, stepValue) : PriceSteps.stepDown(value, formatter, stepValue)).toDoubleObject());
    }

    @Override
    public int getFocusViewId() {
        return ViewIds.price_row;
    }

    @Override
    public void applyTypedText(String text) {
        Double value = parseValue(text);
        applyValue(value);
    }

    @Override
    public void refreshEnabledState() {
        OrderEntryDataHolder entryHolder = getDataHolder();
        setEnabled2(entryHolder.isPercentageEnabled() && !entryHolder.isReadOnlyOrder());
    }

    @Override
    public boolean isValidValue(Object value) {
        return isEmptyOrValid((Double)value);
    }

    @Override
    public Double parseValue(String text) {
        Double value;
        // Blank text means an empty field, returned as null.
        if (StringUtils.isEmpty(text)) {
            value = null;
        } else {
            text = text.trim();
            try {
            // With a formatter, text that it parses to null becomes 0 rather than empty.
            value = formatter == null ? Double.parseDouble(text) : formatter.parse(text) != null ? formatter.parse(text).toDoubleObject() : 0D;
            } catch (NumberFormatException e) {
                // Unparseable text such as "abc" becomes Double.MAX_VALUE instead of an exception;
                // isEmptyOrValid checks for it through OrderEntryUtils.isNotMaxValue.
                value = Double.MAX_VALUE;
            }
        }
        return value;
    }

    @Override
    public void openEditor(Activity activity, View anchor) {
        // Only one editor dialog is open at a time.
        if (getDialog() != null) {
            return;
        }
        Double oldValue = (Double) getCurrentValue();
        // A missing or invalid current value opens the editor at 0.
        if ( !isEmptyOrValid(oldValue) || oldValue == null) {
            oldValue = 0d;
        }
        // The formatter is dereferenced here, so setFormatter must have been called before the
        // editor opens.
        PriceValue input = formatter.toPriceValueOrNull(oldValue);
        PriceValue step = formatter.toPriceValueOrNull(stepValue);
        LimitEditorDialog editor = new LimitEditorDialog(activity, formatter, input, step, null, this, null, getDataHolder().getOrderView().contentView(), anchor, false, getDataHolder(), true);
        showDialog(editor);
    }

    public void setStepValue(Double stepValue) {
        this.stepValue = stepValue;
    }

    public boolean isEmptyOrValid(Double value) {
        return value == null || OrderEntryUtils.isNotMaxValue(value);
    }

    /**
     * Replaces the rule used by formatValue, parseValue, adjustValue and openEditor; null restores
     * plain Double display and parsing.
     */
    public void setFormatter(PriceRule formatter) {
        this.formatter = formatter;
    }
}
