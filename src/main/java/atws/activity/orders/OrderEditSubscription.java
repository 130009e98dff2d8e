package atws.activity.orders;

import android.app.Activity;

import app.alerts2.AlertUtils;
import app.resources2.ResourceStrings;
import app.bridge.SubscriptionKeys;

import atws.activity.base.ActivityHost;
import atws.activity.contractdetails.OrdersContractDetails;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.orders.AbstractOrderEditor;
import atws.shared.activity.orders.OrderEntryView;
import atws.shared.activity.orders.OrderRequestBuilder;
import atws.shared.activity.orders.OrderSubmitCallback;
import atws.shared.activity.orders.OrderSubscriptionLogic2;
import atws.shared.activity.orders.PriceCapPresetResponse;
import atws.shared.activity.orders.SymbolPriceKey;

import app.marketdata.MarketDataField;

import atws.shared.recurringinvestment.RecurringInvestmentManager;

import account.Account;

import control.ConnectionController;
import control.OrderEntryTelemetryManager;
import orders.OrderRulesResponse;
import control.Record;

import records.OrderTypeSupplier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import orders.Order;
import orders.OrderFields;
import orders.OrderListener;
import orders.OrderRecord;
import orders.OrderRulesType;
import orders.OrderTypeToken;

import org.json.JSONObject;

import app.contracts.SecType;

/**
 * Order edit/entry subscription. Nearly every call is passed on to the presenter; this class owns
 * the child-orders table and keeps it in step with the fragment and activity lifecycle.
 */
public class OrderEditSubscription extends AbstractOrderEditor implements OrderEntryView {
    public OrdersContractDetails m_childOrdersTable;
    public ChartPriceSelectOrdersSubscription orderSubscription;
    public final OrderSubscriptionLogic2 presenter;

    public OrderEditSubscription(BaseSubscription.SubscriptionKey key, OrderEditFragment fragment, Record contract, char action, boolean isEditing, boolean needConfirmation, String orderId, OrderTypeToken requestedOrderType, Double defaultPrice, String presetComments, boolean bOutsideHours) {
        super(key);
        SubscriptionKeys.register(this);
        OrderEditProvider provider = new OrderEditProvider(fragment);
        OrderRequestBuilder builder = new OrderRequestBuilder(this, this, provider);

        // Stays null when no fragment is given, so the builder then gets no predefined account.
        Account detail = null;
        if (fragment != null) {
            detail = fragment.predefinedAccountData();
        }
        
        builder
            .setRecord(contract)
            .setCharacter(action)
            .setEnabledFlag(isEditing)
            .setConfirmed(needConfirmation)
            .setLabel(orderId)
            .setPrice(defaultPrice)
            .setOrderType(requestedOrderType)
            .setComment(presetComments)
            .setOutsideRth(bOutsideHours)
            .setDetail(detail);

        // The presenter is built only after the builder has every setting, and is registered right
        // after, so it never sees a half-built request.
        presenter = new OrderSubscriptionLogic2(builder, provider);
        setLogic(presenter);
        // The contract's market data reaches the screen through the status subscriber (bindSubscribers attaches it).
        setTimeSeries(new OrderTypeSupplier());
    }

    public String getOrderId() {
        Long id = getOrderIdValue();
        return id != null ? id.toString() : null;
    }

    public final void bindFragmentTable(OrderEditFragment fragment) {
        if (fragment.adapter() != null) {
            fragment.bindTable();
        }
    }

    public ChartPriceSelectOrdersSubscription getOrderSubscription() {
        return orderSubscription;
    }

    public void setPresenterEnabled(boolean b) {
        presenter.setResetPending(b);
    }

    @Override
    public boolean allowsCostReport() {
        return true;
    }

    public OrdersContractDetails getChildOrdersTable() {
        return m_childOrdersTable;
    }

    /**
     * The child table's refresh is cancelled before the activity is handed to super.
     */
    public void detachActivity(OrderEditActivity activity) {
        if (m_childOrdersTable != null) {
            m_childOrdersTable.cancelRefresh();
        }
        super.setActivity(activity);
    }

