/*
 * Edits an order quantity. It parses and formats the typed number, keeps the step size
 * `minIncrement` in line with the order rules and with the amount or share mode of the
 * `OrderQuantityModel` data source, and drives a stepper for stepwise changes. `setOrderRules`
 * refreshes the currency code, the step and the keyboard type. `applyOrderState` loads a value and
 * may switch amount mode. `roundToIncrement` converts the current value when the mode flips. The
 * mutable `minIncrement` is read by the stepper sync, the step handlers and the minimum-size
 * check, so `updateIncrement` must run before them to reflect the current mode.
 */
package activity.orders.editor;

import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.util.Range;
import android.widget.EditText;

import atws.app.R;
import atws.shared.activity.orders.BaseOrderEntryDataHolder;
import atws.shared.activity.orders.CryptoDisplayRule;
import atws.shared.activity.orders.FieldViewsBuilder;
import atws.shared.activity.orders.OrderEntryUtils;
import atws.shared.activity.orders.OrderFieldViews;
import atws.shared.activity.orders.OrderParamValueHolder;
import atws.shared.activity.orders.OrderPriceUtil;
import atws.shared.activity.orders.oe2.Oe2EditorType;
import atws.shared.orders.OrderStatus;
import atws.shared.ui.component.SliderColorState;
import atws.shared.ui.component.TableLayoutRegistry;
import atws.shared.util.BaseUIUtil;

import account.Account;

import app.orderedit.OrderQuantityModel;

import control.OrderEntryBase;
import control.Side;

import text.StringUtils;

import app.resources2.ResourceStrings;

import app.contracts.SecType;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UnknownFormatConversionException;

import orders.OrderFields;
import orders.OrderKey;
import orders.OrderRule;
import orders.OrderRulesResponse;

import utils.Logger2;
import utils.NumberUtils;

/**
 * Represents Impact Quantity OrderParam
 */
public class ImpactQuantityParam extends OrderEditorBase {
    /**
     * Boxed zero, used as the fallback when the current value is missing or text fails to parse.
     */
    public static final Double ZERO = 0.0d;
    /**
     * Configured in the constructor and used in this class only by parseValue to read typed text.
     */
    public final DecimalFormat decimalFormat = NumberUtils.createDecimalFormat();
    /**
     * Taken from the rules' size display in setOrderRules and passed as the display currency to
     * formatAmount.
     */
    public String currencyCode;
    public String hintText;
    public String warningText;
    /**
     * Step in the current unit. It starts at 0.01 and updateIncrement replaces it with a whole
     * number: 500 (or the crypto cash increment) in amount mode, the size increment in share mode,
     * or 100 when that is null or zero.
     */
    public Double minIncrement = 0.01;

    /**
     * Holds the data source and is reconfigured by syncStepper before each use; getStepper hands
     * out a copy, so callers never change this instance.
     */
    public final SliderColorState stepper;

    public ImpactQuantityParam(OrderQuantityModel dataSource, FieldViewsBuilder fieldViewsBuilder) {
        super(dataSource, fieldViewsBuilder);
        decimalFormat.setRoundingMode(RoundingMode.FLOOR);
        decimalFormat.setMinimumIntegerDigits(1);
        decimalFormat.setMinimumFractionDigits(2);
        decimalFormat.setGroupingUsed(false);
        // Placeholder value and step; syncStepper overwrites both with the current value and
        // minIncrement.
        stepper = new QuantityStepper(ZERO, 0.01d, dataSource);
    }

    /**
     * Fed to the stepper through setQuantityValid. In amount mode it is always true. In share mode
     * it is true only when the rules give no minimum size or the minimum is below the step: a
     * minimum of 1 with step 100 gives true, a minimum of 200 with step 100 gives false.
     */
    private boolean isQuantityValid() {
        boolean isAmountMode = getDataSource().isAmountMode();
        if (isAmountMode) {
            // no minimum size check in amount mode
            return true;
        }
        Double minShares = getOrderRules2().getMinSize();
        double minIncrementDouble = minIncrement != null ? minIncrement : 0;
        return Logger2.isNullOrZero(minShares) || minShares < minIncrementDouble;
    }

