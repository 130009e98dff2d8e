/*
 * Holds the order entry screen's state and is itself the list of its field rows, so most
 * operations loop over the rows. Subclasses supply the host, the order type, TIF, account and
 * styling. This base stores the current order, the rules response and the side, and derives
 * read-only, blocked and new-order states from them. It tracks a stage that starts at 1, goes to 2
 * when all rows are marked for editing and to 3 on submit. UI work is posted through the scroll
 * view's handler, and validation and summary text are built from the rows and the chosen order
 * type.
 */
package atws.shared.activity.orders;

import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import account.Account;

import atws.shared.orders.OrderStatus;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.component.TwsSlider;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.CompletionCallback;

import control.AllowedFeatures;
import control.PriceRule;
import control.Record;
import control.Side;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.resources2.ResourceStrings;

import messages.InvalidDataException;

import app.contracts.SecType;

import orders.ExchangeCapability;
import orders.OrderFields;
import orders.OrderPresets;
import orders.OrderRule;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderTypeToken;
import orders.OrderKey;
import orders.TimeInForce;

import resources.StringIds;
import resources.ViewIds;

import org.json.JSONObject;

import text.StringUtils;

import utils.Logger2;

@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class BaseOrderEntryDataHolder extends ArrayList<OrderFieldBase> implements CompletionCallback {

    // Ids 0 to 25 are each used once, so a new option needs an unused id. ALGO, ALGO_MARKET,
    // NOTIONAL and QUANTITY share one label, so only their ids tell them apart.
    public static final OrderKey EMPTY_OPTION = new OrderKey(0, (""));
    public static final OrderKey MARKET_OPTION = new OrderKey(1, ResourceStrings.getString(StringIds.market));
    public static final OrderKey LIMIT_OPTION = new OrderKey(2, ResourceStrings.getString(StringIds.limit));
    public static final OrderKey STOP_OPTION = new OrderKey(3, ResourceStrings.getString(StringIds.stop));
    public static final OrderKey STOP_LIMIT_OPTION = new OrderKey(4, ResourceStrings.getString(StringIds.stop_limit));
    public static final OrderKey TRAIL_OPTION = new OrderKey(5, ResourceStrings.getString(StringIds.trail));
    public static final OrderKey TRAIL_LIMIT_OPTION = new OrderKey(18, ResourceStrings.getString(StringIds.trail_limit));
    public static final OrderKey PEG_OPTION = new OrderKey(19, ResourceStrings.getString(StringIds.peg));
    public static final OrderKey MOC_OPTION = new OrderKey(6, ResourceStrings.getString(StringIds.moc));
    public static final OrderKey LOC_OPTION = new OrderKey(7, ResourceStrings.getString(StringIds.loc));
    public static final OrderKey ALGO_OPTION = new OrderKey(8, ResourceStrings.getString(StringIds.exchange));
    public static final OrderKey ALGO_MARKET_OPTION = new OrderKey(21, ResourceStrings.getString(StringIds.exchange));
    public static final OrderKey IBALGO_OPTION = new OrderKey(20, ResourceStrings.getString(StringIds.ibalgo));
    public static final OrderKey OCA_OPTION = new OrderKey(9, ResourceStrings.getString(StringIds.oca));
    public static final OrderKey ONE_CANCELS_ALL_OPTION = new OrderKey(10, ResourceStrings.getString(StringIds.one_cancels_all));
    public static final OrderKey AUX_OPTION = new OrderKey(11, ResourceStrings.getString(StringIds.aux_price));
    public static final OrderKey HIDDEN_OPTION = new OrderKey(12, ResourceStrings.getString(StringIds.hidden));
    public static final OrderKey SWEEP_OPTION = new OrderKey(13, ResourceStrings.getString(StringIds.sweep));
    public static final OrderKey NOTIONAL_OPTION = new OrderKey(14, ResourceStrings.getString(StringIds.exchange));
    public static final OrderKey QUANTITY_OPTION = new OrderKey(15, ResourceStrings.getString(StringIds.exchange));
    public static final OrderKey RESERVED_OPTION = new OrderKey(16, ResourceStrings.getString(StringIds.reserved));
    public static final OrderKey NONE_ITEM = new OrderKey(17, "");
    public static final OrderKey ORDER_TYPE_KEY = new OrderKey(22, ResourceStrings.getString(StringIds.order_type));
    public static final OrderKey ORDER_TIME = new OrderKey(23, ResourceStrings.getString(atws.app.R.string.MANUAL_ORDER_TIME));
    public static final OrderKey PERCENTAGE = new OrderKey(24, ResourceStrings.getString(atws.app.R.string.CHANGE_PERCENTAGE));
    public static final OrderKey PRESET_SIZE_KEY = new OrderKey(25, ResourceStrings.getString(StringIds.SIZE));
    public static final String MULTIPLE_HEADER = ResourceStrings.getString(StringIds.multiple_changes_header);
    public static final String ERROR_PREFIX = ResourceStrings.getString(StringIds.error_prefix);

    /**
     * Delay in ms used when posting the rows visibility check.
     */
    public static long pendingCheckDelay = 0L;

    public enum OrderTypeDropDownMode {
        BasicMode,
        IbAlgoModeLimit,
        IbAlgoModeMarket;

        public boolean ibAlgo() {
            return this == IbAlgoModeLimit || this == IbAlgoModeMarket;
        }

        public boolean basic() {
            return this == BasicMode;
        }

        public boolean isAlgoMarket() {
            return this == IbAlgoModeMarket;
        }
    }

    public enum VerificationType { Regular, SaveOsaGroup }

    public enum ControlType { AMOUNT, QUANTITY, ESTIMATED, NOT_MODIFIED }

    public final NestedScrollView m_view;
    // Stage 1 at start; markAllEditing moves it to 2 and markSubmitted to 3, and setStage can set
    // any value.
    public int m_stage = 1;
    // Atomic, so isBusy and setBusy read and write the flag without extra locking.
    public final AtomicBoolean m_busy = new AtomicBoolean(false);
    public final View m_rowOneCancelsAll;
    public final OneCancelsAnotherController m_oneCancelsAllController;
    public final OrderConditionsController m_orderConditionsController;
    public final View m_rowConditions;
    public boolean m_responseReceived;
    public boolean m_visible;
    // Side code; applySliderStyle treats only 'B' as buy, so the default char before any setSide
    // or rules response is styled as sell.
    public char m_side;
    public boolean m_submitted;
    public PriceRule m_ruleSet;
    public OrderRulesResponse m_rulesResponse;
    public OrderFields m_currentOrder;
    public ControlType m_controlType;
    public boolean m_conditionsAvailable;

    public OrderTypeDropDownMode m_dropDownMode = OrderTypeDropDownMode.BasicMode;

    public SecType m_accountData;

    public BaseOrderEntryDataHolder(OrderEntryCallbacks view) {
        m_view = (NestedScrollView) view.findViewById(ViewIds.order_entry_scroll);
        // Fills m_accountData from the host's record at construction; later calls through
        // getAccountData only replace it while it is still unknown.
        refreshAccountData(view.getRecordOrSnapshot());
        m_rowOneCancelsAll = view.findViewById(ViewIds.row_one_cancels_all);
        // The controller exists only when the feature is allowed and the layout has the row;
        // otherwise it stays null, which attachFragment checks and getSectionController callers
        // must expect.
        m_oneCancelsAllController = AllowedFeatures.isOneCancelsAllEnabled() && m_rowOneCancelsAll != null
                ? new OneCancelsAnotherController(m_rowOneCancelsAll, view, this)
                : null;

        m_rowConditions = view.findViewById(ViewIds.row_conditions);
        // Same rule for conditions: null unless the feature is allowed and the row view is
        // present.
        m_orderConditionsController = AllowedFeatures.orderConditions.isAllowed(true) && m_rowConditions != null
                ? new OrderConditionsController(m_rowConditions, view, this, OrderConditionsController.DisplayMode.ORDER_ENTRY)
                : null;
    }

    // Accepts a token as it is, takes the token of an OrderRule, and looks up any other value by
    // its string form through findByCode.
    public static OrderTypeToken toOrderTypeToken(Object currentValue) {
        OrderTypeToken orderType;
        if (currentValue instanceof OrderTypeToken) {
            orderType = (OrderTypeToken) currentValue;
        } else if (currentValue instanceof OrderRule) {
            orderType = ((OrderRule) currentValue).getToken();
        } else {
            orderType = OrderTypeToken.findByCode(StringUtils.toString(currentValue));
        }
        return orderType;
    }

    public static List withTifEntries(List tif) {
        // Empty input is returned as given, without the extra TIF entries.
        if (Logger2.isEmpty(tif)) {
            return tif;
        }

        // Works on a copy, so the caller's list is not changed here; for example, 3 entries plus a
        // DAY_AND_GTC of length 2 give 5, the added ones with ids 0 and 1.
        List coll = new ArrayList(tif);
        for (int idx = 0; idx < TimeInForce.DAY_AND_GTC.length; idx++) {
            TimeInForce mode = TimeInForce.DAY_AND_GTC[idx];
            coll.add(new ExchangeCapability(mode.getCode(), idx));
        }
        return coll;
    }

    public void markAllEditing() {
        for (OrderFieldBase f : this) {
            f.setValid(true);
        }
        m_stage = 2;
    }

    public void onDataChanged(Object value, boolean sideChanged) {
    }

    public abstract JSONObject buildRequestJson(OrderRulesType requestType, boolean external);

    public char side() {
        return m_side;
    }

    public void setSide(char side) {
        m_side = side;
    }

    public abstract OrderEntryView2 getOrderEntryHost();

    public abstract boolean isEditable();

    public boolean isReadOnlyMode() {
        // Read-only when any one of these holds: view-only mode, a feature-ready or crypto
        // security, an account type id on the host record, or advanced mode in the rules response.
        return AllowedFeatures.isViewOnlyMode() || isFeatureReadyOrCrypto() || hasSpecialAccountType() || OrderRulesResponse.hasAdvancedEnabled(getRulesResponse());
    }

    /**
     * @return true if the current order is locked
     */
    public boolean isCurrentOrderReadOnly() {
        return getCurrentOrder() != null && getCurrentOrder().isLocked();
    }

    public boolean isOrderLocked() {
        return isCurrentOrderReadOnly();
    }

    /** The user's order entry is the simplified one, which shows no conditions. */
    public boolean isSimpleMode() {
        // With no storage instance this gives false, so the full order entry is assumed.
        UserPersistentStorage storage = UserPersistentStorage.instance();
        return storage != null && storage.isSimplifiedOrderEntry();
    }

    /** The order's conditions are checked against what its order type allows. */
    public boolean validatesConditions() {
        return true;
    }

    /** The conditions row has conditions to offer (shown, or hidden only by the simple mode). */
    public void setConditionsAvailable(boolean available) {
        m_conditionsAvailable = available;
    }

    public boolean isRulesSupported() {
        // False until a rules response has been applied, since m_rulesResponse starts null.
        final OrderRulesResponse response = getRulesResponse();
        return response != null && response.isSupported();
    }

    public abstract void refreshView();

    public abstract Account getAccount();

    public boolean validateDefault() {
        return validate(false, false, false);
    }

    public abstract boolean validate(boolean process, boolean isTemplate, boolean checkOnly);

    public void setOrder(OrderFields order) {
        // A local order: not from the server and with no rules type.
        boolean field = false;
        applyOrderWithFlags(order, field, null);
    }

    public void setOrderSilently(OrderFields fields) {
        // Goes straight to applyOrder, so an override of applyOrderWithFlags is bypassed, unlike
        // setOrder.
        applyOrder(fields, this, false, null);
    }

    public void applyOrder(OrderFields currentOrder, List allRows, boolean fromServer, OrderRulesType ordersType) {
        // The base version only stores the order; the row list, origin and rules type are not read
        // here.
        m_currentOrder = currentOrder;
    }

    public void applyOrderWithFlags(OrderFields order, boolean fromServer, OrderRulesType ordersType) {
        applyOrder(order, this, fromServer, ordersType);
    }

    /**
     * Applies the rules response and the order side to all rows.
     */
    public void applyRulesResponse(final OrderRulesResponse response, char side) {
        m_side = side;
        m_rulesResponse = response;

        // Every row gets the response before m_responseReceived is set, so hasResponse turns true
        // only after all rows have it.
        for (OrderFieldBase f : this) {
            f.setOrderRules(response);
        }

        m_responseReceived = true;
        // The response must be non-null here, because its price rules are read from it.
        m_ruleSet = m_rulesResponse.getPriceRules();
    }

    public boolean hasOrderTemplate() {
        return getCurrentOrder() != null && getCurrentOrder().isAvailable();
    }

    public boolean isExistingOrder() {
        // True when an order is held and it is not confirmed; with no order it is false.
        return getCurrentOrder() != null && !getCurrentOrder().isConfirmed();
    }

    public boolean hasModifiedOrder() {
        // Reads m_currentOrder directly, unlike its neighbours that call getCurrentOrder, so an
        // override of getCurrentOrder does not affect it.
        return m_currentOrder != null && m_currentOrder.isUrgent();
    }

    public boolean isNewOrder() {
        // Needs both an available order and one that is not confirmed.
        return hasOrderTemplate() && isExistingOrder();
    }

    public void resetAllRows() {
        for (OrderFieldBase f : this) {
            f.updateValidity();
        }
    }

    public void resetEdits() {
        // Rows are hidden and reset first, then the control type returns to NOT_MODIFIED.
        resetRows();
        setControlType(ControlType.NOT_MODIFIED);
    }

    public abstract void setAmountText(String amount);

    public abstract void setTotalText(String total);

    public abstract OrderRule getOrderType();

    public void onSubmitStateChanged(boolean submitStarted) {
    }

    public boolean isVisible() {
        return m_visible;
    }

    public void setVisible(boolean visible) {
        m_visible = visible;
        BaseUIUtil.setVisibleOrGone(m_view, visible);
    }

    public OrderPresets getRulesDetails() {
        return m_rulesResponse != null ? m_rulesResponse.getPriceIncrementRules() : null;
    }

    public OrderRulesResponse getRulesResponse() {
        return m_rulesResponse;
    }

    public boolean isSubmitted() {
        return m_submitted;
    }

    public boolean isEditBlocked() {
        // Blocked if any of these holds: not editable, already submitted, no rules response yet,
        // no order, or the order not available.
        return !isEditable() || isSubmitted() || !hasResponse() || getCurrentOrder() == null || !getCurrentOrder().isAvailable();
    }

    public boolean hasResponse() {
        return m_responseReceived;
    }

    /**
     * Validate: check side
     *
     * @return true if valid.
     */
    public boolean isSideValid() {
        return Side.isValid(Side.fromCode(side()));
    }

    public void validateInput(OrderRule orderType, ExchangeCapability exchange) throws InvalidDataException {

        // Collects every missing part so one exception names them all; with both present, nothing
        // is thrown.
        StringBuilder validateMessage = new StringBuilder();

        if (OrderRule.isNullOrDefault(orderType)) {
            validateMessage.append(ERROR_PREFIX).append(" ").append(ResourceStrings.getString(StringIds.order_type));
        }

        if (exchange == null) {
            BaseUIUtil.appendSeparator(validateMessage, ", ");
            validateMessage.append(ERROR_PREFIX).append(" ").append(ResourceStrings.getString(StringIds.exchange));
        }

        if (validateMessage.length() > 0) {
            throw new InvalidDataException(validateMessage.toString());
        }
    }

    /**
     * The empty string when order type and TIF are set, else the message that names what is missing.
     */
    public String verify(VerificationType type) {
        TimeInForce tif = getTifType();
        try {
            // The TIF code is wrapped as an ExchangeCapability with id 0, so a missing TIF is
            // reported through the exchange check.
            validateInput(getOrderType(), tif != null ? new ExchangeCapability(tif.getCode(), 0) : null);
        } catch (InvalidDataException e) {
            // The exception text becomes the result, so the caller gets the message instead of an
            // exception.
            return e.getMessage();
        }
        return "";
    }

    public boolean isOcaSecondaryOrder() {
        return getOrderEntryHost().isOCASecondaryOrder();
    }

    public boolean isOcaSecondaryEditMode() {
        return getOrderEntryHost().isInOcaSecondaryOrderEditMode();
    }

    public boolean isOcaPreviewInProgress() {
        return getOrderEntryHost().isOcaValidationPreviewRequestInProcess();
    }

    /**
     * @return summary dialog text
     */
    public String getVerificationText(VerificationType vType) {
        // The base ignores the verification type and returns the change summary.
        return buildSummaryText().toString();
    }

    public boolean isPreviewOnly() {
        return false;
    }

    public void onEditModeChanged(boolean isOsaEditMode) { }

    // Builds the summary from getChangedRows. No changes give an empty text. One change gives its
    // hint or the single-change format of its text. Several changes give the header, a newline and
    // one line per row.
    public StringBuilder buildSummaryText() {

        final StringBuilder builder = new StringBuilder();
        final List<OrderFieldBase> changedRows = this.getChangedRows();
        if (!changedRows.isEmpty()) {
            if (changedRows.size() == 1) {
                final OrderFieldBase row = changedRows.get(0);
                final OrderFieldViews.TextFieldView listener = row.getEventListener();

                // A single changed row without a listener adds nothing, so the summary stays
                // empty.
                if (listener != null) {
                    final String hint = row.getHint();
                    if (StringUtils.isEmpty(hint)) {
                        builder.append(ResourceStrings.formatString(StringIds.single_change_format, formatRowText(row, listener.getText())));
                    } else {
                        builder.append(hint);
                    }
                }
            } else if (changedRows.size() > 1) {

                builder.append(MULTIPLE_HEADER);
                builder.append("\n");

                final StringBuilder changesBuilder = new StringBuilder();
                for (OrderFieldBase field : changedRows) {
                    final OrderFieldViews.TextFieldView listener = field.getEventListener();

                    // Rows without a listener are left out of the list.
                    if (listener != null) {
                        BaseUIUtil.appendSeparator(changesBuilder, "\n");
                        changesBuilder.append(formatRowText(field, listener.getText()));
                    }
                }
                builder.append(changesBuilder);
            }
        }
        return builder;
    }

    // Hook for a row's summary text; the base returns the value unchanged.
    public CharSequence formatRowText(OrderFieldBase field, CharSequence value) {
        return value;
    }

    public boolean allowOvernightTradingSwitch() {
        return getOrderEntryHost().allowOvernightTradingSwitch();
    }

    public ControlType getControlType() {
        return m_controlType;
    }

    public abstract TimeInForce getTifType();

    /**
     * @return the current order basis as a string, or null
     */
    public String getCurrentOrderTag() {
        final OrderFields currentOrder = getCurrentOrder();
        if (currentOrder == null) {
            return null;
        }
        final Object o = currentOrder.getBasis();
        return o != null ? o.toString() : null;
    }

    public abstract OrderDataParcelable toParcelable(OrderDataParcelable.ParcelableContext context);

    public abstract int getSliderActiveTint();

    public abstract int getSliderInactiveTint();

    public abstract int getBuyDrawableRes();

    public abstract int getSellDrawableRes();

    public abstract int getBuyBackgroundColor();

    public abstract int getSellBackgroundColor();

    public OrderTypeDropDownMode getDropDownMode() {
        return m_dropDownMode;
    }

    public void setDropDownMode(OrderTypeDropDownMode dropDownMode) {
        m_dropDownMode = dropDownMode;
    }

    public boolean isFeatureReadyOrCrypto() {
        // Feature-ready returns true before the security type is checked.
        if (SecType.isFeatureReady()) {
            return true;
        }

        return SecType.isCrypto(m_accountData);
    }

    public final SecType getAccountData() {
        // Refreshes from the host's current record first, so a security type that was unknown can
        // be filled in now.
        refreshAccountData(getOrderEntryHost().getRecordOrSnapshot());
        return m_accountData;
    }

    public final boolean hasSpecialAccountType() {
        // The host must return a record, as accountTypeId is read from it directly; any non-empty
        // id counts.
        final String cId = getOrderEntryHost().getRecordOrSnapshot().accountTypeId();
        return StringUtils.isNotEmpty(cId);
    }

    public final void refreshAccountData(Record record) {
        // Replaces the value only while it is null or has an unknown code; once known, later
        // records do not change it. A null record gives fromCode(null).
        if (m_accountData == null || SecType.isUnknownCode(m_accountData.getCode())) {
            String id = record != null ? record.secTypeCode() : null;
            m_accountData = SecType.fromCode(id);
        }
    }

    public void applySliderStyle(TwsSlider slider) {
        // Only side 'B' gets the buy drawable, colour and active tint; every other side code gets
        // the sell set.
        final boolean isBuy = 'B' == m_side;

        int icon = isBuy ? getBuyDrawableRes() : getSellDrawableRes();

        slider.setThumb(AppCompatResources.getDrawable(slider.getContext(), icon));
        slider.setTrackBackground(new ColorDrawable(isBuy ? getBuyBackgroundColor() : getSellBackgroundColor()));
        slider.setTintColor(isBuy ? getSliderActiveTint() : getSliderInactiveTint());
    }

    public final List<OrderFieldBase> getChangedRows() {

        List<OrderFieldBase> changedRows = new ArrayList<OrderFieldBase>();

        for (OrderFieldBase row : this) {
            // A row is listed when it reports an order template and its current value fails
            // isValidValue.
            if (row.getOrderTemplate() && !row.isValidValue(row.getCurrentValue())) {
                changedRows.add(row);
            }
        }

        return changedRows;
    }

    public OrderTypeToken getOrderTypeToken() {
        OrderRule orderType = getOrderType();
        // EMPTY rather than null when no order type is chosen.
        return orderType != null ? orderType.getToken() : OrderTypeToken.EMPTY;
    }

    public OrderTypeToken getOrderTypeForRules() {
        // Null while isExistingOrder holds; otherwise the current order's symbol rule is converted
        // through toOrderTypeToken.
        return !isExistingOrder() ? toOrderTypeToken(getCurrentOrder().getSymbolRule()) : null;
    }

    public boolean isBusy() {
        return m_busy.get();
    }

    public boolean isCurrentOrderActive() {
        return getCurrentOrder() != null && getCurrentOrder().isSideMarked();
    }

    /**
     * Resets visible editable rows.
     */
    public void resetRows() {
        // Every row is hidden and reset, not only the visible ones.
        for (OrderFieldBase row : this) {
            row.setVisible(false);
            row.onReset();
        }
    }

    /** Every row stops taking input; subclasses lock what else they hold. */
    public void lockControls() {
        for (OrderFieldBase row : this) {
            row.setEditable(false);
        }
    }

    /**
     * Posts a refresh of all rows, delayed by {@link #pendingCheckDelay}.
     */
    public void checkVisibility() {

        // Logs only for a non-zero delay; a zero delay is still posted through postDelayed.
        if (pendingCheckDelay != 0) {
            Logger2.log("OrderEntryDataHolder.checkVisibility() is posted with " + pendingCheckDelay + "ms delay.");
        }
        // Uses postDelayed, so the refresh follows its rule of handler or immediate run.
        postDelayed(this::refreshRows, pendingCheckDelay);
    }

    public void attachFragment(Fragment fragment) {
        // Nothing to register when the controller was not created.
        if (m_oneCancelsAllController != null) {
            m_oneCancelsAllController.registerResultListener(fragment);
        }
    }

    public boolean isInactiveOrder() {
        final String status = getCurrentOrderTag();
        // True only for a non-empty basis tag that equals OrderStatus.INACTIVE's id. A null
        // or empty tag gives false.
        return StringUtils.isNotEmpty(status) && StringUtils.equals(OrderStatus.INACTIVE.getId(), status);
    }

    public NestedScrollView getScrollView() {
        return m_view;
    }

    public void markSubmitted() {
        m_submitted = true;
        for (OrderFieldBase row : this) {
            row.setSubmitted(true);
            row.onSubmitted();
        }
        // Re-applies the current order after the rows are flagged, then moves to stage 3.
        setOrder(getCurrentOrder());
        setStage(3);
    }

    public void postRunnable(Runnable action) {
        postDelayed(action, 0);
    }

    public void postDelayed(Runnable action, long delayMs) {
        // The view's handler is null while the view is not attached to a window.
        final Handler handler = m_view.getHandler();
        if (handler != null) {
            handler.postDelayed(action, delayMs);
        } else {
            // Without a handler the action runs at once on the calling thread and the delay is
            // ignored.
            action.run();
        }
    }

    public final void refreshRows() {
        for (OrderFieldBase row : this) {
            row.onUpdate();
        }
        // The scroll view is invalidated once, after every row has updated.
        m_view.invalidate();
    }

    public PriceRule getRuleSet() {
        return m_ruleSet;
    }

    public OneCancelsAnotherController getSectionController() {
        return m_oneCancelsAllController;
    }

    public OrderConditionsController getConditionsController() { return m_orderConditionsController; }

    public OrderFields getCurrentOrder() {
        return m_currentOrder;
    }

    public void setControlType(ControlType controlType) {
        m_controlType = controlType;
    }

    public int getStage() {
        return m_stage;
    }

    public void setStage(int stage) {
        m_stage = stage;
    }

    public void setBusy(boolean busy) {
        m_busy.set(busy);
    }
}