    /**
     * The table is created at most once, and only while the subscription manager is enabled. Later
     * calls with another orderId keep the first table. Each table gets its own copy of the shared
     * field list.
     */
    public final void ensureChildOrdersTable(Long orderId) {
        if (ConnectionController.getInstance().getSubscriptionManager().isEnabled() && m_childOrdersTable == null) {
            m_childOrdersTable = new OrdersContractDetails(orderId, new ArrayList<>(childOrderFields)) {
                @Override
                public String getModelName() {
                    return "OrderSubscription.ChildOrdersTableModel";
                }

                @Override
                public String getFilterKey() {
                    return "oe";
                }
            };
            m_childOrdersTable.getTableView().setAccount(getAccount());
            m_childOrdersTable.getTableView().setSelectable(false);
        }
    }

    /**
     * Returns null when the subscription manager is disabled and no table exists yet.
     */
    public OrdersContractDetails getOrCreateChildOrdersTable(Long orderId) {
        ensureChildOrdersTable(orderId);
        return m_childOrdersTable;
    }

    @Override public Account getAccount() {
        return presenter.getActiveAccount();
    }

    /** The order's account as the one selected account; empty while none is chosen. */
    public List getSelectedAccounts() {
        Account account = getAccount();
        return account != null ? Collections.singletonList(account) : Collections.emptyList();
    }

    /** A record update from the order entry host: the order's logic takes the new record. */
    public void onRecordUpdated(Record record, String message) {
        updateRecord(record, message);
    }

    public void setTradeState(Long tradeState, boolean simulate) {
        presenter.updateTradeState(tradeState, simulate);
    }

    public void applyOrderUpdate(SecType secType, boolean needCompanyName, boolean needOptionAttributes) {
        presenter.applyContractUpdate(secType, needCompanyName, needOptionAttributes);
    }

    /**
     * Acts only when the current fragment is an OrderEditFragment with a live activity. Otherwise
     * the failure is dropped and the progress indicator is not dismissed.
     */
    public final void showStatusRequestFailure(String symbol) {
        final ActivityHost fragment = fragment();
        if (fragment instanceof OrderEditFragment && fragment.getActivityIfSafe() != null) {
            dismissProgress();
            OrderEditFragment orderFragment = (OrderEditFragment) fragment;
            orderFragment.onOrderStatusRequestFailed(symbol);
        }
    }

    public void updateModel(SymbolPriceKey key) {
        presenter.changePriceCap(key, false);
    }

    public void handleTouchedBy(OrderEntryTelemetryManager.TouchedBy touchedBy) {
        presenter.handleTouchedBy(touchedBy);
    }

    /**
     * Any pending child-order request is cancelled before the fragment's table is bound again.
     */
    public void onFragmentReattach(OrderEditFragment fragment) {
        cancelChildOrderRequest();
        bindFragmentTable(fragment);
    }

    @Override
    public void handleOrderUpdate(Long orderId, Long transmitId, boolean simulate) {
        presenter.handleOrderUpdate(orderId, transmitId, simulate);
    }

    public void handleTouchedByReset(OrderEntryTelemetryManager.TouchedBy touchedBy) {
        presenter.resetTouchedBy(touchedBy);
    }

    public void onAttachActivity(OrderEditActivity activity) {
        presenter.attachActivity(activity);
        unbindFragmentTable(activity.fragment());
    }
    
    public void onActivityStopped(OrderEditActivity activity) {

    }

    public PriceCapPresetResponse getOrderData() {
        return presenter.getMidPriceHelp();
    }

    @Override public Record getRecord() {
        return presenter.getRecord();
    }

    public void refreshOrder() {
        presenter.showMidPriceHelp();
    }

    public boolean isValidationRequired() {
        return presenter.isValidationRequired();
    }

    /**
     * Throws ClassCastException unless the activity is an OrderEditActivity.
     */
    @Override
    public void setActivity(Activity itsActivity) {
        detachActivity((OrderEditActivity) itsActivity);
    }

    public void resetState() {
        presenter.subscribeAfterCheck();
    }

    public void setAutoRefresh(boolean autoRefreshed) {
        presenter.setCapChanged(autoRefreshed);
    }