    /**
     * Combines the rules, account, order rule and security type through OrderPriceUtil;
     * roundToIncrement and isDecimalInputAllowed depend on this answer.
     */
    private boolean isFractionalAllowed() {
        OrderQuantityModel qtyModel = getDataSource();
        return OrderPriceUtil.isFractionalAllowed(getOrderRules2(),
                qtyModel.getAccount(),
                qtyModel.getOrderRule(),
                qtyModel.getSecType());
    }

    @Override
    public OrderFieldViews createPresenter(FieldViewsBuilder builder) {
        return new QtyEditor(Oe2EditorType.QUANTITY, this, builder);
    }

    @Override
    public void unsupportedIncrement(boolean isIncrement) {
        Double currentQty = (Double) ((OrderParamValueHolder) getCurrentValue()).getValue();
        if (currentQty == null) {
            currentQty = ZERO;
        }

        Double incrementStep = minIncrement;

        // Must run first so the stepper sees the current mode, step, minimum and fraction digits
        // before building its steps.
        syncStepper();
        if (stepper.hasSteps()) {
            stepper.setValue(currentQty).setIncrement(incrementStep);
            stepper.buildSteps();
            incrementStep = stepper.getStep(currentQty, isIncrement);
        }

        Double newValue = OrderPriceUtil.nextValue(currentQty, incrementStep, isIncrement);

        // After moving by one step, the result is aligned to the step grid, rounding up when
        // increasing and down when decreasing.
        double result;
        if (isIncrement) {
            result = TableLayoutRegistry.roundUp(newValue, incrementStep, false, false);
        } else {
            result = TableLayoutRegistry.roundDown(newValue, incrementStep, false, true);
        }
        // Goes through setDisplayedValue so the text is reformatted for the current mode and
        // focus.
        setDisplayedValue(new OrderParamValueHolder(result));

        // Spoken announcement uses the same label as the field for the current mode, followed by
        // the new value.
        getPresenter().getEditView().announceForAccessibility(
                ResourceStrings.format(R.string.ACCESSIBILITY_VALUE_UPDATED, getQuantityLabel(getDataSource().isAmountMode()), result));
    }

    @Override
    public OrderKey getRulesType() {
        return BaseOrderEntryDataHolder.LIMIT_OPTION;
    }

    @Override
    public String formatValue(Object val) {
        return formatHolderValue((OrderParamValueHolder) val);
    }

    @Override
    public void applyOrderState(OrderFields orderState) {
        Object val = orderState.getLimitValue();
        // A non-Double limit value is parsed from its text, so unparseable input ends up as zero
        // through parseValue's fallback.
        setValue((val instanceof Double) ? new OrderParamValueHolder((Double) val) : parseValue(StringUtils.valueOf(val)));
        // The field is locked only when an order template exists, the settlement flag is set and
        // the basis reports pre-submitted; a null basis passes null to that check.
        setEditable(!hasOrderTemplate() || orderState.getSettlementFlag() == null || !OrderStatus.isPreSubmitted(orderState.getBasis() != null ? orderState.getBasis().toString() : null));

        // update dollar amount price mode
        Boolean val2 = orderState.isSticky();
        OrderQuantityModel qtyModel = getDataSource();
        CryptoDisplayRule cryptoDisplayRule = qtyModel.getCryptoDisplayRule();
        if (cryptoDisplayRule != null) {
            val2 = cryptoDisplayRule.isAmountMode();
        }
        if (val2 != null) {
            qtyModel.setAmountMode(val2);

            if (getCurrentValue() != null) {
                // Re-pushes the current value so it is presented under the new mode.
                pushValue((OrderParamValueHolder) getCurrentValue());
            }
        }
    }

    @Override
    public int getFocusRequesterId() {
        return R.id.hidden_focus_requester_qty;
    }

