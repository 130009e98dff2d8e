package atws.impact.orders;

import account.Account;

import atws.activity.base.ActivityHost;
import atws.shared.activity.orders.AbstractOrderEditor;
import atws.shared.activity.orders.OrderEntryView;
import atws.shared.activity.orders.OrderSubmitCallback;
import atws.shared.activity.orders.OrderSubscriptionLogic2;
import atws.shared.activity.orders.OrderRequestBuilder;
import atws.shared.recurringinvestment.RecurringInvestmentManager;

import cqe.ConfigItem;

import control.Record;

import activity.orders.editor.ImpactOrderRecordController;

import records.OrderTypeSupplier;

import orders.OrderRulesType;
import orders.OrderTypeToken;

import org.json.JSONObject;

/**
 * Thin wrapper. Almost every call is forwarded to the ImpactOrderRecordController in presenter.
 */
public class ImpactOrderEditSubscription extends AbstractOrderEditor implements OrderEntryView {
    public final ImpactOrderRecordController presenter;
    /**
     * Only stored here; it changes only through setReady.
     */
    public boolean ready;
    /**
     * The options performance section of the screen is expanded; kept here so that a recreated
     * fragment shows it as the user left it.
     */
    private boolean m_optPerfDetailExpanded;

    public boolean isOptPerfDetailExpanded() {
        return m_optPerfDetailExpanded;
    }

    public void setOptPerfDetailExpanded(boolean expanded) {
        m_optPerfDetailExpanded = expanded;
    }

    /** The CUSIP of the order's contract, kept with the screen's other state as the record brings it. */
    private String m_cusip;

    public void setCusip(String cusip) {
        m_cusip = cusip;
    }

    public void loadRecord(String i) {
        presenter.loadRecord(i);
    }

    @Override
    public Account getAccount() {
        return presenter.getActiveAccount();
    }

    /**
     * The arguments go into the request builder: bag as the enabled flag, sl as the label and i as
     * the price. One delegate for the given fragment is shared by the builder and the controller.
     */
    public ImpactOrderEditSubscription(ImpactOrderEditFragment fragment, Record record, char side, boolean bag, String sl, OrderTypeToken orderType, Double i, String orderComment) {
        super(fragment.createSubscriptionKey());
        ImpactOrderEditDelegate delegate = new ImpactOrderEditDelegate(fragment);
        OrderRequestBuilder orderRequestBuilder = new OrderRequestBuilder(this, this, delegate);
        orderRequestBuilder.setRecord(record).setCharacter(side).setEnabledFlag(bag).setLabel(sl).setOrderType(orderType).setPrice(i).setComment(orderComment);

        presenter = new ImpactOrderRecordController(orderRequestBuilder, delegate);
        setLogic(presenter);
    }

    public void attachFragment(ImpactOrderEditFragment fragment) {
        // Each call hands the controller a new delegate, replacing the earlier one.
        presenter.setProvider(new ImpactOrderEditDelegate(fragment));
    }

    @Override
    public void onOrderCancelled() {
        presenter.cancelRequests();
    }

    @Override
    public void handleOrderUpdate(Long orderId, Long parentOrderId, boolean canceled) {
        presenter.handleOrderUpdate(orderId, parentOrderId, canceled);
    }

    @Override
    public void onResult(ActivityHost host) {
        // The host must be an ImpactOrderEditFragment, otherwise the cast throws. The delegate is
        // attached before the fragment is bound.
        ImpactOrderEditFragment impactOrderEditFragment = (ImpactOrderEditFragment) host;
        attachFragment(impactOrderEditFragment);
        presenter.attachFragment(impactOrderEditFragment);
    }

    @Override
    public void onFragmentAttached(ActivityHost host) {
        super.onFragmentAttached(host);
    }

    @Override
    public void refresh() {
        presenter.setUpdatesEnabled(false);
    }

    @Override
    public void setOrderTypeSupplier(OrderTypeSupplier handler) {
        presenter.setTimeSeries(handler);
    }

    @Override
    public void onPause() {
        // Undoes everything onResume starts, including the recurring investment listener, before
        // the base pause runs.
        unregisterAccountListener();
        presenter.pauseUpdates();
        RecurringInvestmentManager.getInstance().removeListener(recurringListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        registerAccountListener();
        presenter.resubscribeAndRules();
        RecurringInvestmentManager.getInstance().addListener(recurringListener);
    }

    @Override
    public Record getRecord() {
        return presenter.getRecord();
    }

    @Override
    public OrderTypeSupplier createSupplier() {
        return presenter.getOrderHistory();
    }

    @Override
    public void clearFailedOrderState() {
        m_transmitting = false;
        presenter.clearFailedOrderState();
        // Refreshed right after clearing so the order state no longer shows the failure.
        presenter.checkButtonsOnUi();
    }

    @Override
    public void onDecisionMakerSelected() {
        presenter.onDecisionMaker();
    }

    /** The order's answer: the transmit is no longer in flight, the presenter's submit task takes over. */
    @Override
    public void sendOrder(Long parentOrderId, Long conId, String seedOrderId) {
        m_transmitting = false;
        presenter.sendOrder(parentOrderId, conId, seedOrderId);
    }

    @Override
    public void onRulesUpdated(OrderRulesType rules, JSONObject result) {
        presenter.onRulesUpdated(rules, result);
    }

    @Override
    public boolean allowsCostReport() {
        return true;
    }

    public ConfigItem hsbcDisclaimer() {
        return presenter.getHsbcDisclaimer();
    }

    public void setParentOrderId(Long parentOrderId, boolean enable) {
        presenter.updateTradeState(parentOrderId, enable);
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isSubmitEnabled() {
        return !isSubmitting();
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void clearPreview() {
        presenter.resetPreview();
    }

    /** The callback that an order sent from the screen reports to (the editor's message handler). */
    public OrderSubmitCallback submitCallback() {
        return getMessageHandler();
    }

    /** Asks for a new snapshot of the order's record; nothing is asked while the last one is fresh. */
    public void requestSnapshot() {
        presenter.requestSnapshot();
    }

    /** Another snapshot may be asked for once the record's last one has expired. */
    public boolean canRequestSnapshot() {
        Record record = getRecord();
        return record != null && OrderSubscriptionLogic2.isSnapshotExpired(record);
    }

    /** The screen shows snapshot data: the snapshots are then requested in turn. */
    public void onSnapshotMode() {
        presenter.startSnapshotRequester();
    }

    /**
     * Set while the order is being transmitted, until its answer (sendOrder) or its failure (clearFailedOrderState),
     * which isSubmitting reports; the answer starts the submit task, which reports the submit.
     */
    private boolean m_transmitting;

    /** The order is being transmitted, or no longer is. */
    public void setTransmitting(boolean transmitting) {
        m_transmitting = transmitting;
        if (!transmitting) {
            presenter.resetSubmitState();
        }
    }

    /** The order goes out now: it is in flight until its answer. */
    public void onTransmitStarted() {
        m_transmitting = true;
    }

    @Override
    public boolean isSubmitting() {
        return m_transmitting || super.isSubmitting();
    }

    public void reset() {
        presenter.resetOrderState();
    }

}