    /**
     * The preset is saved before the change is sent, so the send with true works on the stored
     * preset.
     */
    public void applyPortfolioRecord(SymbolPriceKey key) {
        presenter.savePriceCapPreset(key);
        presenter.changePriceCap(key, true);
    }

    /**
     * The field is set before attaching, so getOrderSubscription and setAccount already see it.
     */
    public void setOrderSubscription(ChartPriceSelectOrdersSubscription orderSubscription) {
        this.orderSubscription = orderSubscription;
        attachSubscription(orderSubscription);
    }

    /** The rules of the order, null until they arrived. */
    public OrderRulesResponse orderRules() {
        return getRulesResponse();
    }

    /** Asks for a market data snapshot; false when none is sent. */
    public boolean requestSnapshot() {
        return presenter.requestSnapshot();
    }

    public void limitPriceTouchedBy(OrderEntryTelemetryManager.TouchedBy touchedBy) {
        presenter.onLimitPriceTouched(touchedBy);
    }

    public void quantityTouchedBy(OrderEntryTelemetryManager.TouchedBy touchedBy) {
        presenter.onSizeTouched(touchedBy);
    }

    public void requestMidPriceHelp() {
        presenter.showMidPriceHelp();
    }

    /** The chart's orders follow the order's account. */
    private void attachSubscription(ChartPriceSelectOrdersSubscription subscription) {
        if (subscription != null) {
            subscription.setAccount(getAccount());
        }
    }

    public void setPriceCheckEnabled(boolean enabled) {
        presenter.recordTelemetryTouch(enabled);
    }

    public void resetOrderState() {
        presenter.resetOrderState();
    }

    /** The order's answer: the slide's submit is no longer in flight, the presenter's submit task takes over. */
    @Override
    public void sendOrder(Long orderId, Long statusId, String status) {
        m_submitting = false;
        presenter.sendOrder(orderId, statusId, status);
    }
    /**
     * The subscription is renewed after the TIF changes so its data follows the new TIF.
     */
    public void updateTif(char c) {
        presenter.updateTif(c);
        presenter.resubscribe();
    }

    @Override
    public void setOrderMessage(OrderRecord msg) {
        super.setOrderMessage(msg);
        presenter.clearInput();
    }

    public void resetAll() {
        presenter.refreshAccountFromView();
        presenter.resetPreview();
        presenter.resetCosts();
    }

    /**
     * Cancels only an existing table that is not refreshing. Returns true only when cancelRequest
     * was called.
     */
    public boolean cancelChildOrderRequest() {
        boolean cancelled = false;
        if (m_childOrdersTable != null && !m_childOrdersTable.isRefreshing()) {
            m_childOrdersTable.cancelRequest();
            cancelled = true;
        }
        return cancelled;
    }

    public void applyOrderRules(Record contract, char action, OrderRulesType requestOrigin) {
        presenter.applyOrderRules(contract, action, requestOrigin);
    }

    @Override
    public void onRulesUpdated(OrderRulesType response, JSONObject requestId) {
        presenter.onRulesUpdated(response, requestId);
    }

    /**
     * Does nothing when the fragment has no adapter; bindFragmentTable follows the same rule.
     */
    public final void unbindFragmentTable(OrderEditFragment fragment) {
        if (fragment.adapter() != null) {
            fragment.unbindTable();
        }
    }

    /**
     * Counterpart of cancelChildOrderRequest: only a request that is still refreshing is finished.
     */
    public final void closeChildOrders() {
        if (m_childOrdersTable != null && m_childOrdersTable.isRefreshing()) {
            m_childOrdersTable.finishRequest();
        }
    }

    /**
     * Fixed-size list shared by all instances. Tables get a copy of it, never this list.
     */
    public static final List childOrderFields = Arrays.asList(
            MarketDataField.FIELD_14,
            MarketDataField.FIELD_15,
            MarketDataField.FIELD_16,
            MarketDataField.FIELD_19,
            MarketDataField.FIELD_48,
            MarketDataField.FIELD_51,
            MarketDataField.FIELD_565);

    public boolean isOcaValidationPreviewRequestInProcess() {
        return presenter.isOcaPending();
    }

    public void setFragmentData(OrderEditFragment fragment) {
        presenter.setProvider(new OrderEditProvider(fragment));
    }

