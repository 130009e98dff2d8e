/*
 * Quantity editor built on PriceEditorBase. A null quantity and a zero quantity are shown as fixed
 * hint texts instead of numbers: formatValue and parseValue map between those texts and null or
 * 0.0, and setDisplayText shows them as an empty field carrying the hint. Values set through
 * setValue or applyValue go through setRoundedValue, which rounds down to a multiple of the tick
 * size that setOrderRules takes from the rules' size increment. applyNumericValue keeps the
 * previous value when the holder's maximum would be exceeded, and configureWheel builds the wheel
 * dialog from the same tick size and maximum.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import atws.shared.ui.component.SliderColorState;
import atws.shared.util.BaseUIUtil;

import java.util.ArrayList;

import app.resources2.ResourceStrings;
import orders.OrderFields;
import orders.OrderRule;
import orders.OrderRulesResponse;
import orders.OrderKey;
import resources.DimenIds;
import resources.StringIds;
import resources.ViewIds;
import app.tagging.FieldTags;
import text.StringUtils;
import app.dalvarel.OrderPriceDialog;
import app.dalvarel.PriceEditorBase;
import app.dalvarel.WheelDialogBase;
import app.dalvarel.DalvaRelDialog;

public class OrderQuantityParamItem extends PriceEditorBase {
    public static final String NULL_VALUE_TEXT = ResourceStrings.getString(StringIds.quantity_not_set);
    public static final String ZERO_VALUE_TEXT = ResourceStrings.getString(StringIds.quantity_zero);

    public OrderQuantityParamItem(OrderEntryDataHolder dataHolder_, Activity activity_,
                                  ArrayList items_,
                                  View view_,
                                  int priceView_,
                                  OrderFieldBase.ValueListener callbacks_) {
        // The host content view is null when the data holder has no order entry host.
        super(dataHolder_.getOrderEntryHost() == null ? null
                : dataHolder_.getOrderEntryHost().contentView(), dataHolder_, activity_, items_, view_, Integer.MAX_VALUE, priceView_, ViewIds.quantity_container, ViewIds.quantity_editor, ViewIds.quantity_label, ViewIds.quantity_arrow, callbacks_);
        TextView editText = getEditText();
        editText.setHintTextColor(BaseUIUtil.resolveColor(activity_, DimenIds.hint_text_color));
        // Quantities are formatted without forced decimal places.
        getFormatter().setMinimumFractionDigits(0);
    }

    /**
     * Maps null to the not-set text, 0 to the zero text and Double.MAX_VALUE to a single space;
     * any other value gives null, which tells formatValue to format the number normally.
     */
    public static String hintForValue(Double value) {
        String result;
        if (value == null) {
            result = NULL_VALUE_TEXT;
        } else if (value == 0) {
            result = ZERO_VALUE_TEXT;
        } else if (value == Double.MAX_VALUE) {
            result = " ";
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Allow null values
     *
     * @return true when value is valid
     */
    @Override
    public boolean isValid(Double value) {
        return value == null || super.isValid(value);
    }

    @Override
    public void setDisplayText(String text) {
        // Any of the three hint texts empties the field and shows the text as its hint instead.
        if (StringUtils.isEqual(text, NULL_VALUE_TEXT) || StringUtils.isEqual(text, ZERO_VALUE_TEXT) || StringUtils.isEqual(text, " ")) {
            // clear the field and show the text as hint
            TextView editText = getEditText();
            editText.setText(null);
            editText.setHint(text);
            updateValidity();
        } else {
            super.setDisplayText(text);
        }
    }

    /**
     * Always show separate hint.
     */
    @Override
    public boolean hasSeparateHint() {
        return true;
    }

    /** The quantity as the row shows it. */
    public String getQuantityText() {
        return getValueText();
    }

    @Override
    public boolean clearValue() {
        // Clears through setRoundedValue, so the value becomes null; the method always returns
        // false.
        setRoundedValue(null);
        return false;
    }

    @Override
    public String getValueText() {
        Double value = getCurrentValue();
        // Double.MAX_VALUE is shown like null, as the not-set text.
        return value != null && value != Double.MAX_VALUE ? super.getValueText() : formatValue((Double) null);
    }

    @Override
    public void updatePlaceholder(boolean isFocused) {
        Double value = (Double) getValue();
        // setEmptyText parses the text it receives, so a focused null field gets the zero text and
        // 0.0, an unfocused zero field gets the not-set text and null, and an unfocused null field
        // is left alone.
        if (value == null) {
            if (isFocused) {
                setEmptyText(ZERO_VALUE_TEXT);
            } else {
                // do not display hint
            }
        } else if (value == 0 && !isFocused) {
            setEmptyText(NULL_VALUE_TEXT);
        } else {
            super.updatePlaceholder(isFocused);
        }
    }

    public void setRoundedValue(Double value) {
        // For example, with a tick size of 100 a value of 250 gives (int) 2.5 = 2, so 200 is
        // stored; the cast truncates toward zero instead of rounding.
        if (SliderColorState.isValidNumber(value)) {
            Double ts = getTickSize();
            value = (int) (value / ts) * ts;
        }
        super.setValue(value);
    }

    @Override
    public void refreshState() {
        updateValidity();
    }

    @Override
    public int getResourceId() {
        return ViewIds.quantity_field;
    }

    @Override
    public Double getCurrentValue() {
        // Round trip through the text form, so hint texts map back to null or 0.0 and the result
        // matches what the field displays.
        return parseValue(formatValue((Double) getValue()));
    }

    @Override
    public void applyValue(Object value) {
        final OrderFields f = (OrderFields) value;
        final Object quantity = f.getAmount();
        // A Double is used directly; otherwise the amount is read as a string, where an empty
        // string or unparsable text gives null.
        if (quantity instanceof Double) {
            setRoundedValue((Double) (quantity));
        } else {
            try {
                final String val = (String) quantity;
                setRoundedValue(StringUtils.isNotEmpty(val) ? Double.valueOf(Double.parseDouble(val)) : null);
            } catch (NumberFormatException e) {
                setRoundedValue(null);
            }
        }
    }

    @Override
    public void setNumericInputType(EditText editText) {
        if (editText != null) {
            // TYPE_CLASS_NUMBER alone allows digits only, with no decimal point or sign.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    @Override
    public void updateValue(Object val) {
        applyNumericValue((Double) val);
    }

    @Override
    public void setEmptyText(String text) {
        Double prevValue = (Double) getValue();
        // With empty text the current hint is used instead, so a field showing only its hint keeps
        // that value.
        if (StringUtils.isEmpty(text)) {
            EditText editText = getEditText();
            CharSequence hintText = editText.getHint();
            if (hintText != null && !StringUtils.isEmpty(hintText.toString())) {
                text = hintText.toString();
            }
        }
        Double val = parseValue(text);
        // A parsed value that fails isValid is replaced by the previous value.
        val = isValid(val) ? val : prevValue;
        applyNumericValue(val);
    }

    /**
     * Updates displayed value taking into account the maximum limit. If limit is exceeded reset to previous value.
     */
    public void applyNumericValue(Double value) {
        Double maxValue = getDataHolder().getMaxValue();
        // For example, with a maximum of 1000 a value of 1500 is rejected and the current value
        // shown again; null, Double.MAX_VALUE and a missing maximum never count as exceeding.
        boolean exceed = maxValue != null && value != null && value != Double.MAX_VALUE && !(maxValue >= value);
        if (exceed) //if there is max allowed value, and we exceeded that limit, then show previous
        {
            value = (Double) getValue();
        }
        super.updateValue(value);
    }

    @Override
    public String formatValue(Object value) {
        return formatValue((Double) value);
    }

    @Override
    public String formatValue(Double value) {
        String result = hintForValue(value);
        return result == null ? super.formatValue(value) : result;
    }

    public String formatValue2(Double value) {
        String message = hintForValue(value);
        if (message == null && value != null) {
            // Non-hint values show only their whole part: 12.7 becomes "12".
            message = "" + value.intValue();
        }
        return message;
    }

    @Override
    public Double parseValue(String strValue) {
        Double result;
        String parsing = OrderFieldBase.normalizeText(strValue);
        // Emptiness is checked on the raw string, while the hint comparisons use the normalized
        // text against the trimmed hint texts.
        if (StringUtils.isEmpty(strValue) || StringUtils.isEqual(parsing, NULL_VALUE_TEXT.trim())) {
            result = null;
        } else if (StringUtils.isEqual(parsing, ZERO_VALUE_TEXT.trim())) {
            result = 0.0;
        } else {
            result = super.parseValue(parsing);
        }
        return result;
    }

    @Override
    public int getFieldTagId() {
        return FieldTags.QUANTITY.getId();
    }

    @Override
    public boolean isValidValue(Object value) {
        return isValid((Double) value);
    }

    @Override
    public boolean canAcceptValue(Object value) {
        return acceptsValue((Double) value);
    }

    @Override
    public WheelDialogBase createDialog(Activity context, Intent intent, DalvaRelDialog.ValueSetListener callback,
                                        ViewGroup hostView, View anchor) {
        return new OrderPriceDialog(context, intent, callback, hostView, this, anchor);
    }

    /**
     * Checks quantity v, it has to be either nulls or Double, in which case it has pass validation rules
     *
     * @return true if value is acceptable
     */
    public boolean acceptsValue(Double v) {
        return v == null || isValid(v);
    }

    @Override
    public void setValue(Object v) {
        setRoundedValue((Double) v);
    }

    @Override
    public String getTextInput() {
        EditText editor = getEditText();
        String input = editor.getText().toString();
        CharSequence hint = editor.getHint();
        // When the typed text is empty after normalizing, a non-empty hint is returned as the
        // input, so a hint-only field still yields its shown value.
        if (StringUtils.isEmpty(OrderFieldBase.normalizeText(input)) &&
                hint != null && !StringUtils.isEmpty(hint.toString())) {
            return hint.toString();
        } else {
            return super.getTextInput();
        }
    }

    @Override
    public OrderKey getRulesType() {
        return BaseOrderEntryDataHolder.STOP_OPTION;
    }

    @Override
    public String formatDisplay(Object o) {
        // The wheel dialog shows quantities in their whole-number form from formatValue2.
        return formatValue2((Double) o);
    }

    @Override
    public SliderColorState configureWheel(Double value) {
        Double ts = getTickSize();
        // The wheel step is at least 1; for example, a tick of 0.4 rounds to 0 and becomes 1. The
        // wheel value is a quantity rounded to the nearest tick: 250 / 100 rounds to 3, so 300.
        double tickSize = Math.max(Math.round(ts), 1L);
        // An invalid or missing value starts the wheel at 0.
        double step = (value != null && isValid(value)) ? Math.round(value / ts) * ts : 0L;
        return getWheel()
                .withValue(step)
                .withStep(tickSize)
                .withMinimum(tickSize)
                .withMaximum(Math.round(getDataHolder().getMaxValue() != null ? getDataHolder().getMaxValue() : Double.MAX_VALUE));
    }

    @Override
    public void onUpdate() {
        final OrderEntryDataHolder holder = getDataHolder();
        final OrderRule orderRule = holder != null ? holder.getOrderType() : null;
        // Locked for a discretionary order type, but only when not modifying an order and the
        // drop-down mode is basic.
        final boolean locked = orderRule != null &&
                orderRule.isDiscretionary() &&
                !holder.isModifyMode() && holder.getDropDownMode().basic();
        setLocked(locked);
    }

    @Override
    public void setOrderRules(OrderRulesResponse rules) {
        super.setOrderRules(rules);
        Integer increment = rules != null ? rules.getSizeIncrement() : null;
        // Falls back to a tick size of 100 when there are no rules or no size increment;
        // setRoundedValue and configureWheel both use this tick size.
        double sizeIncrement = increment != null ? increment : 100.0;
        setTickSize(sizeIncrement);
    }
}
