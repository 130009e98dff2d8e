/*
 * Keeps the state behind a trade details screen. It loads one execution or takes an aggregated
 * trade, subscribes to that trade's order status and to a market record, and forwards results to
 * the BaseTradeDetailsActivity returned by activity(), mostly through runOnUiThread. onSubscribe
 * asks ConnectionController for the trade data unless an aggregated trade is already set, and the
 * load handlers then create the order status subscription while none exists. Loaded data stays in
 * fields, so bindActivity can replay it through applyCachedData when a screen reattaches.
 * onUnsubscribe drops the record listener and the order status subscription, and detaching clears
 * trade and aggTrade.
 */
package atws.activity.trades;

import android.app.Activity;
import android.widget.Toast;

import atws.activity.base.BaseActivity;
import atws.activity.contractdetails.ContractDetailsData;
import atws.app.R;
import atws.shared.activity.base.ActivityHost;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.recurringinvestment.RecurringInvestmentManager;

import app.marketdata.IntFlags;
import app.bridge.SubscriptionKeys;
import app.trades.state.Order;
import tradedata.TradeDetailsCallback;

import control.ConnectionController;
import control.Record;
import control.RecordListener;

import cqe.ConfigItem;
import cqe.CqeManager;

import app.contracts.ConidExchange;
import app.contracts.ContractDetailsOpener;

import orders.OrderStatusCallback;
import orders.OrderStatusSubscription;

import account.Account;

import utils.Logger2;
import utils.ResultCallback;

import text.StringUtils;

import java.util.HashMap;
import java.util.Map;

import ws.services.AggTradeDataService;

public class TradeDetailsController extends ActivityHost implements RecordListener {
    /**
     * onSubscribe copies this set before adding to it, so the shared constant stays unchanged.
     */
    public static final IntFlags DEFAULT_COLUMN_IDS = new IntFlags(2, 5, 6, 10, 4, 13, 35, 11, 12, 7, 20, 21, 22, 28, 5,
            31, 23, 38, 14, 1, 39, 40, 17, 0, 44, 46, 48, 47, 49, 50, 24, 57, 58, 18, 59, 41, 64);

    public final String execId;
    public final String secondaryId;
    /**
     * Created by the first load handler that runs while it is null, and released and nulled in
     * onUnsubscribe.
     */
    public OrderStatusSubscription orderStatus;

    /**
     * Record that this controller listens to; it is swapped through setRecord.
     */
    public Record record;
    /**
     * Set once any order status update or error arrives, and passed along with the subscription to
     * onOrderStatusUpdate.
     */
    public boolean orderStatusUpdated;
    public Order trade;
    /**
     * Set only once, by setAggTrade; when present, onSubscribe uses it instead of requesting the
     * trade.
     */
    public AggTradeDataService.Trade aggTrade;

    public ConfigItem liquidationResult;

    public TradeDetailsController(String execId, String secondaryId, BaseSubscription.SubscriptionKey key) {
        super(key);
        this.execId = execId;
        this.secondaryId = secondaryId;
        // Registered here and again in each onSubscribe.
        SubscriptionKeys.register(this);
    }

    public ConfigItem getLiquidationResult() {
        return liquidationResult;
    }

    /**
     * Builds the parameters for the liquidation CQE request: the current account id and this
     * controller's execId.
     */
    public final Map buildCqeParams(Account currentAccount) {
        final HashMap<String, String> cqeParams = new HashMap<>();
        cqeParams.put("account_id", currentAccount.getAccountId());
        cqeParams.put("exec_id", execId);
        return cqeParams;
    }

    public boolean hasInstrumentDetails() {
        // Both branches also need a record whose client id is non-empty and not "-", so details
        // stay unavailable until setRecord provides such a record.
        final boolean forTrade = trade != null &&
                trade.getConidExchange() != null &&
                (record != null && StringUtils.isNotEmpty(record.getClientId())) &&
                !"-".equals(record.getClientId());

        final boolean forAggTrade = aggTrade != null &&
                aggTrade.getConid() != null &&
                (record != null && StringUtils.isNotEmpty(record.getClientId())) &&
                !"-".equals(record.getClientId());
        return forTrade || forAggTrade;
    }

