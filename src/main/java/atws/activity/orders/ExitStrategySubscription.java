/*
 * Runs an exit-strategy screen that attaches a profit-taker limit order and a stop-loss stop order
 * either to an existing parent order (non-zero parentOrderId) or to an open position (zero id,
 * through PositionOrderData). Primary rules from onOrderRulesReceived lead to a request for
 * secondary rules, and secondary rules rebuild both AttachOrderHelper instances; syncAll then
 * updates the chart, the price probabilities and the activity. Record updates fill in empty prices
 * and rebuild the helpers when the position price changes. Submitting builds one request from the
 * parent order or position, adds a GTC sub-order for each enabled helper and sends it. The fields
 * orderRules, secondaryRules, parentOrder and orderData are filled in over time.
 */
package atws.activity.orders;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.bridge.SubscriptionKeys;
import app.flags.OrderPreviewModel;
import app.study.IPriceProbabilityProcessor;
import app.study.ChartLine;

import atws.activity.contractdetails.PositionSectionBase;
import atws.activity.orders.orderconditions.OrderConditionsMessage;
import atws.app.R;
import atws.shared.activity.base.ActivityHost;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.SubscriptionDelegate;
import atws.shared.activity.orders.AttachOrderHelper;
import atws.shared.activity.orders.OrderDataAccessor;
import atws.shared.activity.orders.OrderEntryCallbacks;
import atws.shared.activity.orders.OrderEntryDataHolder;
import atws.shared.activity.orders.OrderEntryView;
import atws.shared.activity.orders.OrderRequestBuilder;
import atws.shared.activity.orders.OrderSubscriptionLogic;
import atws.shared.chart.ChartTraderModel;
import atws.shared.orders.OrderStatus;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import control.ConnectionController;
import control.PriceRule;
import control.PriceValue;
import control.Record;

import app.resources2.ResourceStrings;

import orders.Order;
import orders.OrderPreset;
import orders.OrderPresets;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderStatusSubscription;
import orders.OrderTypeToken;
import orders.TimeInForce;

import d7.OrderTypeSupplier;

import portfolio.AccountPortfolio;

import text.StringUtils;

import utils.Logger2;
import utils.NumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts both as the subscription logic and as the OrderEntryView, so the constructor hands this
 * same instance to OrderRequestBuilder in two roles.
 */
public class ExitStrategySubscription extends OrderSubscriptionLogic implements OrderEntryView {
    /**
     * Market-data record of the instrument; the builder, both helpers and PositionOrderData read
     * from it.
     */
    private final Record record;
    /**
     * Owns the rules requests, the preview of the parent order and the submit path; every rules
     * response comes back through onOrderRulesReceived.
     */
    private final SecondaryOrderRulesHandler presenter;

    private final String symbol;
    /**
     * Zero selects position mode; any other value makes the constructor start a preview of that
     * order, which later sets parentOrder.
     */
    private final long parentOrderId;

    /**
     * Profit-taker helper; getPriceHolder(true) returns it.
     */
    private final AttachOrderHelper profitTaker = new AttachOrderHelper(true);
    /**
     * Stop-loss helper; getPriceHolder(false) returns it.
     */
    private final AttachOrderHelper stopLoss = new AttachOrderHelper(false);

    /**
     * Primary rules; their price rules parse every price text, so they must be loaded before
     * buildOrderRequest or getPriceFromRules runs.
     */
    private OrderRulesResponse orderRules;
    /**
     * Once set, later primary rules are applied directly in onOrderRulesLoaded instead of
     * triggering another secondary request.
     */
    private OrderRulesResponse secondaryRules;
    /**
     * Set once, from the first preview update, and never replaced; it stays null in position mode.
     */
    private OrderStatusSubscription parentOrder;
    /**
     * A PositionOrderData in position mode, or the parent order once it has loaded; it is null in
     * order mode until then, and syncChartOrders skips while it is.
     */
    private OrderDataAccessor orderData;

    private ChartSubscription chartHolder;
    
    /**
     * Last seen parent status, kept so that the filled toast appears only on a change of status.
     */
    private String lastOrderStatus;
    /**
     * Reason from orderRequestFailed, shown by createErrorDialog.
     */
    private String lastError;
    private final ActivityHost.OrderStateHolder refreshHelper = new ActivityHost.OrderStateHolder();
    /**
     * Time used for the last OCA group, so two exit orders built in the same millisecond still get
     * different group ids.
     */
    private long lastTimestamp;
    private final ActivityHost.ToastAction statusHelper = new ActivityHost.ToastAction();
    /**
     * orderData must exist before the builder and helpers use it, so position mode creates it
     * first, while order mode leaves it for updateMainOrderFromOrderData.
     */
    public ExitStrategySubscription(
            long parentOrderId,
            char character,
            Record record,
            String symbol) {

        super(SubscriptionKeys.EXIT_STRATEGY);

        this.record = record;
        this.parentOrderId = parentOrderId;
        this.symbol = symbol;
        if (parentOrderId == 0) {
            orderData = new PositionOrderData(character);
        }

        final OrderEntryCallbacks callbacks = createOrderCallbacks();
        // The callbacks are created first because the builder takes them at construction.
        final OrderRequestBuilder builder = new OrderRequestBuilder(this, this, callbacks);
        builder.setRecord(record).setCharacter(character);
        presenter = new SecondaryOrderRulesHandler(this, builder);
        // Only order mode previews a parent; its first update reaches
        // updateMainOrderFromOrderData, which adopts the order.
        if (parentOrderId != 0) {
            presenter.initPreview(parentOrderId, false);
        }
        SubscriptionKeys.register(this);
    }