    /**
     * Converts the current value when the mode flips; true means moving to amount mode. Labels and
     * minIncrement are updated first, so the share branch rounds with the share-mode step. Amount
     * mode multiplies by the contract multiplier and rounds to the cash increment. Share mode
     * divides by it, flooring when fractions are not allowed, and rounds to minIncrement.
     */
    public void roundToIncrement(boolean isIncrement) {
        updateLabel(isIncrement);
        updateIncrement();
        getPresenter().updateModeLabels(isIncrement);

        OrderParamValueHolder holder = (OrderParamValueHolder) getCurrentValue();
        // A missing holder, a null value or the Double.MAX_VALUE sentinel is left as is.
        if (StringUtils.isNull(holder) || holder.getValue() == null || ((Double) holder.getValue()) == Double.MAX_VALUE) {
            return;
        }

        final Double currentValue = (Double) holder.getValue();
        Double contractMultiplier = getDataSource().getMultiplier();
        // An unset multiplier counts as 1, so the conversion keeps the number unchanged.
        if (Logger2.isUnset(contractMultiplier)) {
            contractMultiplier = 1.0d;
        }
        final Double quantityMultiplier = contractMultiplier;

        final Double incrementStep;
        final double newValue;
        if (!isIncrement) {
            final boolean isFractionalAllowed = isFractionalAllowed();
            final double shares = (currentValue / quantityMultiplier);
            incrementStep = minIncrement;

            if (isFractionalAllowed) {
                newValue = shares;
            } else {
                newValue = Math.floor(shares);
            }
        } else {
            final OrderRulesResponse orderRules = getOrderRules2();
            newValue = currentValue * quantityMultiplier;
            final Integer cashIncrement = (orderRules != null) ? orderRules.getCashIncrement() : null;
            incrementStep = (cashIncrement != null) ? (double) cashIncrement.intValue() : null;
        }

        final double roundedValue;
        // Rounds to the nearest multiple only when the value exceeds the step, and never below one
        // step; 600 with step 500 gives round(1.2) = 1, so 500. Values at or below the step are
        // kept.
        if (incrementStep != null && newValue > incrementStep) {
            roundedValue = Math.max(Math.round(newValue / incrementStep) * incrementStep, incrementStep);
        } else {
            roundedValue = newValue;
        }

        // Math.round drops any fraction, so the stored quantity is whole even when fractions are
        // allowed. For example, share value 1050 with step 100 gives round(10.5) = 11, so 1100.
        final double finalQuantity = Math.round(roundedValue);

        setValue(new OrderParamValueHolder(finalQuantity));
        // The keyboard type depends on the new value, so it is recomputed after setValue.
        updateInputType();
    }

    public SliderColorState getStepper() {
        syncStepper();
        return stepper.copy();
    }

    /**
     * Crypto is never editable here. Otherwise editing is allowed in amount mode, or when the cash
     * quantity mode check passes.
     */
    public boolean isQtyEditable() {
        OrderQuantityModel qtyModel = getDataSource();
        return !SecType.isCrypto(qtyModel.getSecType()) &&
                (qtyModel.isAmountMode() || isSnapshotRequired());
    }

    /**
     * Zero when the data source does not support fractions; otherwise the rules' size fraction
     * digits, with 0 as the fallback when unset.
     */
    public int getFractionDigits() {
        return !getDataSource().supportsFractions() ? 0 : Logger2.toInt(getOrderRules2().getSizeFractionDigits(), 0);
    }