    /** Opened for a contract's definition alone, without an execution. */
    public boolean isSecDef() {
        return StringUtils.isEmpty(execId);
    }

    public boolean isOrderStatusUpdated() {
        return orderStatusUpdated;
    }

    public final void applyOrderStatus(BaseTradeDetailsActivity activity, OrderStatusSubscription orderStatus) {
        activity.onOrderStatusUpdate(orderStatus, orderStatusUpdated);
    }

    public void requestRecurringInvestmentId() {
        // Skipped when no activity is bound. The id is looked up from the aggregated trade when
        // one is set, and otherwise from the trade.
        BaseTradeDetailsActivity h = (BaseTradeDetailsActivity) activity();
        if (h != null) {
            final RecurringInvestmentManager instance = RecurringInvestmentManager.getInstance();

            instance.loadInvestmentId(h, aggTrade != null ? aggTrade.getTradeId() : trade.getTradeId(), new ResultCallback() {
                @Override
                public void onResult(Object result) {
                    handleId((Integer) result);
                }

                public void handleId(Integer result) {
                    if (result != null) {
                        // A null id ends the flow without sending a request.
                        h.runOnUiThread(() -> applyId(h, result));
                    }
                }

                public final void applyId(BaseTradeDetailsActivity activity, Integer result) {
                    // Skipped once trade and aggTrade have been cleared, for example by detachFromActivity.
                    if (trade != null || aggTrade != null) {
                        RecurringInvestmentManager.sendRecurringInvestmentRequest(activity, result, aggTrade != null ? aggTrade.getAccountId() : trade.getAccountId());
                    }
                }

                @Override
                public void onError(String error) {
                    logger().err("Recurring Investment ID request failed: " + error);
                }
            });
        }
    }

    public final void refreshOrderStatus() {
        BaseTradeDetailsActivity h = (BaseTradeDetailsActivity) activity();
        // Copied to a local, so the lambda posts the subscription seen now even if onUnsubscribe
        // nulls the field before the lambda runs.
        final OrderStatusSubscription orderStatus = this.orderStatus;
        if (h != null && orderStatus != null) {
            h.runOnUiThread(() -> applyOrderStatus(h, orderStatus));
        }
    }

    public void onTradeDetailsLoaded(Order trade) {
        // Stored before notifying, so applyCachedData can replay it after the screen reattaches.
        this.trade = trade;
        final BaseTradeDetailsActivity activity = (BaseTradeDetailsActivity) activity();
        if (activity != null) {
            activity.runOnUiThread(() -> showTradeDetails(activity, trade));
        }
        // The null check means a replay through applyCachedData, or a second load, reuses the
        // existing subscription.
        if (trade != null && trade.getOrderId() != null && orderStatus == null) {
            orderStatus = ConnectionController.getInstance().createOrderById(trade.getOrderId());
            orderStatus.subscribeWithCallback(orderStatusListener, false, 30000L);
        }
    }

    public static void showTradeDetails(BaseTradeDetailsActivity activity, Order trade) {
        activity.onTradeDetails(trade);
    }

    /**
     * Unlike onTradeDetailsLoaded, this does not store its argument; aggTrade is set only through
     * setAggTrade.
     */
    public void onAggTradeDataLoaded(AggTradeDataService.Trade trade) {
        final BaseTradeDetailsActivity activity = (BaseTradeDetailsActivity) activity();
        if (activity != null) {
            activity.runOnUiThread(() -> showAggTradeDetails(activity, trade));
        }
        if (trade != null && orderStatus == null) {
            orderStatus = ConnectionController.getInstance().createOrderById(trade.getOrderId());
            orderStatus.subscribeWithCallback(orderStatusListener, false, 30000L);
        }
    }

    public static void showAggTradeDetails(BaseTradeDetailsActivity activity, AggTradeDataService.Trade trade) {
        activity.onTradeDetails(trade);
    }