    public void reloadData() {
        presenter.reloadData();
    }

    @Override
    public String localOrderId() {
        return presenter.getLocalOrderId();
    }

    /**
     * Marshalled to the UI thread because showStatusRequestFailure touches the fragment. The
     * message is passed where a symbol is expected.
     */
    @Override
    public void showMessage(String message) {
        runOnUiThread(() -> showStatusRequestFailure(message));
    }

    public void requestOrderPreview() {
        m_previewRequest = buildOrderRequest();
        presenter.requestPreview(m_previewRequest);
    }
    
    @Override
    public void onOrderSet(Order order) {
        presenter.requestOcaValidation(order);
    }
    
    /** A decision maker was picked for the order: the order's logic takes it. */
    @Override
    public void onDecisionMakerSelected() {
        presenter.onDecisionMaker();
    }

    @Override
    public void setMessageState(String message) {
        super.setMessageState(message);
    }

    @Override
    public void onStart(Activity activity) {
        onAttachActivity((OrderEditActivity) activity);
    }

    @Override
    public void onPreResult(ActivityHost fragment) {
        super.onPreResult(fragment);
        unbindFragmentTable((OrderEditFragment) fragment);
    }

    @Override
    public void onCreate(Activity activity) {
        onActivityStopped((OrderEditActivity) activity);
    }

    @Override public OrderTypeSupplier getOrderHistory() {
        return presenter.getOrderHistory();
    }

    /**
     * The chart subscription, if set, gets the same account so both views show one account.
     */
    @Override
    public void setAccount(Account i_account) {
        super.setAccount(i_account);
        if (orderSubscription != null) {
            orderSubscription.setAccount(i_account);
        }
    }

    /**
     * The listener is added last. onPause removes it after unsubscribing.
     */
    @Override
    public void onResume() {
        subscribeToUpdates();
        presenter.resubscribeAndRules();
        logger().log(".onSubscribe", true);
        RecurringInvestmentManager.getInstance().addListener(recurringListener);
    }

    /**
     * The provider is replaced before the fragment is attached and its table is bound, so the
     * presenter reads the new fragment.
     */
    @Override
    public void onResult(ActivityHost fragment) {
        setFragmentData((OrderEditFragment) fragment);
        presenter.attachFragment((OrderEditFragment) fragment);
        bindFragmentTable((OrderEditFragment) fragment);
    }

    @Override
    public void setTimeSeries(OrderTypeSupplier timeSeries) {
        presenter.setTimeSeries(timeSeries);
    }

    /**
     * The presenter's input is cleared before super clears its own state.
     */
    @Override
    public void clearInput() {
        presenter.clearInput();
        super.clearInput();
    }

    /**
     * Order matters: presenter updates stop first, then the child request is finished and pending
     * requests are dropped, and super.onPause runs last.
     */
    @Override
    public void onPause() {
        presenter.pauseUpdates();
        closeChildOrders();
        clearPendingRequests();
        logger().log(".onUnsubscribe", true);
        RecurringInvestmentManager.getInstance().removeListener(recurringListener);
        super.onPause();
    }

    /**
     * Set while a slide's submit or cancel is in flight, so checkButtons keeps the sliders in their
     * submitted state; the screen clears it when the send is dropped, and a failed order or the order's answer clears it.
     */
    public boolean m_submitting;

    public void submitting(boolean submitting) {
        m_submitting = submitting;
    }

    @Override
    public boolean isSubmitting() {
        return m_submitting || super.isSubmitting();
    }

    @Override
    public void clearFailedOrderState() {
        m_submitting = false;
        super.clearFailedOrderState();
    }

    /** Edit mode: the existing order's status is subscribed (setTradeState). */
    public void editOrder(Long orderId, boolean restart) {
        setTradeState(orderId, restart);
    }

    /** The id of the order the screen shows; null for a new order. */
    public Long orderKey() {
        return getOrderIdValue();
    }

    /** The table of the order's attached (child) orders: getOrCreateChildOrdersTable. */
    public OrdersContractDetails attachedOrders(Long orderId) {
        return getOrCreateChildOrdersTable(orderId);
    }

