/*
 * Drives the quantity field of the order entry form, which holds either a share count or a cash
 * amount depending on the data holder's cash-quantity flag. Order rules arriving through
 * onRulesReceived set the tick increment, label, hint, input type and wheel fraction digits.
 * Values enter through applyValue or setValue and pass into applyQuantity, which also refreshes
 * the estimate hint. Commits go through setAmountFromInput, which restores the original value when
 * the account or order type cannot take a cash quantity. A ComboEditorDialog built in createEditor
 * reports back through editorCallback, and onEditorDismissed drops it.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import atws.shared.orders.OrderStatus;
import atws.shared.ui.component.CashQuantityView;
import atws.shared.ui.component.SliderColorState;
import atws.shared.util.BaseUIUtil;
import account.Account;
import control.OrderEntryBase;
import app.resources2.ResourceStrings;
import app.contracts.SecType;
import app.navigation.NavigationHub;
import orders.OrderKey;
import orders.OrderFields;
import orders.OrderRule;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;
import resources.StringIds;
import resources.ViewIds;
import app.tagging.FieldTags;
import text.StringUtils;
import utils.Logger2;
import app.dalvarel.ComboEditorDialog;
import app.dalvarel.PriceEditorBase;
import app.dalvarel.WheelDialogBase;
import app.dalvarel.DalvaRelDialog;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.UnknownFormatConversionException;
import java.util.concurrent.atomic.AtomicBoolean;

public class OrderParamItemQty extends PriceEditorBase {
    /**
     * When true, the next editor dismissal blinks the row once through startPendingBlink and then
     * clears the flag.
     */
    public boolean pendingBlink;
    /**
     * Resolved once when the class loads; updateLabel uses it when no rules text or dollar-amount
     * case applies.
     */
    public static final String defaultLabel = ResourceStrings.getString(StringIds.quantity);
    /**
     * Mirrored into the live combo editor by setQuantityText and used as a new editor's starting
     * text; non-empty text can also raise the error display when the editor closes.
     */
    public String quantityText;
    /**
     * Size display text from the latest rules, passed to OrderRulesResponse.formatAmount; null
     * until rules arrive.
     */
    public String displayCurrency;
    /**
     * Non-null only between createEditor and onEditorDismissed, so setQuantityText forwards text
     * only while an editor is live.
     */
    public ComboEditorDialog editorDialog;
    public String hint;
    /**
     * Looked up only for cash-quantity security types; null otherwise, which makes
     * updateEstimateView do nothing.
     */
    public final TextView estimateView;
    /**
     * Stays null when no hint view id is given; every visibility change below tolerates that.
     */
    public final TextView infoView;
    public final View quantityRow;
    /**
     * Set once in the constructor from the contract record and never refreshed, unlike the data
     * holder's cash flag read by isCashMode.
     */
    public SecType quantityMode;
    /**
     * Written by each computeEstimate call: true only when a quote-derived limit was found;
     * refreshIfNoEstimate reads it.
     */
    public final AtomicBoolean hasEstimate = new AtomicBoolean(false);

    public OrderParamItemQty(OrderEntryDataHolder dataHolder, Activity activity, ArrayList items, View view, int itemId, int id, int rowId, int valueTag, int editorTag, int hintViewResourceId, OrderFieldBase.ValueListener valueListener) {
        // The host's content view is passed as the root, or null when the data holder has no host
        // yet.
        super(dataHolder.getOrderEntryHost() != null ? dataHolder.getOrderEntryHost().contentView() : null, dataHolder, activity, items, view, Integer.MAX_VALUE, itemId, id, rowId, valueTag, editorTag, valueListener);
        infoView = !StringUtils.isUnset(hintViewResourceId) ? (TextView) view.findViewById(hintViewResourceId) : null;
        quantityRow = view.findViewById(ViewIds.quantity_row);
        OrderEntryView2 contractDetailsProxy = getDataHolder() != null ? getDataHolder().getOrderEntryHost() : null;
        // Falls back to SecType.UNKNOWN when there is no host or record yet.
        quantityMode = contractDetailsProxy != null && contractDetailsProxy.getRecord() != null ? SecType.fromCode(contractDetailsProxy.getRecord().getSecType()) : SecType.UNKNOWN;

        // quantityMode must already be set here, because isDollarQuantity reads it; cash-type
        // contracts get the estimate view and hide the info view, other types keep the info view
        // visible.
        boolean isDollarQuantity = isDollarQuantity();
        estimateView = isDollarQuantity ? (TextView) view.findViewById(ViewIds.cash_estimate) : null;
        BaseUIUtil.setVisibleAll(!isDollarQuantity, infoView);
    }

    /**
     * Handed to the combo editor. Selecting or deselecting cash flips the data holder's flag only
     * when it differs from the current mode, then reloads the editor in the new mode; a quantity
     * change closes the editor and passes the value to the data holder.
     */
    public CashQuantityView.CashQuantityListener editorCallback = new CashQuantityView.CashQuantityListener() {
        @Override
        public void onSelect() {
            if (!isCashMode()) {
                getDataHolder().toggleCashQuantity();
                openEditor();
            }
        }

        @Override
        public void onDeselect() {
            if (isCashMode()) {
                getDataHolder().toggleCashQuantity();
                openEditor();
            }
        }

        @Override
        public void onQuantityChanged(double value) {
            // The dialog is dismissed before the data holder receives the new quantity.
            getEditorDialog(OrderParamItemQty.this).dismiss();
            getDataHolder().setQuantityFromEditor(value);
        }

        // Called right after the cash flag flips: rebuilds the wheel setup for the current value
        // and the switch flag, then reloads the live dialog with the stored quantity text so it
        // reflects the new mode.
        public final void openEditor() {
            Intent intent = new Intent();

            intent.putExtra("atws.activity.dalvarel.init_info", getInitInfo(OrderParamItemQty.this, (Double) getValue()));
            boolean isSwitchAllowed = isCashSharesSwitch(OrderParamItemQty.this);

            intent.putExtra("atws.activity.dalvarel.qty.cash.shares.switch", isSwitchAllowed);
            getEditorDialog(OrderParamItemQty.this).reload(intent, quantityTextOf(OrderParamItemQty.this), isSwitchAllowed, getQuantityMode(OrderParamItemQty.this).isStockType());
        }
    };

    /**
     * These static accessors let the anonymous listener reach the enclosing instance's fields and
     * private methods.
     */
    private static ComboEditorDialog getEditorDialog(OrderParamItemQty orderParamItemQty) {
        return orderParamItemQty.editorDialog;
    }

    private static String quantityTextOf(OrderParamItemQty orderParamItemQty) {
        return orderParamItemQty.quantityText;
    }

    private static SecType getQuantityMode(OrderParamItemQty orderParamItemQty) {
        return orderParamItemQty.quantityMode;
    }

    private static boolean isCashSharesSwitch(OrderParamItemQty orderParamItemQty) {
        return orderParamItemQty.isSwitchAllowed();
    }

    private static SliderColorState getInitInfo(OrderParamItemQty orderParamItemQty, Double orderQty) {
        return orderParamItemQty.configureWheel(orderQty);
    }

    /**
     * False when there is no data holder, so a detached field always behaves as share mode.
     */
    public boolean isCashMode() {
        OrderEntryDataHolder dataHolder = getDataHolder();
        return dataHolder != null && dataHolder.isCashQuantity();
    }

    /**
     * The cash/shares switch is offered when already in cash mode or cash mode is permitted, but
     * never for a cash-quantity security type. Example: share mode with cash permitted on a
     * non-cash type gives true.
     */
    private boolean isSwitchAllowed() {
        return (isCashMode() || canEditQuantity()) && !isDollarQuantity();
    }

    /**
     * True only when the rules' price scale parses above 6; a scale of 7 or more returns true, a
     * scale of 6 returns false.
     */
    public static boolean hasManyDecimals(OrderRulesResponse orderRulesResponse) {
        String string = null;
        if (orderRulesResponse != null) {
            string = String.valueOf(orderRulesResponse.getPriceScale());
        }
        return Logger2.parseInt(string, 0) > 6;
    }

    /**
     * Starts from the base validity check; only if that passes and rules exist must the quantity
     * also stay within the order-type, size, account and algo limits, and the chain stops at the
     * first limit exceeded.
     */
    private boolean passesOrderRules() {
        Double qty = (Double) getValue();
        boolean rv = super.isValid(qty);
        OrderRulesResponse rulesResponse = getOrderRules();
        if (rv && rulesResponse != null) {
            OrderEntryDataHolder dataHolder = getDataHolder();
            OrderRule orderRule = dataHolder != null ? dataHolder.getOrderType() : null;
            Account account = dataHolder != null ? dataHolder.getAccount() : null;
            String s = dataHolder != null ? dataHolder.getDestination() : null;
            rv = !rulesResponse.exceedsOrderTypeLimit(orderRule, qty)
                    && !rulesResponse.exceedsSizeLimit(qty)
                    && !rulesResponse.exceedsAccountLimit(account, qty, this.quantityMode)
                    && !rulesResponse.exceedsAlgoLimit(s, qty);
        }
        return rv;
    }

    /**
     * Share mode passes whenever a data holder exists; cash mode also needs an empty account or
     * one that supports cash quantity. No data holder gives false.
     */
    public final boolean isAccountAllowed() {
        OrderEntryDataHolder dataHolder = getDataHolder();
        Account account = dataHolder != null ? dataHolder.getAccount() : null;
        boolean rv = dataHolder != null && (!isCashMode() || Account.isEmpty(account) || account.supportsCashQuantity());
        return rv;
    }

    /**
     * Same shape as isAccountAllowed for the order type: cash mode needs a null or default rule,
     * or one that uses cash quantity.
     */
    public boolean isOrderAllowed(OrderRule orderRule) {
        return getDataHolder() != null && (!isCashMode() || OrderRule.isNullOrDefault(orderRule) || orderRule.usesCashQuantity());
    }

    /**
     * Returns whether cash-quantity mode is allowed, combining the order type, rules, account,
     * record security type and whether the section controller is an OSA group.
     */
    public boolean canEditQuantity() {
        OrderEntryDataHolder dataHolder = getDataHolder();
        OrderRule orderRule = dataHolder != null ? dataHolder.getOrderType() : null;
        Account account = dataHolder != null ? dataHolder.getAccount() : null;
        OrderEntryBase recordOrSnapshot = dataHolder != null ? dataHolder.getOrderEntryHost().getRecordOrSnapshot() : null;
        SecType secType = recordOrSnapshot != null ? SecType.fromCode(recordOrSnapshot.getSecType()) : null;
        OrderRulesResponse rulesResponse = getOrderRules();
        OneCancelsAnotherController sectionController = dataHolder != null ? dataHolder.getSectionController() : null;
        return OrderEntryUtils.isCashQuantityModeAllowed(orderRule, rulesResponse, account, secType, sectionController != null && sectionController.isOsaGroup());
    }

    /**
     * Cash mode steps by the size scale, share mode by the size increment; a null or zero value
     * falls back to 100. Example: share mode with increment 0 gives a tick size of 100. Without
     * rules the tick is left unchanged.
     */
    private void updateIncrement() {
        OrderRulesResponse orderRulesResponse = getOrderRules();
        if (orderRulesResponse == null) {
            return;
        }

        boolean isCash = getDataHolder() != null && getDataHolder().isCashQuantity();
        Integer region = isCash ? orderRulesResponse.getSizeScale() : orderRulesResponse.getSizeIncrement();
        if (Logger2.isNullOrZero(region)) {
            region = 100;
        }
        Logger2.log(String.format("OrderParamItemQty.setupIncrement: %s-> increment=%s", isCash ? "Dollar QTY " : "Shares QTY", region));
        setTickSize(region.doubleValue());
    }

    /**
     * Editable only with a data holder, when in share mode or cash editing is allowed, and when
     * the current value passes the order rules.
     */
    private void updateEnabledState() {
        boolean enabled = getDataHolder() != null && (!getDataHolder().isCashQuantity() || canEditQuantity()) && passesOrderRules();
        setEditable(enabled);
    }

    /**
     * Copies any cash-quantity info to the data holder first, then applies the quantity, parsing
     * its text form when it is not already a Double (a null quantity parses an empty string). When
     * modifying, the field is disabled only for an existing order whose status is pre-submitted.
     */
    @Override
    public void applyValue(Object val) {
        OrderFields data = (OrderFields) val;
        Object data_value = data.getQuantity();
        if (data.getCashQuantityInfo() != null) {
            getDataHolder().setAmount(data.getCashQuantityInfo());
        }
        Double dataVal = (data_value instanceof Double) ? (Double) data_value : parseValue(data_value != null ? data_value.toString() : "");
        applyQuantity(dataVal);
        boolean editable = !isModifying() || (data.getOrderId() == null || !OrderStatus.isPreSubmitted(data.getStatus() != null ? data.getStatus().toString() : null));
        setEnabled2(editable);
        refreshLabel();
    }

    @Override
    public Integer getMaxFractionDigits() {
        OrderRulesResponse r = getOrderRules();
        // Null without rules, which the wheel and usesIntegerStep treat as no decimals.
        return r != null ? r.getSizeDecimals() : null;
    }

    @Override
    public void setNumericInputType(EditText view) {

        OrderEntryDataHolder dataHolder = getDataHolder();
        OrderEntryView2 orderEntryFragment = dataHolder != null ? dataHolder.getOrderEntryHost() : null;
        SecType secType = orderEntryFragment != null && orderEntryFragment.getRecord() != null ? SecType.fromCode(orderEntryFragment.getRecord().getSecType()) : SecType.UNKNOWN;

        boolean do_rounding = OrderPriceUtil.allowsFractions(dataHolder != null ? dataHolder.side() : null, secType);
        if (do_rounding || isQuantityRounded() || SliderColorState.hasFraction((Double) getValue())) {
            view.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            view.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    @Override
    public OrderKey getOrderField() {
        return BaseOrderEntryDataHolder.LIMIT_OPTION;
    }

    @Override
    public int getValueViewId() {
        return ViewIds.order_quantity;
    }

    @Override
    public int getFieldTag() {
        return FieldTags.QUANTITY.getId();
    }

    public BaseOrderEntryDataHolder.ControlType getControlType() {
        return BaseOrderEntryDataHolder.ControlType.QUANTITY;
    }

    /**
     * The quantity row hides while the editor shows. On close with a price scale above 6,
     * validation is switched on and an error is shown when quantity text exists but the
     * cash/shares switch is not offered.
     */
    @Override
    public void onEditorVisibilityChanged(boolean visible) {
        super.onEditorVisibilityChanged(visible);
        if (quantityRow != null) {
            quantityRow.setVisibility(visible ? View.GONE : View.VISIBLE);
            if (!visible) {
                // editor closed, validate value
                OrderRulesResponse response = getOrderRules();
                if (hasManyDecimals(response)) {
                    setValidationEnabled(true);
                    if (!OrderPriceUtil.isNullOrEmpty(quantityText) && !isSwitchAllowed()) {
                        setErrorShown(true);
                    }
                }
            }
        }
    }

    /**
     * A rejected amount is never kept: the original value is committed back and the display, input
     * type and enabled state are redrawn.
     */
    public void setAmountFromInput(Double amount) {
        OrderEntryDataHolder dataHolder = getDataHolder();
        OrderRule orderRule = dataHolder != null ? dataHolder.getOrderType() : null;
        if (isAccountAllowed() && isOrderAllowed(orderRule)) {
            super.commitValue(amount);
        } else {
            super.commitValue((Double) getOriginalValue());
            recalcAndRefresh();
        }
    }

    /**
     * Routes every commit through setAmountFromInput so the account and order-type checks always
     * apply.
     */
    @Override
    public void commitValue(Object obj) {
        setAmountFromInput((Double) obj);
    }

    @Override
    public String formatValue(Object val) {
        return formatQuantity((Double) val);
    }

    @Override
    public String toDisplayText(Object val) {
        return formatDisplayQuantity((Double) val);
    }

    /**
     * Depends only on the security type fixed at construction, not on the cash toggle.
     */
    public boolean isDollarQuantity() {
        return SecType.isCashQuantityType(quantityMode);
    }

    @Override
    public void setValue(Object val) {
        applyQuantity((Double) val);
    }

    /**
     * The hint is refreshed after every value change because its estimate text depends on the new
     * quantity.
     */
    public void applyQuantity(Double val) {
        super.setValue(val);
        updateHintView();
    }

    public final void updateInputType() {
        EditText editText = getEditText();
        if (editText != null) {
            setNumericInputType(editText);
        }
    }

    /**
     * Order matters: the tick size is set before the label and hint, and the data holder's
     * dependent fields refresh after the input type. The response is read directly, so it must be
     * non-null.
     */
    @Override
    public void onRulesReceived(OrderRulesResponse response) {
        super.onRulesReceived(response);
        updateIncrement();
        displayCurrency = response.getSizeDisplay();
        updateLabel(response);
        updateHintView();
        updateInputType();
        getDataHolder().refreshDependentFields();
        getWheel().setMaxFractionDigits(response.getSizeDecimals());
        refreshLabel();
    }

    /**
     * Clearing editorDialog stops setQuantityText from forwarding to a closed dialog.
     */
    @Override
    public void onEditorDismissed() {
        editorDialog = null;
        startPendingBlink();
        getDataHolder().onQuantityEditorDismissed();
    }

    @Override
    public void onEditorShown() {
        super.onEditorShown();
        getDataHolder().onQuantityEditorShown();
    }

    public final void startPendingBlink() {
        if (pendingBlink) {
            showBlink(activity, getItemHolder().getRowView());
            pendingBlink = false;
        }
    }

    /**
     * Non-cash types use the rules' price display as hint and, when non-empty, as label;
     * cash-quantity types show the dollar amount label for a market buy; the estimate view is
     * refreshed last in every case.
     */
    public void updateLabel(OrderRulesResponse response) {
        String label = defaultLabel;
        if (!isDollarQuantity()) {
            this.hint = response != null ? response.getPriceDisplay() : null;
            if (StringUtils.isNotEmpty(hint)) {
                label = hint;
            }
        } else if (('B' == getDataHolder().side()) && (getDataHolder().getOrderTypeToken() == OrderTypeToken.MARKET)) {
            label = ResourceStrings.getString(StringIds.dollar_amount);
        }
        ((TextView) getLabel()).setText(label);
        updateEstimateView();
    }

    public String getQuantityText() {
        return quantityText;
    }

    /**
     * The live editor is updated before the stored text, then listeners are notified.
     */
    public void setQuantityText(String qText) {
        ComboEditorDialog comboEditorDialog = editorDialog;
        if (comboEditorDialog != null) {
            comboEditorDialog.applyValue(qText, quantityMode.isStockType());
        }
        quantityText = qText;
        notifyDataChanged();
    }

    /**
     * Converts the current value between cash and shares using the data holder's price as
     * multiplier. A given fromEstimateUpdate is applied as is with no conversion, and a null or
     * NaN current value is left untouched.
     */
    public void recalcQuantity(boolean dollarsQuantityMode, Double fromEstimateUpdate) {
        updateIncrement();
        if (fromEstimateUpdate != null) {
            applyQuantity(fromEstimateUpdate);
            updateInputType();
            return;
        }

        Double quantity = (Double) getValue();
        if (Logger2.isNullOrNaN(quantity)) {
            return;
        }

        OrderEntryDataHolder dataHolder = getDataHolder();
        Double multiplier = dataHolder != null ? dataHolder.getPrice() : null;
        // An unknown price uses 1, so the value converts unchanged apart from snapping and
        // rounding.
        multiplier = Logger2.isNullOrNaN(multiplier) ? 1D : multiplier;

        OrderRulesResponse rulesResponse = getOrderRules();
        double newQuantity = quantity;
        Double estimate = null;
        // Cash to shares divides by price, flooring unless fractional quantities apply, and snaps
        // to the tick size; shares to cash multiplies by price and snaps to the size scale.
        // Example: 1000 at price 30 floors to 33.
        if (!dollarsQuantityMode) {
            if (isRoundingRequired()) {
                newQuantity = quantity / multiplier;
            } else {
                newQuantity = Math.floor(quantity / multiplier);
            }
            estimate = getTickSize();
        } else {
            newQuantity = quantity * multiplier;
            Integer divider = rulesResponse != null ? rulesResponse.getSizeScale() : null;
            estimate = divider != null ? divider.doubleValue() : null;
        }

        // snap quantity to the increment
        if ((!isDollarQuantity() || dollarsQuantityMode) && estimate != null && newQuantity > estimate) {
            newQuantity = Math.max(Math.round(newQuantity / estimate) * estimate, estimate);
        }

        // apply rounding
        applyQuantity(isDollarQuantity() && !dollarsQuantityMode && rulesResponse != null
                        ? BigDecimal.valueOf(newQuantity).setScale(Logger2.parseInt(rulesResponse.getPriceScale(), 0), RoundingMode.HALF_DOWN).doubleValue()
                        : Math.round(newQuantity));

        //update UI
        updateInputType();
    }

    /**
     * Only cash-quantity types relabel here, since their label depends on side and order type.
     */
    public void refreshLabel() {
        OrderEntryDataHolder dh = getDataHolder();
        if (isDollarQuantity() && dh != null) {
            updateLabel(getOrderRules());
        }
    }

    /**
     * Returns null without rules or data holder. Because && binds tighter than ||, an OSA order
     * always counts as OSA, while an OSA section group counts only outside SaveOsaGroup
     * verification. The value is re-rendered afterwards.
     */
    public String getVerificationMessage(BaseOrderEntryDataHolder.VerificationType type) {
        String errorReason = null;
        OrderRulesResponse rulesResponse = getOrderRules();
        OrderEntryDataHolder dataHolder = getDataHolder();
        if (rulesResponse != null && dataHolder != null) {
            Double qty = (Double) getValue();
            boolean isOsa = (type != BaseOrderEntryDataHolder.VerificationType.SaveOsaGroup) && (dataHolder.getSectionController() != null && dataHolder.getSectionController().isOsaGroup()) || dataHolder.isOsaOrder();
            errorReason = OrderEntryUtils.getSizeErrorMessage(qty, formatQuantity(qty), dataHolder.getAccount(), dataHolder.getOrderType(), rulesResponse, isCashMode(), null, quantityMode, isOsa);
            recalcAndRefresh();
        }
        return errorReason;
    }

    @Override
    public void updateState() {
        super.updateState();
        updateEnabledState();
    }

    /**
     * Null gives an empty string. Editor-style formatting applies while the text box has focus or
     * for cash-quantity types; a format conversion error falls back to Double.toString.
     */
    public String formatQuantity(Double value) {

        if (value == null) {
            return "";
        }

        String formattedQuantity;
        try {
            View focusedView = getEditText();
            boolean isEditorFocused = focusedView != null && focusedView.hasFocus();

            boolean forEditor = isEditorFocused || isDollarQuantity();
            OrderRulesResponse rulesResponse = getOrderRules();
            formattedQuantity = OrderRulesResponse.formatAmount(value, forEditor, displayCurrency, quantityMode, rulesResponse != null ? rulesResponse.getExchange() : "", isCashMode(), getDataHolder().side(), false, rulesResponse != null ? rulesResponse.getDecimalFormat() : null);

        } catch (UnknownFormatConversionException unfe) {
            formattedQuantity = value.toString();
        }
        return formattedQuantity;
    }

    /**
     * Negative and zero quantities are both rejected by the base validation.
     */
    @Override
    public boolean allowsNegative() {
        return false;
    }

    @Override
    public boolean allowsZero() {
        return false;
    }

    /**
     * Cash mode never uses integer steps. Otherwise true when fraction digits are null or zero or
     * fewer than the tick size: 2 digits with tick 100 gives true, 4 digits with tick 1 gives
     * false.
     */
    @Override
    public boolean usesIntegerStep() {
        if (isCashMode()) {
            return false;
        }

        Integer maxFractionDigits = getMaxFractionDigits();
        double tickSize = getTickSize() != null ? getTickSize() : 0;
        return Logger2.isNullOrZero(maxFractionDigits) || maxFractionDigits < tickSize;
    }

    /**
     * Builds a fresh editor each time and stores it in editorDialog. Existing orders in cash mode
     * start with empty text instead of the stored quantity, and the control is disabled when the
     * price scale exceeds 6.
     */
    @Override
    public WheelDialogBase createEditor(Activity activity, Intent initIntent, DalvaRelDialog.ValueSetListener calc, ViewGroup root, View caller) {

        OrderEntryDataHolder dataHolder = getDataHolder();
        boolean isCashValue = isCashMode();
        boolean isSwitchAllowed = isSwitchAllowed();
        initIntent.putExtra("atws.activity.dalvarel.qty.cash.shares.switch", isSwitchAllowed);

        OrderRulesResponse rulesResponse = getOrderRules();

        final boolean isNew = dataHolder != null && dataHolder.isNewOrder();

        editorDialog = new ComboEditorDialog(activity, initIntent, calc, root, caller, editorCallback, rulesResponse != null ? rulesResponse.getExchange() : null, isSwitchAllowed, isCashValue, isNew);

        editorDialog.applyValue(!isNew && isCashValue
                ? ""
                : quantityText, quantityMode.isStockType());

        editorDialog.setControlEnabled(!hasManyDecimals(getOrderRules()));

        return editorDialog;
    }

    /**
     * Cash mode shows the rules' exchange field, share mode the contract currency; null without
     * data holder or rules.
     */
    public final String getDisplayValue() {
        OrderEntryDataHolder dataHolder = getDataHolder();
        OrderRulesResponse rulesResponse = getOrderRules();
        String dvl = null;
        if (dataHolder != null && rulesResponse != null) {
            boolean isCash = isCashMode();
            OrderEntryBase orderEntryBase = dataHolder.getOrderEntryHost().getRecordOrSnapshot();
            dvl = isCash ? rulesResponse.getExchange() : orderEntryBase != null ? orderEntryBase.getCurrency() : null;
        }
        return dvl;
    }

    /**
     * Zero unless fractional quantities apply; then the price scale, with 0 as default.
     */
    @Override
    public int getDecimalDigits() {
        if (!isQuantityRounded()) {
            return 0;
        }
        OrderRulesResponse r = getOrderRules();

        Integer scs = r != null ? r.getPriceScale() : null;
        return Logger2.parseInt(scs, 0);
    }

    @Override
    public String formatDisplayQuantity(Double value) {
        if (value == null) {
            return "";
        }
        OrderRulesResponse r = getOrderRules();
        DecimalFormat decimalFormat = r != null ? r.getDecimalFormat() : null;
        return BaseUIUtil.toStyledText(OrderRulesResponse.formatValue(value, quantityMode, getDataHolder().side(), decimalFormat)).toString();
    }

    /**
     * Fractional quantities are used only in share mode.
     */
    public boolean isQuantityRounded() {
        return isRoundingRequired() && !isCashMode();
    }

    public boolean isRoundingRequired() {
        OrderEntryDataHolder dataHolder = getDataHolder();
        OrderRule orderRule = dataHolder != null ? dataHolder.getOrderType() : null;
        Account account = dataHolder != null ? dataHolder.getAccount() : null;
        return OrderPriceUtil.isFractionalAllowed(getOrderRules(), account, orderRule, quantityMode);
    }

    @Override
    public void startEditing() {
        setEditing(true);
    }

    /**
     * Also records the cash quantity blink as shown in the hint tracker.
     */
    @Override
    public void showBlink(Activity activity, View view) {
        super.showBlink(activity, view);
        NavigationHub.getInstance().getHintTracker().markShown("CASH_QTY_BLINK");
    }

    /**
     * Shown only for non-cash types with equity account data, a quote-derived estimate, an info
     * view and an order type that supports estimates. Short-circuiting means computeEstimate, and
     * so hasEstimate, is updated only when the earlier checks pass.
     */
    public void updateHintView() {
        OrderEntryDataHolder dh = getDataHolder();
        if (dh == null || dh.isHintSuppressed()) {
            BaseUIUtil.setVisibleAll(false, infoView);
            return;
        }

        boolean isEstimateView = !isDollarQuantity() && SecType.isEquity(dh.getAccountData()) && !Logger2.isNullOrNaN(computeEstimate());
        if (isEstimateView && infoView != null && OrderTypeToken.supportsEstimate(dh.getOrderType())) {
            infoView.setVisibility(View.VISIBLE);
            infoView.setText(dh.getEstimateText(getOrderRules(), true, true));
        } else {
            BaseUIUtil.setVisibleAll(false, infoView);
        }
    }

    /**
     * The estimate view shows the display value and hides when it is null or empty.
     */
    public void updateEstimateView() {
        if (estimateView != null) {
            String displayValue = getDisplayValue();
            estimateView.setText(StringUtils.nullToEmpty(displayValue));
            BaseUIUtil.setVisibleAll(StringUtils.isNotEmpty(displayValue), estimateView);
        }
    }

    /**
     * Acts only when the last computeEstimate found no quote limit.
     */
    public void refreshIfNoEstimate() {
        if (!hasEstimate.get()) {
            updateEnabledState();
            updateHintView();
        }
    }

    /**
     * Derives a limit from the host's quote record and rules and records whether one exists in
     * hasEstimate.
     */
    public final Double computeEstimate() {
        OrderEntryDataHolder dh = getDataHolder();
        OrderEntryView2 contractDetailsProxy = dh != null ? dh.getOrderEntryHost() : null;
        Double limitFromQuote = OrderPriceRules.getLimitFromQuote(contractDetailsProxy != null ? contractDetailsProxy.getRecordOrSnapshot() : null, contractDetailsProxy != null ? contractDetailsProxy.getOrderRules() : null);
        hasEstimate.set(!Logger2.isNullOrNaN(limitFromQuote));
        return limitFromQuote;
    }

    /**
     * Invalid estimates are ignored. Otherwise the estimate is rounded for the current mode using
     * the data holder's price; if valid it is applied, marked modified and announced.
     */
    public void onEstimateChanged(Double fromEstimateUpdate) {
        OrderEntryDataHolder dh = getDataHolder();
        if (dh != null && isValid(fromEstimateUpdate)) {
            if (dh.isQuantityEditorFocused()) {
                // don't modify user quantity if qty editor has focus
                Logger2.log("OrderParamItemQty.onEstimateQuantityChanged: editor has focus, don't refresh estimate");
            } else {
                boolean dollarsQuantityMode = isCashMode();
                double preselectedQuantity = OrderEntryUtils.getRoundedQuantity(getOrderRules(), dh.getPrice(), !dollarsQuantityMode, fromEstimateUpdate);
                if (isValid(preselectedQuantity)) {
                    applyQuantity(preselectedQuantity);
                    setModified(true);
                    notifyValueChanged();
                }
            }
        }
    }

    public void onRefreshRequested() {
        refreshLabel();
    }

    /**
     * Redraws the current value, then the input type and enabled state that depend on it.
     */
    public void recalcAndRefresh() {
        renderValue((Double) getValue());
        updateInputType();
        updateEnabledState();
    }

    @Override
    public Double parseValue(String str) {
        if (StringUtils.contains(str, " ")) {
            return super.parseValue(str);
        } else {
            return super.parseValue(str);
        }
    }
}