    /**
     * The contract is taken from the trade first, then from the aggregated trade. With neither,
     * hasInstrumentDetails is false and a toast is shown.
     */
    public void openContractDetails() {
        BaseActivity activity = (BaseTradeDetailsActivity) activity();
        String conidExchange;
        String exchange;
        String secType;
        if (trade != null) {
            conidExchange = trade.getConidExchange();
            exchange = trade.getExchange();
            secType = trade.getSecType();
        } else if (aggTrade != null) {
            conidExchange = aggTrade.getConid();
            exchange = aggTrade.getExchange();
            secType = aggTrade.getSecType().toString();
        } else {
            conidExchange = null;
            exchange = null;
            secType = null;
        }
        if (activity != null) {
            if (hasInstrumentDetails()) {
                ConidExchange parsed = new ConidExchange(conidExchange);
                // Overnight trades are opened with their exchange attached
                ConidExchange target = "OVERNIGHT".equals(exchange) ? new ConidExchange(parsed.getConid(), exchange) : parsed;
                new ContractDetailsOpener().openContractDetails(new ContextActionsRequest(), activity, target.getId(), secType);
                // The details screen replaces this one, so the current activity is finished after
                // opening it.
                activity.finish();
            } else {
                Toast.makeText(activity, R.string.INSTRUMENT_DETAILS_MISSING, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void unbindActivity(Activity activity) {
        detachFromActivity((BaseTradeDetailsActivity) activity);
    }

    public void detachFromActivity(BaseTradeDetailsActivity activity) {
        // With both fields cleared, a later bindActivity has no trade to replay, and a later
        // onSubscribe requests the trade again.
        super.unbindActivity(activity);
        trade = null;
        aggTrade = null;
    }

    /** The fields requested for the trade; a subscription may ask for its own set. */
    public IntFlags getColumns() {
        return DEFAULT_COLUMN_IDS;
    }

    @Override
    public IntFlags recordFields() {
        // Record fields come from ContractDetailsData, separate from the trade fields in
        // getColumns.
        return ContractDetailsData.columnSpec;
    }

    @Override
    public void onRecord(Record record) {
        BaseTradeDetailsActivity activity = (BaseTradeDetailsActivity) activity();
        if (activity != null) {
            // Record updates are dropped while no activity is bound; applyCachedData pushes the
            // current record on the next bind.
            activity.updateFromRecord(record);
        }
    }

    @Override
    public void bindActivity(Activity activity) {
        BaseTradeDetailsActivity h = (BaseTradeDetailsActivity) activity;
        applyCachedData(h);
    }

    public OrderStatusSubscription getOrderStatus() {
        return orderStatus;
    }

    /**
     * Replays state in a fixed order: trade or aggTrade, then the record, then the order status.
     * The load handler posts the details through runOnUiThread while the record and status are
     * applied at once, so the details can reach the screen last.
     */
    public void applyCachedData(BaseTradeDetailsActivity h) {
        if (trade != null) {
            onTradeDetailsLoaded(trade);
        } else if (aggTrade != null) {
            onAggTradeDataLoaded(aggTrade);
        }
        if (record != null) {
            h.updateFromRecord(record);
        }
        if (orderStatus != null) {
            h.onOrderStatusUpdate(orderStatus, orderStatusUpdated);
        }
    }

    public Record getRecord() {
        return record;
    }

    /** Alerts may be made from the trade: the user has alerts on (the record's own rule is asked apart). */
    public boolean isAlertAllowed() {
        atws.shared.persistent.PersistentStorage storage = atws.shared.persistent.UserPersistentStorage.getInstance();
        // A missing storage instance counts as alerts being off.
        return storage != null && storage.isAlertsEnabled();
    }

    public void setRecord(Record newRecord) {
        // An equal record is ignored, so listeners are not removed and re-added for the same
        // record; a first or different record moves the listener over.
        if (record == null || !record.equals(newRecord)) {
            unsubscribeRecord();
            record = newRecord;
            subscribeRecord();
        }
    }

    public void requestLiquidationTrades(Activity activity) {
        Account account = ConnectionController.getInstance().getCurrentAccount();
        // Needs both an account and a loaded trade; otherwise only an error is logged.
        if (account != null && trade != null) {
            CqeManager.getInstance().request(activity, "explain_liquidation_trades",
                    buildCqeParams(account), null, trade.getCqeParams(), new ResultCallback() {
                        @Override
                        public void onResult(Object result) {
                            handleResult((ConfigItem) result);
                        }

                        public void handleResult(ConfigItem result) {
                            // Stored before posting, so a screen that binds later can still read
                            // it through getLiquidationResult.
                            liquidationResult = result;
                            final BaseTradeDetailsActivity activity = (BaseTradeDetailsActivity) activity();
                            if (activity != null) {
                                activity.runOnUiThread(() -> applyResult(activity));
                            }
                        }

                        public final void applyResult(BaseTradeDetailsActivity activity) {
                            activity.onCqeSucceeded(liquidationResult);
                        }

                        @Override
                        public void onError(String error) {
                            Logger2.error("CQE request fail: " + error);
                            final BaseTradeDetailsActivity activity = (BaseTradeDetailsActivity) activity();
                            if (activity != null) {
                                activity.runOnUiThread(() -> activity.onCqeFailed());
                            }
                        }
                    });
        } else {
            Logger2.errorWithFlag("Cqe param account is null", true);
        }
    }

    /**
     * Both subscribeRecord and unsubscribeRecord do nothing when no record is set.
     */
    public final void subscribeRecord() {
        if (record != null) {
            record.addListener(this);
        }
    }

    public final void unsubscribeRecord() {
        if (record != null) {
            record.removeListener(this);
        }
    }

    @Override
    public void onSubscribe() {
        // Read into a local once, so the check and the call use the same value.
        AggTradeDataService.Trade aggTrade = this.aggTrade;
        if (aggTrade == null) {
            ConnectionController controller = ConnectionController.getInstance();
            IntFlags flags = new IntFlags(getColumns());
            if (ConnectionController.getInstance().getFeatures().allowsExtendedTradeData()) {
                flags.add(34);
            }
            // TradeDetailsListener routes the loaded Order to onTradeDetailsLoaded, which creates
            // the order status subscription.
            controller.requestMarketRule(execId, secondaryId, flags, new TradeDetailsListener(this));
        } else {
            // An aggregated trade that is already set skips the request and goes straight to its
            // load handler.
            onAggTradeDataLoaded(aggTrade);
        }
        SubscriptionKeys.register(this);
        subscribeRecord();
    }


    public void setAggTrade(AggTradeDataService.Trade aggTrade) {
        // Only the first aggregated trade is taken, and later calls are ignored. If already
        // subscribed, resubscribe is called so the new value can be picked up.
        if (this.aggTrade == null) {
            this.aggTrade = aggTrade;
            if (isSubscribed()) {
                resubscribe();
            }
        }
    }

    /**
     * orderStatus is dropped after unsubscribing. The load handlers create a subscription
     * only while it is null.
     */
    @Override
    public void onUnsubscribe() {
        unsubscribeRecord();
        if (orderStatus != null) {
            orderStatus.unsubscribe();
            orderStatus = null;
        }
    }

    /**
     * Updates and errors both mark the status as received, while a refresh only reposts the
     * current status without setting that flag.
     */
    public final OrderStatusCallback orderStatusListener = new OrderStatusCallback() {
        @Override
        public void onData(Map data, Long delta, Long receiveTime, String pattern, String response) {
            //do nothing
        }

        @Override
        public void onUpdate() {
            onOrderStatusReceived();
        }

        @Override
        public void onRefresh() {
            refreshOrderStatus();
        }

        @Override
        public void onError(String err) {
            onOrderStatusReceived();
        }
    };

    public final void onOrderStatusReceived() {
        // The flag is set before posting, so the activity receives it as true together with this
        // update.
        orderStatusUpdated = true;
        refreshOrderStatus();
    }

    /**
     * Static holder of the controller. It forwards loads to the controller and only logs failures,
     * so a failed load leaves the screen without trade details.
     */
    public static class TradeDetailsListener implements TradeDetailsCallback {

        public TradeDetailsController controller;

        public TradeDetailsListener(TradeDetailsController controller) {
            this.controller = controller;
        }

        @Override
        public void onLoaded(Order trade) {
            controller.onTradeDetailsLoaded(trade);
        }

        @Override
        public void onFailure(String msg) {
            Logger2.error("TradeDetailsProcessor fail: " + msg);
        }
    }
}
