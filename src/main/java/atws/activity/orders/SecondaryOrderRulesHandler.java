/*
 * Requests bracket order rules for the editor in ExitStrategySubscription and feeds a chart
 * supplier with the contract's records. The constructor chooses snapshot mode when the market data
 * is primary-only, subscribes the chart state to the contract and keeps the screen's activity
 * callbacks. chartSubscription must be set through setChartSubscription before the start, pause,
 * snapshot and detach methods run. Rules are requested either from the held position, at most
 * once, or from an existing order's status, and refreshed rules go back to the editor. cleanup
 * undoes the listener, snapshot and preview registration that detachSubscription sets up.
 */
package atws.activity.orders;

import android.app.Activity;

import atws.activity.contractdetails.PositionSectionBase;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.StatefulActivityBase;
import atws.shared.activity.orders.AttachOrderHelper;
import atws.shared.activity.orders.BaseOrderSubscriptionLogic;
import atws.shared.activity.orders.OrderEntryCallbacks;
import atws.shared.activity.orders.OrderRequestBuilder;
import atws.shared.activity.orders.OrderSubmitter;

import control.ConnectionController;
import control.MktDataAvailability;
import control.PriceRule;
import control.Record;
import control.RecordListener;

import d7.OrderTypeSupplier;

import text.StringUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import orders.OrderPresets;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderStatusSubscription;
import orders.OrderTypeToken;
import orders.TimeInForce;

import utils.Logger2;
import utils.NumberUtils;

public class SecondaryOrderRulesHandler extends BaseOrderSubscriptionLogic {

    public final ExitStrategySubscription orderEditor;
    /**
     * Set only after a position-based request is sent, so an early return leaves a later call free
     * to try again.
     */
    public final AtomicBoolean rulesRequested = new AtomicBoolean();
    public final RecordListener recordListener = new RecordListener() {
        @Override
        public void onRecord(Record record) {
            // Records that arrive before a chart supplier is set are dropped.
            if (chartSubscription != null) {
                chartSubscription.onRecord(record);
            }
        }
    };
    /**
     * When true, records come from the conid lookup and snapshots instead of the helper's live
     * record.
     */
    public boolean snapshotEnabled;
    public Record orderRecord;

    public OrderTypeSupplier chartSubscription;

    public final OrderEntryCallbacks activityRef;

    public final StatefulActivityBase subscriptionHost;

    public SecondaryOrderRulesHandler(ExitStrategySubscription orderEditor, OrderRequestBuilder helper) {
        super(helper);
        this.orderEditor = orderEditor;
        Record record = helper.getRecord();
        snapshotEnabled = MktDataAvailability.isPrimaryOnly(record.getMarket());
        if (snapshotEnabled) {
            orderRecord = ConnectionController.getInstance().getRecordByConid(getConid());
        }
        activityRef = helper.getProvider();
        // The editor also serves as the host whose state is the chart state.
        subscriptionHost = orderEditor;
        // getSubscriptionState casts the host's state, so that state must be a ChartSubscription.
        getSubscriptionState().subscribe(record.getContractSpec(), record);
    }

    public void requestSecondaryRules(OrderRulesResponse rulesResponse) {
        // A null response or a call after a sent request returns without requesting anything.
        if (rulesResponse == null || rulesRequested.get()) {
            return;
        }

        PriceRule priceRule = rulesResponse.getPriceRules();

        final OrderRulesType rulesType = OrderRulesType.ATTACH_BRACKET;
        final Record account = getRecord();
        Double signedPosition = NumberUtils.toDouble(PositionSectionBase.resolvePositionValue(account, orderEditor.getSymbolName()));
        // A short position counts by size: -100 becomes 100, and an unresolved position becomes 0.
        double position = signedPosition == null ? 0 : Math.abs(signedPosition);
        String orderType = OrderTypeToken.LIMIT.getDisplayName();
        String price = AttachOrderHelper.getDisplayPrice(account, rulesResponse);
        // Without a display price no request is made and rulesRequested stays false.
        if (StringUtils.isEmpty(price)) {
            return;
        }

        Logger2.log("requestSecondaryRules for position", true);

        // The bracket is requested as a GTC limit order at the display price for the absolute
        // position, with the remaining order fields left null.
        requestSecondaryRules(OrderRulesType.ATTACH_BRACKET, OrderPresets.buildRulesRequest(priceRule, rulesType, false, position, null,
                null, orderType, price, null, null, null, null, TimeInForce.GTC.getCode(), false, null, null, null, null));
        rulesRequested.set(true);
    }

    public void refreshSnapshotState() {
        ConnectionController.getInstance().requestSnapshot(getConid(), recordListener, MktDataAvailability.PRIMARY);
        Activity activity = activityRef.getActivity();
        // The activity may be gone; when present it must be an ExitStrategyActivity for this cast.
        if (activity != null) {
            ((ExitStrategyActivity) activity).updateSnapshotButton();
        }
    }

    public void enableSnapshot() {
        // Runs once; later calls do nothing while snapshotEnabled is true.
        if (!snapshotEnabled) {
            snapshotEnabled = true;
            orderRecord = ConnectionController.getInstance().getRecordByConid(getConid());
            chartSubscription.onRecord(orderRecord);
            refreshSnapshotState();
        }
    }