    /** The failure of the last order request (dialog 13 of the activity). */
    public android.app.Dialog createErrorDialog() {
        // Returns null when no activity is attached; the message is whatever orderRequestFailed
        // last stored.
        final Activity activity = activity();
        return activity == null ? null : new android.app.AlertDialog.Builder(activity)
                .setTitle(R.string.ERROR).setMessage(lastError).setPositiveButton(R.string.OK, null).create();
    }

    /** Asks before the exit orders are submitted (dialog 16 of the activity); yes submits them. */
    public android.app.Dialog createConfirmDialog() {
        // Returns null when no activity is attached.
        final Activity activity = activity();
        return activity == null ? null : new android.app.AlertDialog.Builder(activity)
                .setTitle(R.string.CONFIRMATION).setMessage(R.string.SUBMIT)
                .setPositiveButton(R.string.YES, (dialog, which) -> submitOrder())
                .setNegativeButton(R.string.NO, null).create();
    }

    public AttachOrderHelper getProfitTakerData()    {
        return profitTaker;
    }

    public AttachOrderHelper getStopLossData() {
        return stopLoss;
    }

    /**
     * Null in order mode until the parent order has loaded.
     */
    public OrderDataAccessor getOrderData() {
        return orderData;
    }

    public OrderRulesResponse getOrderRules() {
        return orderRules;
    }

    /**
     * Calls super.onCreate directly, because this class's onCreate forwards here and calling it
     * again would recurse; the presenter then gets new callbacks and the resumed activity.
     */
    public void resumeActivity(ExitStrategyActivity activity) {
        super.onCreate(activity);
        presenter.setView2(createOrderCallbacks());
        presenter.onActivityResume(activity);
        activity.onParentOrderLoaded();
    }

    /**
     * Uses super.onStart for the same reason: the overriding onStart forwards to this method.
     */
    void attachActivity(ExitStrategyActivity activity) {
        presenter.onActivityStart(activity);
        super.onStart(activity);
    }

    void resetPresenter() {
        presenter.refreshSnapshotState();
    }

    /**
     * Rules of the secondary type feed the exit-order presets; any other type is handled as the
     * primary rules.
     */
    void onOrderRulesReceived(OrderRulesResponse response) {
        if (OrderRulesType.secondary(response.getOrderRulesType())) {
            onSecondaryOrderRulesLoaded(response);
        } else {
            onOrderRulesLoaded(response);
        }
    }

    String getSymbolName() {
        return symbol;
    }

    @Override
    public String loggerName() {
        return "ExitStrategySubscription";
    }

    /**
     * chartHolder is assigned only in createState, so every caller of this method needs
     * createState to have run first.
     */
    ChartTraderModel getChart() {
        return chartHolder.getChartController();
    }

    @Override
    public Record getRecord() {
        return record;
    }

    SecondaryOrderRulesHandler getPresenterHolder() {
        return presenter;
    }

    @Override
    public void onStart(Activity activity) {
        // The cast requires an ExitStrategyActivity; any other activity type throws
        // ClassCastException.
        attachActivity((ExitStrategyActivity) activity);
    }