    /**
     * With a currency, uses the QTY_CURRENCY text. When the presenter allows a mode change, it
     * highlights the first occurrence of the currency code. Without a currency it falls back to
     * the plain QTY_ string.
     */
    public final CharSequence buildCurrencyLabel() {
        String currency = getOrderRules2().getCurrency();
        if (StringUtils.isNotEmpty(currency)) {
            String qtyCurrencyLabel = ResourceStrings.format(R.string.QTY_CURRENCY, currency);
            CharSequence label = qtyCurrencyLabel;
            if (((QtyEditor) getPresenter()).isQtyModeChangeAvailable()) {
                int currencyPos = qtyCurrencyLabel.indexOf(currency);
                Spannable spannable = new SpannableString(label);
                spannable.setSpan(new ForegroundColorSpan(BaseUIUtil.getHighlightColor(getContext())),
                        currencyPos,
                        currencyPos + currency.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                label = spannable;
            }
            return label;
        }
        return ResourceStrings.getString(R.string.QTY_);
    }

    public BaseOrderEntryDataHolder.ControlType getControlType() {
        return BaseOrderEntryDataHolder.ControlType.QUANTITY;
    }

    /**
     * Returns an empty string for null. Crypto uses quantity display mode with the record's
     * symbol. Otherwise amount formatting is used only while the current value, not the quantity
     * argument, passes isWithinRules; if it fails, plain formatting is used. A format conversion
     * error falls back to Double.toString.
     */
    public String formatQuantity(Double quantity, boolean isFocused) {
        try {
            if (quantity == null) {
                return "";
            }

            OrderQuantityModel qtyModel = getDataSource();

            if (SecType.isCrypto(qtyModel.getSecType())) {
                OrderRulesResponse.QuantityDisplayMode mode = OrderRulesResponse.QuantityDisplayMode.QUANTITY;
                return OrderRulesResponse.formatQuantity(
                        quantity,
                        isFocused,
                        qtyModel.getSecType(),
                        qtyModel.side(),
                        mode,
                        qtyModel.record().symbol(),
                        "");
            }

            OrderRulesResponse orderRules = getOrderRules2();
            if (isWithinRules()) {
                String curr = currencyCode;

                return OrderRulesResponse.formatAmount(
                        quantity,
                        isFocused,
                        curr,
                        qtyModel.getSecType(),
                        orderRules.getCurrency(),
                        qtyModel.isAmountMode(),
                        qtyModel.side(),
                        true,
                        orderRules.getDisplayRule());
            } else {
                return OrderRulesResponse.formatPlain(quantity);
            }
        } catch (UnknownFormatConversionException e) {
            return quantity.toString();
        }
    }

    /**
     * The whole QUANTITY label is highlighted when the presenter allows a mode change; otherwise
     * it stays plain.
     */
    public final CharSequence getPlainQuantityLabel() {
        CharSequence label = ResourceStrings.getString(R.string.QUANTITY);
        if (((QtyEditor) getPresenter()).isQtyModeChangeAvailable()) {
            Spannable spannable = new SpannableString(label);
            spannable.setSpan(new ForegroundColorSpan(BaseUIUtil.getHighlightColor(getContext())),
                    0,
                    spannable.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            label = spannable;
        }
        return label;
    }

    @Override
    public OrderParamValueHolder parseValue(String text) {
        Double value = ZERO;

        try {
            String vs = utils.StringUtils.normalizeNumber(BaseUIUtil.normalizeNumberInput(StringUtils.notNull(text).trim()));
            value = decimalFormat.parse(vs).doubleValue();
        } catch (NumberFormatException | ParseException ignored) {
        }

        return new OrderParamValueHolder(value);
    }

    @Override
    public boolean isValidValue(Object value) {
        final OrderParamValueHolder holder = (OrderParamValueHolder) value;
        return isValidQuantity(holder);
    }

    public String formatHolderValue(OrderParamValueHolder holder) {
        // A null holder or null value is formatted as 0.0.
        double qty = holder != null ? Logger2.toDouble((Double) holder.getValue(), 0.0) : 0;
        return OrderRulesResponse.formatValue(
                qty,
                getDataSource().getSecType(),
                getDataSource().side(),
                getOrderRules2().getDisplayRule());
    }

    /**
     * Reads the security type from the record or snapshot, and passes null when neither exists.
     * The result is whether cash quantity mode is allowed, with the last flag false.
     */
    public boolean isSnapshotRequired() {
        OrderQuantityModel qtyModel = getDataSource();
        OrderEntryBase record = qtyModel.getRecordOrSnapshot();
        SecType secType = record != null ? SecType.fromCode(record.getSecurityTypeCode()) : null;
        return OrderEntryUtils.isCashQuantityModeAllowed(
                qtyModel.getOrderRule(),
                getOrderRules2(),
                qtyModel.getAccount(),
                secType,
                false);
    }

    /**
     * False with no current value. Otherwise it takes the base validity; when rules exist, all
     * three rule checks must also return false for the result to be true. Without rules, the base
     * result stands.
     */
    public final boolean isWithinRules() {
        OrderParamValueHolder currentValue = (OrderParamValueHolder) getCurrentValue();
        if (currentValue == null) {
            return false;
        }

        final Double value = (Double) currentValue.getValue();

        boolean result = super.isValidValue(currentValue);
        OrderRulesResponse orderRules = getOrderRules2();
        if (result && orderRules != null) {
            OrderQuantityModel qtyModel = getDataSource();
            OrderRule rule = qtyModel.getOrderRule();
            Account account = qtyModel.getAccount();

            result = !orderRules.hasValidRuleAndPrice(rule, value) &&
                    !orderRules.hasExcessPrecision(value) &&
                    !orderRules.isValidForAccount(account, value, qtyModel.getSecType());
        }

        return result;
    }

    public boolean isValidQuantity(OrderParamValueHolder v) {
        Double quantity = v != null ? ((Double) v.getValue()) : null;
        return OrderPriceUtil.isValidQuantity(quantity);
    }

    /**
     * Keeps a reference to the data source so the step table follows the mode at the moment steps
     * are built; the copy constructor shares that same reference.
     */
    public static class QuantityStepper extends SliderColorState {
        public final OrderQuantityModel orderContext;

        public QuantityStepper(QuantityStepper other) {
            super(other);
            this.orderContext = other.orderContext;
        }

        public QuantityStepper(Double val, double increment, OrderQuantityModel dataSource) {
            super(val, increment);
            this.orderContext = dataSource;
        }

        @Override
        public SliderColorState copy() {
            return new QuantityStepper(this);
        }

        @Override
        public List getIncrementSteps(double increment) {
            if (orderContext.isAmountMode() && !SecType.isCrypto(orderContext.getSecType())) {
                List incrementSteps = new ArrayList<>();
                incrementSteps.add(new Pair(new Range<>(1.0, 2.0), 9.0));
                incrementSteps.add(new Pair(new Range<>(10.0, 11.0), 10.0));
                incrementSteps.add(new Pair(new Range<>(20.0, 21.0), 30.0));
                incrementSteps.add(new Pair(new Range<>(50.0, 51.0), 50.0));
                incrementSteps.add(new Pair(new Range<>(100.0, 901.0), 100.0));
                return incrementSteps;
            } else {
                return super.getIncrementSteps(increment);
            }
        }
    }

    public String getHintText() {
        return hintText;
    }

    public void setHintText(String hintText) {
        this.hintText = hintText;
    }

    @Override
    public void setOrderRules(orders.OrderRulesResponse orderRules) {
        super.setOrderRules(orderRules);
        currencyCode = orderRules.getSizeDisplay();

        updateIncrement();
        updateInputType();
    }

    public String getWarningText() {
        return warningText;
    }

    @Override
    public void applyState() {
        // Relabels the field for the current mode after the base state is applied.
        super.applyState();
        updateLabel(getDataSource().isAmountMode());
    }

    public void setWarningText(String warningText) {
        this.warningText = warningText;
    }

    /**
     * Base display first, then the presenter's text is reformatted with the edit view's focus
     * state; with no presenter, only the base display runs.
     */
    public void setDisplayedValue(OrderParamValueHolder v) {
        super.showValue(v);

        ImpactQuantityRow resolvedView = getPresenter();
        if (resolvedView != null) {
            resolvedView.setDisplayText(formatQuantity((Double) v.getValue(), resolvedView.getEditView().hasFocus()));
        }
    }

    /**
     * Uses a digits-only keyboard only when the side and security type disallow decimals, decimal
     * input is not allowed, and the current value is not fractional. An existing fractional value
     * therefore keeps the decimal key. A missing record counts as an UNKNOWN security type.
     */
    public void updateInputType() {
        EditText editText = (EditText) getPrimaryView();
        OrderQuantityModel qtyModel = getDataSource();
        SecType secType = qtyModel.record() != null ? SecType.fromCode(qtyModel.record().getSecurityTypeCode()) : SecType.UNKNOWN;
        Double quantity = getCurrentValue() != null ? (Double) ((OrderParamValueHolder) getCurrentValue()).getValue() : null;
        boolean digitsOnly = !OrderPriceUtil.allowsDecimalInput(qtyModel.side(), secType)
                && !isDecimalInputAllowed()
                && !SliderColorState.isFractional(quantity);
        if (digitsOnly) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
    }

    /**
     * Funds pick the label by side: buy shows the currency label, sell the plain one. Other types
     * go through getQuantityLabel.
     */
    public void updateLabel(boolean isQtyChanged) {
        CharSequence label;
        if (SecType.isFund(getDataSource().getSecType())) {
            Side side = Side.fromCode(getDataSource().side());
            label = side.isBuy() ? buildCurrencyLabel() : getPlainQuantityLabel();
        } else {
            label = getQuantityLabel(isQtyChanged);
        }
        getPresenter().getLabelField().setTextValue(label);
    }

    public final CharSequence getQuantityLabel(boolean isQtyChanged) {
        SecType secType = getDataSource().getSecType();
        // Crypto, options and bag always show the plain, unhighlighted QUANTITY string, whatever
        // the flag.
        if (SecType.isCrypto(secType) || SecType.isOptions(secType) || SecType.isBag(secType)) {
            return ResourceStrings.getString(R.string.QUANTITY);
        } else {
            return isQtyChanged ? buildCurrencyLabel() : getPlainQuantityLabel();
        }
    }

    /**
     * Example: crypto in amount mode with no cash increment gives null, which falls back to 100.
     * Non-crypto amount mode always gives 500. Share mode uses the size increment. The chosen mode
     * and step are logged.
     */
    public final void updateIncrement() {
        OrderRulesResponse orderRules = getOrderRules2();
        boolean isAmountMode = getDataSource().isAmountMode();
        Integer amountModeLimit = 500;

        if (SecType.isCrypto(getDataSource().getSecType())) {
            amountModeLimit = orderRules.getCashIncrement();
        }

        Integer increment = isAmountMode ? amountModeLimit : orderRules.getSizeIncrement();
        if (Logger2.isNullOrZero(increment)) {
            increment = 100;
        }
        Logger2.log(String.format("ImpactOrderParamQty.setupIncrement: %s-> increment=%s",
                isAmountMode ? "Dollar QTY " : "Shares QTY",
                increment));

        minIncrement = increment.doubleValue();
    }

    public final void updateEnabledState() {
        // Enabled when not in amount mode or when cash quantity mode is allowed, and the current
        // value is within the rules.
        setEnabled((!getDataSource().isAmountMode() || isSnapshotRequired()) && isWithinRules());
    }

    public boolean isDecimalInputAllowed() {
        OrderQuantityModel qtyModel = getDataSource();
        // Needs fractional support; for non-crypto it also needs share mode, so amount mode never
        // allows decimals there.
        return isFractionalAllowed() && (SecType.isCrypto(qtyModel.getSecType()) || !qtyModel.isAmountMode());
    }

    @Override
    public void showValue(Object val) {
        // Routes every base display request through setDisplayedValue so the formatting rules
        // apply.
        setDisplayedValue((OrderParamValueHolder) val);
    }

    public final void syncStepper() {
        // The data step is minIncrement for crypto, 1000 in non-crypto amount mode, and
        // minIncrement in share mode.
        final double dataStep = SecType.isCrypto(getDataSource().getSecType())
                ? minIncrement
                : getDataSource().isAmountMode()
                ? 1_000d
                : minIncrement;

        // Expects a current holder to exist; its value, the step, validity, fraction digits and
        // the rules' minimum size are copied into the stepper.
        Double value = (Double) ((OrderParamValueHolder) getCurrentValue()).getValue();
        stepper.setValue(value)
                .setIncrement(minIncrement)
                .setDataStep(dataStep)
                .setQuantityValid(isQuantityValid())
                .setFractionDigits(getFractionDigits())
                .setMinimum(getOrderRules2().getMinSize());
    }

    @Override
    public void updateValidity() {
        // The enabled state depends on isWithinRules, so it is recomputed after each validity
        // update.
        super.updateValidity();
        updateEnabledState();
    }

    /**
     * Returns null without rules or a current value. Otherwise the size error text is built from
     * the raw quantity and its formatted form; with no presenter, formatting assumes no focus.
     */
    public String buildPreviewMessage() {
        OrderRulesResponse orderRules = getOrderRules2();
        OrderParamValueHolder currentValue = (OrderParamValueHolder) getCurrentValue();
        if (orderRules == null || currentValue == null) {
            return null;
        }

        OrderFieldViews field = getPresenter();
        boolean isFocused = (field != null) && field.getEditView().hasFocus();
        final Double rawQty = (Double) currentValue.getValue();
        return OrderEntryUtils.getSizeErrorMessage(
                rawQty,
                formatQuantity(rawQty, isFocused),
                getDataSource().getAccount(),
                getDataSource().getOrderRule(),
                orderRules,
                getDataSource().isAmountMode(),
                null,
                getDataSource().getSecType(),
                false);
    }
}