    public void detachSubscription() {
        // Adds the chart supplier as a listener on the record; cleanup removes it.
        getRecord().addListener(chartSubscription);
        if (snapshotEnabled) {
            refreshSnapshotState();
        }
        OrderSubmitter previewHelper = getPreviewHelper();
        if (previewHelper != null) {
            previewHelper.register(false);
        }
    }

    public void requestInitialOrderRules() {
        requestRulesFor(getRecord(), getOrderSourceChar(), OrderRulesType.INITIAL);
    }

    @Override
    public boolean isInitialResponse(OrderRulesResponse orderRulesResponse, OrderRulesType requestRulesType) {
        // No response is ever treated as the initial one.
        return false;
    }

    @Override
    public void onRulesRefreshed(OrderRulesResponse orderRulesResponse, char orderRulesRequestSource) {
        orderEditor.onOrderRulesReceived(orderRulesResponse);
    }

    @Override
    public void onActivityPause(Activity activity) {
        super.onActivityPause(activity);
        // Clears the activity so the chart supplier holds no reference to a paused activity.
        chartSubscription.setActivity(null);
    }

    @Override
    public void onActivityStart(Activity activity) {
        super.onActivityStart(activity);
        chartSubscription.setActivity((ExitStrategyActivity) activity);
        // The snapshot button and the current record are pushed only while the host is active.
        if (subscriptionHost.isActive()) {
            if (snapshotEnabled) {
                ((ExitStrategyActivity) activity).updateSnapshotButton();
            }
            chartSubscription.onRecord(getCurrentRecord());
        }
    }

    @Override
    public void cleanup() {
        // Undoes what detachSubscription set up, then lets the base class clean up last.
        getRecord().removeListener(chartSubscription, true);
        if (snapshotEnabled) {
            ConnectionController.getInstance().requestSnapshotById(getConid());
        }
        OrderSubmitter previewHelper = getPreviewHelper();
        if (previewHelper != null) {
            previewHelper.unregister();
        }
        super.cleanup();
    }

    public ChartSubscription getSubscriptionState() {
        return (ChartSubscription) subscriptionHost.getState();
    }

    public final String getConid() {
        return getRecord().conidEx();
    }

    public Record getCurrentRecord() {
        // Snapshot mode reads the conid record, fetched on first use; otherwise getRecord is used.
        return snapshotEnabled ? loadOrderRecord() : getRecord();
    }

    public final Record loadOrderRecord() {
        if (orderRecord == null) {
            orderRecord = ConnectionController.getInstance().getRecordByConid(getConid());
        }
        return orderRecord;
    }

    public OrderTypeSupplier getChartSubscription() {
        return chartSubscription;
    }

    public void setChartSubscription(OrderTypeSupplier chartSubscription) {
        this.chartSubscription = chartSubscription;
    }

    public void requestSecondaryRulesForStatus(OrderStatusSubscription orderStatus, OrderRulesResponse rulesResponse) {
        Logger2.log("requestSecondaryRules orderStatusRecord=" + orderStatus, true);

        PriceRule priceRule = rulesResponse.getPriceRules();
        OrderRulesType rulesType = OrderRulesType.ATTACH_BRACKET;

        OrderTypeToken tokenType = OrderTypeToken.findByCode(orderStatus.getOrderType());
        // Index 1 marks a MIDPRICE order, whose limit comes from the limit text; every other type
        // uses getLimit.
        int orderTypeIndex = tokenType == OrderTypeToken.MIDPRICE ? 1 : 0;
        String orderType = tokenType.getDisplayName();
        Number totalQuantityNum = orderStatus.getTotalSizeOrCash();
        // The total goes to the cash slot for a cash-quantity order and to the quantity slot
        // otherwise: a cash order of 500 sends quantity null and cash 500.
        boolean cashQuantitySet = orderStatus.isCashQuantity();
        String midPrice = orderStatus.getLimitText();
        String limit = orderStatus.getLimit();
        String auxPrice = orderStatus.getStop();

        String limitPriceStr = orderTypeIndex == 0 ? limit : midPrice;

        Double limitPrice = priceRule.parseBoxed(limitPriceStr);
        Double auxPriceD = priceRule.parseBoxed(auxPrice);
        Double trailStopPrice = orderStatus.getOffsetAmt();
        Double trailingAmount = orderStatus.getTrailingAmt();
        // Unlike the position-based request, this one neither checks nor sets rulesRequested, so
        // it can run any number of times; the stop price fills two price slots.
        requestSecondaryRules(rulesType, OrderPresets.buildRulesRequest(priceRule, rulesType, false,
                cashQuantitySet ? null : totalQuantityNum, cashQuantitySet ? totalQuantityNum : null,
                orderStatus.getDisplaySize(), orderType, limitPrice, auxPriceD, auxPriceD, trailStopPrice, trailingAmount,
                TimeInForce.GTC.getCode(), false, orderStatus.getTrailingAmtUnit(), null, null, null));
    }
}