    @Override
    public void onCreate(Activity activity) {
        resumeActivity((ExitStrategyActivity) activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The presenter's subscription is detached first; on the first resume the rules are then
        // requested, and on later resumes the cached rules are replayed through
        // onOrderRulesLoaded.
        presenter.detachSubscription();
        if (orderRules == null) {
            presenter.requestInitialOrderRules();
        } else {
            onOrderRulesLoaded(orderRules);
        }
    }

    @Override
    public void onPause() {
        presenter.onActivityPause(activity());
        super.onPause();
    }

    private void updateChartRules() {
        getChart().setOrderRules(orderRules);
    }

    /**
     * The chart gets the rules on every call; the secondary request needs a loaded parent in order
     * mode or a zero parent id. In order mode before the parent arrives, nothing is requested
     * here, and updateMainOrderFromOrderData asks instead.
     */
    private void onOrderRulesLoaded(OrderRulesResponse orderRules) {
        Logger2.debug("onOrdersRulesLoaded: " + orderRules, true);
        this.orderRules = orderRules;
        updateChartRules();

        if (secondaryRules == null) {
            if (parentOrder != null) {
                presenter.requestSecondaryRulesForStatus(parentOrder, orderRules);
            } else if (parentOrderId == 0) {
                presenter.requestSecondaryRules(orderRules);
            }
        } else {
            Logger2.debug(" have secondary orderRules - subscribe secondary OrderRules skipped", true);
            applyRules(orderRules);
        }
    }

    /**
     * The preset checks only log: rules with a missing or unset preset are still stored and
     * applied.
     */
    private void onSecondaryOrderRulesLoaded(OrderRulesResponse secondaryOrderRules) {
        Logger2.debug("onSecondaryOrderRulesLoaded: " + secondaryOrderRules, true);
        secondaryRules = secondaryOrderRules;

        final OrderPresets presets = secondaryOrderRules.getPriceIncrementRules();
        final OrderPreset defaultPreset = presets == null ? null : presets.getPreset();

        final OrderPreset profitTakerPreset = defaultPreset == null ? null : defaultPreset.getProfitTaker();
        final OrderPreset stopLossPreset = defaultPreset == null ? null : defaultPreset.getStopLoss();

        if (profitTakerPreset == null || stopLossPreset == null) {
            Logger2.error("no profitTaker or stopLoss comes in defaultOrderPreset of SecondaryRules");
        } else {
            final Double profitTakerLimitPrice = profitTakerPreset.getLimitPrice();
            final Double stopLossStopPrice = stopLossPreset.getStopPrice();
            Logger2.debug(" profitTakerLimitPrice=" + profitTakerLimitPrice + "; stopLossStopPrice=" + stopLossStopPrice, true);
            if (PriceValue.isUnset(profitTakerLimitPrice) || PriceValue.isUnset(stopLossStopPrice)) {
                Logger2.error("invalid profitTakerLimitPrice=" + profitTakerLimitPrice + " or stopLossStopPrice=" + stopLossStopPrice + " comes in defaultOrderPreset of SecondaryRules");
            }
        }
        applyRules(secondaryOrderRules);
    }

    /**
     * Both helpers are rebuilt before syncAll, so the chart and the probability request see the
     * new prices; the fill check runs last, once both rule sets may be present.
     */
    private void applyRules(OrderRulesResponse orderRules) {
        profitTaker.createAttachOrder(orderRules, record, orderData);
        stopLoss.createAttachOrder(orderRules, record, orderData);

        syncAll();

        checkFilledStatus();
    }

    @Override
    public boolean isPreviewEnabled() {
        return false;
    }

    /**
     * Installs onRecordChanged as the record listener and asks again for secondary rules based on
     * the current primary rules.
     */
    public void refreshOrderState() {
        setRecordListener(this::onRecordChanged);
        getPresenterHolder().requestSecondaryRules(orderRules);
    }

    /**
     * Example: in position mode the average price moves from null to a value. updatePrice stores
     * it, and with secondary rules loaded both helpers are rebuilt from that price,
     * initialPricesChanged becomes true, and syncAll runs once.
     */
    private void onRecordChanged() {
        if (getChart().updateEstimatedPriceRangeAvailable()) {
            final ExitStrategyActivity activity = (ExitStrategyActivity) activity();
            if (activity != null) {
                activity.onPriceProbabilityLoaded();
            }
        }
        boolean definedProfitTakerPrice = refreshPriceDefined(profitTaker);
        boolean definedStopLossPrice = refreshPriceDefined(stopLoss);
        boolean initialPricesChanged = false;
        if (orderData instanceof PositionOrderData) {
            final PositionOrderData positionOrderData = (PositionOrderData) orderData;
            final String positionPrice = positionOrderData.getPositionPrice();
            String prevPrice = positionOrderData.getPrice();
            // getPrice returns the last stored position price. Before the first update it is null,
            // so the first nonempty price always counts as a change.
            if (!StringUtils.equalsSafe(prevPrice, positionPrice)) {
                positionOrderData.updatePrice(positionPrice);
                // Without secondary rules, the change counts only when both helpers already show a
                // price.
                initialPricesChanged = !StringUtils.isEmpty(profitTaker.getOrderPriceText()) && !StringUtils.isEmpty(stopLoss.getOrderPriceText());
                if (secondaryRules != null) {
                    Logger2.debug("position price " + positionPrice + " changed/comes with delay, re-run to define InitialPrice", true);
                    profitTaker.createAttachOrder(secondaryRules, record, orderData);
                    stopLoss.createAttachOrder(secondaryRules, record, orderData);
                    initialPricesChanged = true;
                }
            }
        }

        // Syncing only on a real change keeps ordinary record ticks from rebuilding the chart
        // orders.
        if (definedProfitTakerPrice || definedStopLossPrice || initialPricesChanged) {
            Logger2.debug("onRecordChanged definedProfitTakerPrice=" + definedProfitTakerPrice + "; definedStopLossPrice=" +
                    definedStopLossPrice + "  =>  syncAll()", true);
            syncAll();
        }
    }

    /**
     * If the price field is still empty and the secondary order rules are loaded, assigns the price from them.
     */
    private boolean refreshPriceDefined(AttachOrderHelper priceHolder) {
        boolean refreshed = false;
        // Returns true only if the rebuild produced a price text, so a price that is still empty
        // does not trigger a sync.
        if (StringUtils.isEmpty(priceHolder.getOrderPriceText()) && secondaryRules != null) {
            priceHolder.createAttachOrder(secondaryRules, record, orderData);
            refreshed = !StringUtils.isEmpty(priceHolder.getOrderPriceText());
        }
        return refreshed;
    }

    @Override
    public void clearFailedOrderState() {
    }

    /**
     * Most of these callbacks are no-ops; the screen reacts only to failures, submissions and
     * updates of the parent order.
     */
    private OrderEntryCallbacks createOrderCallbacks() {
        return new OrderEntryCallbacks() {
            @Override
            public void onOrderPreviewData(OrderPreviewModel.OrderPreviewInfo info) {
            }

            @Override
            public void orderRequestFailed(String reason) {
                Logger2.error("orderRequestFailed reason=" + reason);
                lastError = reason;
                final Activity activity = activity();
                if (activity != null) {
                    activity.runOnUiThread(() -> activity.showDialog(13));
                }
            }

            @Override
            public void onOrderSubmitted(Long id, String requestText) {
                ExitStrategyActivity activity = (ExitStrategyActivity) activity();
                if (activity != null) {
                    activity.onOrderSubmitted();
                }
            }

            // Requests from this screen come from buildOrderRequest in submitOrder, not from this
            // callback, which returns null.
            @Override
            public Order createOrderRequest(boolean askSendPermission, boolean unSupportedOrderAsWarning) {
                return null;
            }

            @Override
            public View findViewById(int id) {
                return null;
            }

            @Override
            public Activity getActivity() {
                return activity();
            }

            // The first call adopts the preview order as both parentOrder and orderData and asks
            // for secondary rules if the primary rules are in. If they are not, onOrderRulesLoaded
            // asks later, because parentOrder is set by then. Later calls only refresh the chart,
            // the activity and the fill check.
            @Override
            public void updateMainOrderFromOrderData() {
                final OrderStatusSubscription order = presenter.getPreviewHelper().getOrder();
                if (parentOrder == null) {
                    parentOrder = order;
                    orderData = parentOrder;
                    if (orderRules != null) {
                        presenter.requestSecondaryRulesForStatus(order, orderRules);
                    } else {
                        Logger2.error("orderRules not yet loaded - skipped requestSecondaryRules");
                    }
                    if  (secondaryRules != null) {
                        applyRules(secondaryRules);
                    }
                }
                getChart().onOrderUpdated(parentOrder);

                ExitStrategyActivity activity = (ExitStrategyActivity) activity();
                if (activity != null) {
                    activity.onParentOrderUpdated();
                }
                checkFilledStatus();
            }

            @Override
            public void processOrderRules(OrderRulesResponse orderRulesResponse, char p_ordertType) {
            }
        };
    }

    /**
     * Order of steps: the chart lines, then the chart's view of the parent, then the probability
     * request, then the activity refresh, posted to the UI thread.
     */
    private void syncAll() {
        syncChartOrders();
        getChart().onOrderUpdated(parentOrder);
        requestProbabilityIfNeeded();
        final ExitStrategyActivity activity = (ExitStrategyActivity) activity();
        if (activity != null) {
            activity.runOnUiThread(() -> notifyParentOrderLoaded(activity));
        }
    }

    /**
     * Only enabled helpers add their orders; the chart then syncs them against orderData.
     */
    public void syncChartOrders() {
        if (orderData != null) {
            final ArrayList list = new ArrayList<>();
            profitTaker.addIfEnabled(list);
            stopLoss.addIfEnabled(list);
            getChart().syncFromExitTool(list, orderData);
        }
    }

    private static void notifyParentOrderLoaded(ExitStrategyActivity activity) {
        activity.onParentOrderLoaded();
    }

    protected OrderStatusSubscription getCurrentParentOrder() {
        return parentOrder;
    }

    /**
     * Null when the helper is disabled or the primary rules are missing; otherwise the helper's
     * price text parsed by the price rules.
     */
    private Double getDefinedPrice(boolean profitTaker) {
        Double definedPrice = null;
        AttachOrderHelper attachOrderHelper = getPriceHolder(profitTaker);
        if (attachOrderHelper.isEnabled()) {
            String px = attachOrderHelper.getOrderPriceText();
            if (orderRules != null) {
                definedPrice = orderRules.getPriceRules().parseBoxed(px);
            }
        }
        return definedPrice;
    }

    public AttachOrderHelper getPriceHolder(boolean profitTaker) {
        return profitTaker ? this.profitTaker : this.stopLoss;
    }

    public void onMarketDataUpdate(OrderTypeSupplier chart) {
        presenter.setChartSubscription(chart);
    }

    public Record getPresenterRecord() {
        return presenter.getRecord();
    }

    public OrderTypeSupplier getQuoteData() {
        return presenter.getChartSubscription();
    }

    /**
     * Example: profit taker enabled with a valid price and stop loss disabled gives an intent
     * whose profit extra holds that price and whose stop extra is null. With neither price
     * defined, the result is null.
     */
    public Intent buildResultIntent() {
        final Double profitTakerPrice = getDefinedPrice(true);
        final Double stopLossPrice = getDefinedPrice(false);
        final Intent data;
        if (profitTakerPrice != null || stopLossPrice != null) {
            data = new Intent();
            data.putExtra("atws.activity.exit.strategy.profit.taker.price", profitTakerPrice);
            data.putExtra("atws.activity.exit.strategy.stop.loss.price", stopLossPrice);
        } else {
            data = null;
        }
        return data;
    }

    @Override
    public void sendOrder(Long conId, Long orderId, String orderType) {
        refreshHelper.reset();
        // the backend took the exit orders: the presenter's submit ends in the callbacks' onOrderSubmitted
        presenter.submitOrder(conId, orderId, orderType);
    }

    /** Warnings of the order go to the screen's message, one a line. */
    @Override
    public void showWarnings(java.util.Map warnings, Long orderId, Long permanentId, String ocaGroupId, String proposalUuid) {
        // Null or empty warnings leave the current message unchanged.
        if (warnings != null && !warnings.isEmpty()) {
            StringBuilder text = new StringBuilder();
            for (Object warning : warnings.values()) {
                text.append(text.length() > 0 ? "\n" : "").append(warning);
            }
            setMessageState(text.toString());
        }
    }

    @Override
    public void onOrderCancelled() {
        presenter.cancelRequests();
    }

    /**
     * Sends nothing unless the connection is authorized. In order mode it also refuses a parent
     * that is still submitted but has a positive cumulative fill, and shows the partial-fill
     * message instead.
     */
    public void submitOrder() {
        if (ConnectionController.getInstance().isAuthorizedFlag()) {
            // orderId() is non-null only when orderData is the parent order, so the status read
            // next belongs to that parent.
            if (getOrderData().orderId() != null) {
                final OrderStatusSubscription orderStatus = getCurrentParentOrder();
                final Number cumFill = orderStatus.getCumFill();
                if (StringUtils.equalsSafe(orderStatus.getOrdStatus(), OrderStatus.SUBMITTED.getId()) && cumFill != null && cumFill.doubleValue() > 0) {
                    setMessageState(ResourceStrings.getString(R.string.ORDER_HAS_PARTIALLY_FILLED_MSG));
                    return;
                }
            }
            final Order orderRequest = buildOrderRequest();
            if (orderRequest != null) {
                // The input is cleared only after a request has been built, just before it is
                // sent.
                clearInput();
                ConnectionController.getInstance().sendOrderDelete(orderRequest, getMessageHandler());
            } else {
                Logger2.warn("submit ignored - null orderRequest");
            }
        } else {
            Logger2.warn("submit ignored - not logged in");
        }
    }

    /**
     * The exit orders are active for a position, or when the parent is filled or cancelled;
     * otherwise they are built inactive. Most parent fields are copied when a parent exists and
     * stay null otherwise. Returns null if the quantity is unknown.
     */
    private Order buildOrderRequest() {
        final String ticker = record.getTicker();
        final OrderStatusSubscription parentOrder = getCurrentParentOrder();
        OrderDataAccessor orderData = getOrderData();
        boolean activateExitOrder;
        Long parentId = orderData.orderId();
        if (parentId == null) {
            Logger2.debug("createOrderRequest for position", true);
            activateExitOrder = true;
        } else {
            String orderStatus = parentOrder.getOrdStatus();
            if (StringUtils.equalsSafe(orderStatus, OrderStatus.FILLED.getId()) || StringUtils.equalsSafe(orderStatus, OrderStatus.CANCELLED.getId())) {
                activateExitOrder = true;
                Logger2.debug("createOrderRequest createOcaLinkedOrders: order status=" + orderStatus + "; cumFill=" + parentOrder.getCumFill(), true);
            } else {
                activateExitOrder = false;
            }
        }
        // Client order id comes from the parent's aux field; it is null for a position.
        final String clientOrderID = parentOrder == null ? null : parentOrder.getAuxField();
        final String tif = orderData.getTimeInForce();
        // The order-type code is looked up from orderData.getSymbol(); for a position that is the
        // limit code.
        final String orderType = OrderTypeToken.findByCode(orderData.getSymbol()).getCode();
        final String exchange = StringUtils.emptyToNull(orderData.getDestination());

        // Assumes orderRules are loaded; the parent's limit and stop texts below are parsed by
        // these rules.
        final PriceRule priceRules = orderRules.getPriceRules();

        final Character side = orderData.side();

        Number quantity = orderData.getQuantity();
        if (null == quantity) {
            Logger2.error("createOrderRequest error: unknown size");
            return null;
        }
        // For a position this is the absolute position size, so a short position still gives a
        // positive quantity.
        Double totalQuantity = quantity.doubleValue();
        Double hiddenQuantity = parentOrder == null ? null : parentOrder.getDisplaySize();

        final Double price = priceRules.parseBoxed(parentOrder == null ? null : parentOrder.getLimit());
        final Double stopPrice = priceRules.parseBoxed(parentOrder == null ? null : parentOrder.getStop());

        final Double offsetAmount = parentOrder == null ? null : parentOrder.getOffsetAmt();
        final Double offsetPercent = parentOrder == null ? null : parentOrder.getOffsetPct();


        Double trailingAmount = parentOrder == null ? null : parentOrder.getTrailingAmt();

        final Boolean overrideRTH = parentOrder == null ? null : parentOrder.isOutsideRth();
        Character optOpenClose = parentOrder == null ? null : parentOrder.getOptionAcct();
        Double rule80A = parentOrder == null ? null : parentOrder.getRule80A();
        String trailingAmountUnit = parentOrder == null ? null : parentOrder.getTrailingAmtUnit();
        String decisionMaker = parentOrder == null ? null : parentOrder.getDecisionMaker();
        Boolean usePriceMgmtAlgo = parentOrder == null ? null : parentOrder.usePriceManagementAlgo();
        // False for a position, since there is no parent to ask.
        boolean usePsAda = parentOrder != null && parentOrder.isCashQuantity();

        Order order = new Order(tif, ticker, side, totalQuantity, hiddenQuantity, orderType, price, stopPrice, offsetAmount, offsetPercent, trailingAmount, exchange, null, null, parentId, overrideRTH, optOpenClose, clientOrderID, null, Boolean.FALSE, rule80A, trailingAmountUnit, decisionMaker, usePriceMgmtAlgo, usePsAda);
        Boolean hasManualOrderTimeUi = parentOrder == null ? null : parentOrder.getHasManualOrderTimeUi();
        // The manual-time pair is copied only when the parent reports a value; createExitOrder
        // later copies it to each sub-order the same way.
        if (hasManualOrderTimeUi != null) {
            Long manualOrderTime = parentOrder.getManualOrderTime();
            order.setCancelled(hasManualOrderTimeUi);
            order.setSequence(manualOrderTime);
        }
        order.setSide(parentOrder == null ? null : parentOrder.getAllocationMethod());
        order.setAveragePrice(parentOrder == null ? null : parentOrder.getAllocationPercentage());

        order.setQuoteId(parentOrder == null ? null : parentOrder.getOrderOrigin());
        order.setSymbol(parentOrder == null ? null : parentOrder.getMuniCompliance());
        // createExitOrder reads this flag to decide whether each sub-order gets a sequence value.
        order.setActive(activateExitOrder);
        String json = parentOrder == null ? null : parentOrder.getOrderJsonPayload();
        // The order conditions are parsed from the parent's JSON payload, and only their data part
        // is re-serialized onto the request, and only when the conditions are not blank.
        if (StringUtils.isNotEmpty(json)) {
            final Gson gson = new GsonBuilder().create();
            final OrderConditionsMessage ordersConditions = gson.fromJson(json, OrderConditionsMessage.class);
            if (ordersConditions != null && !Logger2.isBlank(ordersConditions.getData().getConditions())) {
                order.setAttributeText(new GsonBuilder().create().toJson(ordersConditions.getData()));
            }
        }
        // The sub-orders are added last, because createExitOrder reads fields set above on the
        // parent request.
        createExitOrders(order);

        return order;
    }

    private void createExitOrders(Order order) {
        if (profitTaker.isEnabled()) {
            createProfitTakerOrder(order);
        }
        if (stopLoss.isEnabled()) {
            createStopLossOrder(order);
        }
    }

    /**
     * Profit taker: a LIMIT sub-order with stop price 0 and the helper's price as the limit.
     */
    private void createProfitTakerOrder(Order request) {
        final double profitTakerPrice = getPriceFromRules(profitTaker);
        createExitOrder(request, 0, OrderTypeToken.LIMIT, profitTakerPrice);
    }

    /**
     * Stop loss: a STOP sub-order with the helper's price as the stop and limit 0.
     */
    private void createStopLossOrder(Order request) {
        final double stopLossPrice = getPriceFromRules(stopLoss);
        createExitOrder(request, stopLossPrice, OrderTypeToken.STOP, 0);
    }
    /**
     * Every exit sub-order is GTC, outside extended hours and without the deep algo; side,
     * exchange, review flag and auto flag come from the parent request.
     */
    private void createExitOrder(Order parentOrder, double pStopPrice, OrderTypeToken pProfitTaker, double pLimitPrice) {
        String tif = TimeInForce.GTC.getCode();
        final Boolean extendedHours = false;
        final Boolean deepAlgoSelected = false;
        final char character = OrderEntryDataHolder.sideChar(parentOrder.getKind());
        final Boolean reviewed = parentOrder.getReviewed();
        final String exchange = parentOrder.getExchange();
        final boolean auto = parentOrder.isAuto();
        String sequence;
        // An inactive parent passes its timestamp as the sequence, or its trader value when there
        // is no timestamp; an active parent passes null.
        if (!parentOrder.getActive()) {
            Long timestamp = parentOrder.getTimestamp();
            sequence = timestamp != null ? timestamp.toString() : parentOrder.getTrader();
        } else {
            sequence = null;
        }
        // Example: both sub-orders built in millisecond 1000: the first gets group "1000", and the
        // second sees 1000 equal to lastTimestamp and gets "1001".
        long time = System.currentTimeMillis();
        if (time == lastTimestamp) {
            time++;
        }
        final String ocaGroup = Long.toString(time);
        lastTimestamp = time;
        Order order = Order.create(parentOrder.getAccount(), parentOrder.getOrderId(), parentOrder.getBid(), parentOrder.getSide(), parentOrder.getLimit(), null, pProfitTaker, character, pLimitPrice, pStopPrice, ocaGroup, sequence, tif, extendedHours, deepAlgoSelected, exchange, reviewed, auto);
        Boolean forceManual = parentOrder.getCancelled();
        if (forceManual != null) {
            Long seq = parentOrder.getSequence();
            order.setCancelled(forceManual);
            order.setSequence(seq);
        }
        order.setQuoteId("mexit");
        parentOrder.addSubOrder(order);
    }

    /**
     * Parses the attached order's own price text with the primary price rules.
     */
    private double getPriceFromRules(AttachOrderHelper priceHolder) {
        String priceText = priceHolder.getAttachedOrder().getPriceText();
        return orderRules.getPriceRules().parseDouble(priceText);
    }

    @Override
    public SubscriptionDelegate createState() {
        // The only place chartHolder is set; getChart and getChartSubscription depend on it.
        chartHolder = new ExitStrategyChartSubscription(this);
        return chartHolder;
    }

    public ChartSubscription getChartSubscription() {
        return chartHolder;
    }

    /**
     * The toast needs both rule sets and a status that differs from the last one seen.
     * lastOrderStatus is updated either way, so a fill seen before the rules loaded produces no
     * toast later.
     */
    private void checkFilledStatus() {
        if (parentOrder != null) {
            final String ordStatus = parentOrder.getOrdStatus();
            if (hasAllRules() && !StringUtils.equalsSafe(lastOrderStatus, ordStatus)) {
                if (OrderStatus.FILLED.getId().equals(ordStatus)) {
                    statusHelper.setToast(ResourceStrings.getString(R.string.ORDER_HAS_BEEN_FILLED), 1);
                }
            }
            lastOrderStatus = ordStatus;
        }
    }

    public boolean hasAllRules() {
        return orderRules != null && secondaryRules != null;
    }

    @Override
    public void refresh() {
        // skip
    }

    @Override
    public void handleOrderUpdate(Long conId, Long orderId, boolean p_isCancelled) {
        // skip
    }

    @Override
    public void onDecisionMakerSelected() {
        presenter.onDecisionMaker();
    }

    /**
     * Only helpers without a chart line are priced, the profit taker first and then the stop loss,
     * and the response is read back by index in that same order. Nothing is sent unless the record
     * reports an estimated price range.
     */
    public void requestProbabilityIfNeeded() {
        if (orderRules == null) {
            Logger2.error("ignore requestProbabilityIfNeeded - no orderRules");
            return;
        }
        final Boolean estimatedPriceRangeAvailable = record.estimatedPriceRangeAvailable();
        if (StringUtils.equalsBoolean(estimatedPriceRangeAvailable, Boolean.TRUE)) {
            final ChartLine chartProfitTaker = profitTaker.getChartLine();
            final ChartLine chartStopLoss = stopLoss.getChartLine();
            final PriceRule priceRules = orderRules.getPriceRules();
            final List<String> prices = new ArrayList<>();
            if (chartProfitTaker == null) {
                // The price text is parsed by the rules and sent as a plain double string.
                prices.add(Double.toString(priceRules.parseDouble(profitTaker.getOrderPriceText())));
            }
            if (chartStopLoss == null) {
                prices.add(Double.toString(priceRules.parseDouble(stopLoss.getOrderPriceText())));
            }
            if (!prices.isEmpty()) {
                String ticker = record.getTicker();
                long currentTimeMillis = System.currentTimeMillis();
                // The probabilities are asked for the horizon of the chart's estimated price range (ESTIMATE_WINDOW after now).
                long expiredTime = currentTimeMillis + ChartTraderModel.ESTIMATE_WINDOW;

                final IPriceProbabilityProcessor processor = new IPriceProbabilityProcessor() {
                    @Override
                    public void fail(String reason) {
                        Logger2.error("IPriceProbabilityProcessor.fail: reason=" + reason);
                    }

                    @Override
                    public void onProbabilities(List<ChartLine> probabilities) {
                        // Example: the profit taker already has a line, so only the stop-loss
                        // price was sent, and index 0 goes to the stop loss.
                        if (!probabilities.isEmpty()) {
                            int probabilityIndex = 0;
                            if (chartProfitTaker == null) {
                                probabilityIndex = setProbability(probabilities, probabilityIndex, profitTaker);
                            }
                            if (chartStopLoss == null) {
                                setProbability(probabilities, probabilityIndex, stopLoss);
                            }
                            final ExitStrategyActivity activity = (ExitStrategyActivity) activity();
                            if (activity != null) {
                                activity.onPriceProbabilityLoaded();
                            }
                        } else {
                            Logger2.error("IPriceProbabilityProcessor.onProbabilities: no probabilities comes from server");
                        }
                    }

                    // The index advances even when an entry is missing or null, so the next helper
                    // keeps its own slot.
                    private int setProbability(List<ChartLine> probabilities, int probabilityIndex, AttachOrderHelper priceHolder) {
                        if (probabilityIndex < probabilities.size()) {
                            if (probabilities.get(probabilityIndex) != null) {
                                priceHolder.setChartLine(probabilities.get(probabilityIndex));
                            } else {
                                Logger2.error("Null(-> not parcelable) probability arrived from server for index = " + probabilityIndex);
                            }
                        } else {
                            Logger2.error("no price probability comes from server for index=" + probabilityIndex);
                        }
                        probabilityIndex++;
                        return probabilityIndex;
                    }
                };
                ConnectionController.getInstance().sendAlertRequest(processor, ticker, expiredTime, prices);
            }
        } else {
            Logger2.debug("requestProbabilityIfNeeded ignored: estimatedPriceRangeAvailable=" + estimatedPriceRangeAvailable + " for serverId=" + record.getServerId(), true);
        }
    }

    public void resumeRequests() {
        presenter.enableSnapshot();
    }

    /**
     * Order-data view of the open position: side from the constructor, price and quantity from the
     * record or portfolio, and orderId null, which marks position mode for submitOrder and
     * buildOrderRequest.
     */
    private class PositionOrderData implements OrderDataAccessor {
        private String currentPrice;
        private String initialPrice;
        private final char side;

        public PositionOrderData(char side) {
            this.side = side;
        }

        @Override
        public String getOrderType() {
            return getRecord().getContractKey();
        }

        @Override
        public String averagePrice() {
            return getPositionPrice();
        }

        /**
         * With a symbol, the average price of the portfolio entry found by it; otherwise the
         * record's average price. Once rules are loaded it is reformatted through them, and text
         * that does not parse is returned unchanged.
         */
        String getPositionPrice() {
            String price;
            if (StringUtils.isNotEmpty(symbol)) {
                final AccountPortfolio accountPorfolio = getRecord().getPartitionAllocationData().findById(symbol);
                price = accountPorfolio != null ? accountPorfolio.getAvgPrice() : null;
            } else {
                price = getRecord().avgPrice();
            }

            // formatting the price by the price rules
            if (StringUtils.isNotEmpty(price) && orderRules != null) {
                final PriceRule pr = orderRules.getPriceRules();
                try {
                    double priceDbl = Double.parseDouble(price);
                    final PriceValue val = pr.toPriceValue(priceDbl);
                    price = val.toString();
                } catch (NumberFormatException e) {
                }
            }
            return price;
        }

        @Override
        public boolean isCashQuantity() {
            return false;
        }

        @Override
        public String getSymbol() {
            // buildOrderRequest looks up the request's order type from this value.
            return OrderTypeToken.LIMIT.getCode();
        }

        @Override
        public String getDestination() {
            return TimeInForce.GTC.getCode();
        }

        @Override
        public Number getQuantity() {
            // Null when the position value cannot be resolved, which makes buildOrderRequest
            // return null.
            Double positionValue = NumberUtils.toDouble(PositionSectionBase.resolvePositionValue(getRecord(), symbol));
            return positionValue == null ? null : Math.abs(positionValue);
        }

        @Override
        public String getTimeInForce() {
            return ConnectionController.getInstance().getCurrentAccount().getAccountId();
        }

        /** The position's account: the current one, which getTimeInForce hands the request as its account. */
        @Override
        public String getAccount() {
            return getTimeInForce();
        }

        @Override
        public Long orderId() {
            return null;
        }

        @Override
        public Character side() {
            return side;
        }

        @Override
        public String getPrice() {
            return currentPrice;
        }

        /**
         * currentPrice follows each update, while initialPrice keeps the first non-null value
         * unless setExchange replaces it; getExchange returns that value.
         */
        public void updatePrice(String currentPrice) {
            this.currentPrice = currentPrice;
            if (initialPrice == null) {
                this.initialPrice = currentPrice;
            }
        }

        @Override
        public String getExchange() {
            return this.initialPrice;
        }

        @Override
        public void setExchange(String val) {
            this.initialPrice = val;
        }
    }
}