    /** The orders table the subscription already holds (getChildOrdersTable), for a screen made again. */
    public OrdersContractDetails contractOrders() {
        return getChildOrdersTable();
    }

    /** The screen switched the order's side: the logic's side code (side()) follows. */
    public void changeSide(char side) {
        presenter.setOrderSourceChar(side);
    }

    /** The rules for the other side of the contract. */
    public void requestSideChangeRules(Record contract, char side, OrderRulesType type) {
        applyOrderRules(contract, side, type);
    }

    /** The group's order is validated (not sent) before it joins a one-cancels-another group. */
    public void requestOcaValidationPreview(Order order) {
        presenter.requestOcaValidation(order);
    }

    /** A transmit starts; a failed submit (OrderSubmitCallback.onResponse) clears the pending update. */
    public void prepareTransmit() {
        setPendingUpdate(true);
    }

    /** Sends the order; its answers and errors go to the message handler. */
    public void transmit(Order order) {
        ConnectionController.getInstance().sendOrderDelete(order, getMessageHandler());
    }

    /** The answers to a cancel-all request go to the order's cancel listener. */
    public OrderListener cancelAllListener() {
        return getCancelListener();
    }

    /** The contract's data now comes as snapshots only: the streaming subscriber goes and a snapshot is asked for. */
    public void switchToSnapshotMode() {
        presenter.refreshSnapshot();
    }

    /** Loads and applies the first-trade alerts once the user agreed to them (dialog 25). */
    public AlertUtils.MtaAlertController mtaAlertController;

    public void confirmAllocation() {
        if (mtaAlertController == null) {
            mtaAlertController = new AlertUtils.MtaAlertController(this);
        }
        mtaAlertController.start();
    }

    /** The account data (buying power, available funds, funds on hold) goes to the screen again, after its display was switched. */
    public void updateAccountData() {
        presenter.updateBuyingPower();
        presenter.updateFundsOnHold();
    }

    /** The live order behind the screen: the presenter's order fields (RulesBackedOrderFields once the server sent it). */
    public OrderFields order() {
        return getOrder();
    }

    /** Where the order's errors and messages are shown. */
    public OrderSubmitCallback messageHandler() {
        return getMessageHandler();
    }

    /** The order request the last preview was asked for; the preview's data keeps it as its context. */
    public Order m_previewRequest;

    public Object previewRequestContext() {
        return m_previewRequest;
    }

    /** Set at each slide: the order entry is read-only (restricted), so what it shows can't be sent as a change. */
    public boolean m_restrictedMode;

    public void restrictedMode(boolean restricted) {
        m_restrictedMode = restricted;
    }

    /** The screen was opened for the record its caller shows (the sameRecord extra). */
    public boolean m_sameRecord;

    public void sameRecord(boolean sameRecord) {
        m_sameRecord = sameRecord;
    }

    /** The screen's contract type is known once its views are made: the subscription and buttons follow it (applyOrderUpdate). */
    public void init(SecType secType, boolean newOrder, Boolean closePosition) {
        applyOrderUpdate(secType, newOrder, Boolean.TRUE.equals(closePosition));
    }

    /** An order the server holds may have attached (child) orders to list; a new order has none. */
    public boolean hasAttachedOrders() {
        return getOrderIdValue() != null;
    }

    /** The attached orders list is shown: its table is bound to the fragment's adapter. */
    public void onAttachedOrdersShown(OrderEditFragment fragment) {
        bindFragmentTable(fragment);
    }

    /** The last account warned about the manual order time, so each newly chosen one is warned once. */
    public Account m_manualOrderTimeWarned;

    /** An account that can't take a manual order time (an allocation) gets a warning that its order goes without one. */
    public void showManualOrderTimeWarning(Account account) {
        if (Account.isEmpty(account) || Account.supportsManualOrderTime(account) || account.equals(m_manualOrderTimeWarned)) {
            return;
        }
        m_manualOrderTimeWarned = account;
        setMessageState(ResourceStrings.getString(R.string.MANUAL_ORDER_TIME_NOT_SUPPORTED));
    }

    /** What leaving the screen through its exit dialog does: the preview, costs and account shown are reset (resetAll). */
    public Runnable exitDialogAction() {
        return this::resetAll;
    }
}
