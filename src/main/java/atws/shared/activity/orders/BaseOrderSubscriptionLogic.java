/*
 * Holds the shared state and request flow for an order entry screen: it asks the connection for
 * order rules, keeps the latest rules, preview and cost report, and drives tasks that the screen
 * host runs and releases. A rules request goes out through sendRulesRequest with a
 * RulesRequestCallback. Its answer comes back through RulesResponsePoster and
 * RulesResponseHandler, which store orderRules and call the on* hooks that subclasses override.
 * OrderPreviewTask asks for a preview, and its answer fills orderPreview and costReportJson.
 * submitCostReport then saves that report with a timed HTTP call before sendCostReport passes the
 * order to the connection's sendOrderDelete. The fields requestId and rulesRequestId and the
 * preview task's previewRequestId mark requests in flight, and cancelRequests drops all three.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import app.flags.FlagSet;
import preview.OrderPreviewCallback;
import app.flags.OrderPreviewModel;
import preview.OrderPreviewRequest;
import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;
import app.orders.group.OcaGroup;
import app.tagging.FieldTags;

import atws.shared.activity.base.ActivityHost;
import atws.shared.app.AppWorkerThread;
import atws.shared.orders.OrderStatus;
import atws.shared.util.BaseUIUtil;

import control.ConnectionController;
import control.Record;
import control.Side;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import messages.InvalidDataException;

import app.contracts.ConidExchange;
import app.contracts.SecType;

import httptask.HttpTaskQueue;
import httptask.HttpTask;

import orders.AlgoConfigManager;
import orders.AlgoConfigResponse;
import orders.Order;
import orders.OrderFailResponse;
import orders.OrderFields;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderSizeRules;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import resources.StringIds;

import text.StringUtils;

import utils.FeatureDef;
import utils.Logger2;
import utils.ResultCallback;
import utils.UrlParams;

public abstract class BaseOrderSubscriptionLogic {
    /**
     * Cost options sent with rules requests for bond records; the constructor gives every other
     * record an empty IntFlags instead.
     */
    public static final IntFlags DEFAULT_COST_OPTIONS = new IntFlags(
            MarketDataField.FIELD_15,
            MarketDataField.FIELD_16,
            MarketDataField.FIELD_166,
            MarketDataField.FIELD_18);
    /**
     * When this feature is enabled, a preview answer that carries a report JSON first opens an
     * editor dialog for that JSON, and the answer is handled only once the dialog is dismissed.
     */
    public static final FeatureDef EU_COSTS_DEBUG_TITLE = new FeatureDef.NamedFeature("Debug EU Costs report");

    public final OrderRequestBuilder params;
    public final OrderSubscriptionLogic ui;
    /**
     * Last preview answer that had a preview, set by OrderPreviewTask and cleared by
     * clearOrderPreview; submitCostReport saves the report only while both this and costReportJson
     * are set.
     */
    public OrderPreviewModel.OrderPreviewInfo orderPreview;
    public OrderRulesResponse orderRules;
    /**
     * Order being watched; set only by the first initPreview call, and when it is null
     * OrderSubmitTask.onSuccess reports fallbackOrderId instead.
     */
    public Long orderId;
    /**
     * Replaced as a whole by algoListener.onEmpty (clear, then addAll); being a
     * CopyOnWriteArrayList, a reader iterating it during that replacement walks a stable snapshot.
     */
    public final Collection algoConfigs;
    /**
     * Id of the rules request in flight; each new send first passes the old id to sendFyi, and the
     * id is cleared by either callback path and by cancelRequests.
     */
    public String requestId;
    /**
     * Side code of the order, Side.none's code when the builder gives none; RulesResponseHandler
     * drops rules answers whose request used a different code.
     */
    public char orderSource;
    public JSONObject costReportJson;
    public Timer costReportTimer;
    public IntFlags costOptions;
    public final ActivityHost.ActivityHandler initialRequestTask;
    public final ActivityHost.ActivityHandler secondaryRequestTask;
    public OrderSubmitTask submitTask;
    public OrderPreviewTask previewTask;
    /**
     * Counts preview success, save invoked, save failed and save timeout; sendCostReport folds
     * them into the order's priority.
     */
    public final FlagSet costReportStats = new FlagSet();
    /**
     * Holds the id returned by the algo collection request, and is passed to sendFyi on each new
     * rules send and in cancelRequests.
     */
    public String rulesRequestId;
    /**
     * Created once by initPreview and null before that, which is why callers test
     * getPreviewHelper() for null.
     */
    public OrderSubmitter previewState;
    public final CostSaveTask saveCostTask;
    public OrderEntryCallbacks view;

    /**
     * The order of steps matters: ui must be read from params before the tasks are built, because
     * each task is created through ui (ui.new or ui.super).
     */
    public BaseOrderSubscriptionLogic(OrderRequestBuilder params) {
        algoConfigs = new CopyOnWriteArrayList();
        this.params = params;
        ui = params.getOrderSubscription();
        final Character character = params.getCharacter();
        orderSource = character != null ? character : Side.none.getCode();
        setView2(params.getProvider());
        // Example: a record whose sec type code maps to SecType.BOND gets DEFAULT_COST_OPTIONS,
        // and any other record gets an empty IntFlags.
        costOptions = SecType.BOND.equals(SecType.fromCode(params.getRecord().getSecType())) ? DEFAULT_COST_OPTIONS : new IntFlags();
        initialRequestTask = ui.new Subscription();
        // When its Runnable runs, the secondary task releases itself on the host and refreshes the
        // screen; the preview-enabled flag is read once, here.
        secondaryRequestTask = ui.new ActivityHandler(ui.isPreviewEnabled(), new Runnable() {
            @Override
            public void run() {
                ui.releaseState(secondaryRequestTask);
                ui.refresh();
            }
        });
        submitTask = new OrderSubmitTask();
        previewTask = new OrderPreviewTask();
        saveCostTask = new CostSaveTask();
    }

    public static ConnectionController connection() {
        return ConnectionController.getInstance();
    }

    /** The same as connection(). */
    public static ConnectionController instance() {
        return connection();
    }

    /**
     * Gives the view a preview callback with an empty info, used when an answer carries messages
     * or a preview request ends without data.
     */
    public void notifyEmptyPreview() {
        getPreviewView().onOrderPreviewData(new OrderPreviewModel.OrderPreviewInfo());
    }

    public FlagSet getCostStats() {
        return costReportStats;
    }

    /**
     * Adds an "FG" array to presetsJson, which is changed in place, or to a new object. "JPS" is
     * always added; "CLS" when the enabled flag is true; "SCN" and "SBR" for secondary types, plus
     * "BR" when the stored rules' price increment rules are converted; and "OCA" when the
     * outside-RTH flag is true. Returns null on a JSONException. Example: an initial type with
     * both flags false gives {"FG":["JPS"]}.
     */
    public final JSONObject buildRulesJson(OrderRulesType type, JSONObject presetsJson) {
        try {
            final JSONObject requestJSON = presetsJson != null ? presetsJson : new JSONObject();
            final JSONArray featGroups = new JSONArray();
            featGroups.put("JPS");
            if (Logger2.isTrue(params.getEnabledFlag(), false)) {
                featGroups.put("CLS");
            }
            if (OrderRulesType.secondary(type)) {
                featGroups.put("SCN");
                featGroups.put("SBR");

                final OrderRulesResponse response = getOrderRulesResponse();
                if (response != null && response.getPriceIncrementRules() != null && response.getPriceIncrementRules().isConverted()) {
                    featGroups.put("BR");
                }
            }
            if (Logger2.isTrue(params.getOutsideRth(), false)) {
                featGroups.put("OCA");
            }
            requestJSON.put("FG", featGroups);
            return requestJSON;
        } catch (JSONException e) {
            Logger2.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * An answer that carries messages is turned into a CQE request with its fail response, and the
     * view gets an empty preview; only an answer without messages reaches the view as it is.
     */
    public void handlePreviewData(final OrderPreviewModel.OrderPreviewInfo data) {
        final List messages = data.getMessages();
        if (!messages.isEmpty()) {
            ui.requestCqeFromMessages(messages, data.getFailResponse());
            notifyEmptyPreview();
        } else {
            getPreviewView().onOrderPreviewData(data);
        }
    }

    public Collection getAlgoConfigsList() {
        return algoConfigs;
    }

    @SuppressWarnings("SameParameterValue")
    public void initPreview(Long orderId, boolean isRegisterMode) {
        if (previewState == null) {
            this.orderId = orderId;
            previewState = new OrderSubmitter(params.getMyInterface(), this.orderId);
            ui.postAction(new Runnable() {
                @Override
                public void run() {
                    refreshPreview();
                }
            });
            onPreviewInit();
            if (ui.activity() != null) {
                // The flag is ORed with the order's message state, so either one makes
                // registration use register mode.
                isRegisterMode = previewState.getOrder().hasOrderMessage() | isRegisterMode;
                previewState.register(isRegisterMode);
            }
        }
    }

    /**
     * Hook for subclasses, called after refreshPreview is posted and before the submitter
     * registers.
     */
    public void onPreviewInit() {
    }

    /**
     * Same params.getPrice() value that RulesResponseHandler checks for INITIAL_LIMIT answers.
     */
    public Double getAvailableFunds() {
        return params.getPrice();
    }

    public void onAlgoConfigsUpdated() {
    }

    public void onAlgoDetailsUpdated() {
    }

    /**
     * Hook called by OrderSubmitTask.execute, always with newId set to true.
     */
    public void onSubmitRetry(Long fallbackOrderId, Long fallbackPresetId, boolean newId) {
    }

    /**
     * Same flag that adds "CLS" to the rules request body and is passed to sendOrderWithConfig.
     */
    public boolean isClsEnabled() {
        return Logger2.isTrue(params.getEnabledFlag(), false);
    }

    public boolean isDebugEnabled() {
        return Logger2.isTrue(params.getConfirmed(), false);
    }

    /**
     * Expects previewState to be set; initPreview posts this only after creating it.
     */
    public final void refreshPreview() {
        previewState.attachListener(view);
    }

    public String getLocalOrderId() {
        return view.localOrderId();
    }

    /**
     * Hook called after each accepted rules answer, and on resume with the stored rules retyped as
     * ON_RESUME.
     */
    public void onRulesRefreshed(OrderRulesResponse response, char orderSource) {
    }

    public void onRulesFailed() {
    }

    public void onRulesReceived(@SuppressWarnings("unused") OrderRulesResponse response) {
    }

    /**
     * True only for a strict answer to an initial-type request; RulesResponseHandler then saves
     * the cost record for the request's record.
     */
    public boolean isInitialResponse(OrderRulesResponse response, OrderRulesType type) {
        return response.isStrict() && OrderRulesType.initial(type);
    }

    public Long getOrderIdValue() {
        return orderId;
    }

    public String getAccountId() {
        return params.getComment();
    }

    public OrderRulesResponse getOrderRulesResponse() {
        return orderRules;
    }

    /**
     * Paired with onActivityStart and onActivityResume, this keeps the view attached as listener
     * only between start or resume and pause.
     */
    public void onActivityPause(Activity activity) {
        if (getPreviewHelper() != null) {
            getPreviewHelper().clearListener();
        }
    }

    public void onActivityStart(Activity activity) {
        if (getPreviewHelper() != null) {
            getPreviewHelper().attachListener(view);
        }
    }

    /**
     * Besides attaching the view again, replays the stored rules to onRulesRefreshed; this
     * overwrites their stored type with ON_RESUME.
     */
    public void onActivityResume(atws.activity.base.BaseActivity activity) {
        if (getPreviewHelper() != null) {
            getPreviewHelper().attachListener(view);
        }
        if (orderRules != null) {
            orderRules.setOrderRulesType(OrderRulesType.ON_RESUME);
            onRulesRefreshed(orderRules, orderSource);
        }
    }

    public Record getRecord() {
        return params.getRecord();
    }

    /**
     * Sets only the conid, so exchange and secType keep whatever earlier calls left; the
     * collection request id is stored in rulesRequestId.
     */
    public final void saveCostRecord(Record record) {
        saveCostTask.conid = record.getConidExchange();
        saveCostTask.requestCollection();
    }

    /**
     * The answer to this parameter request arrives at algoListener.onParams.
     */
    public void saveCostRecordFor(Record record, String exchange) {
        saveCostTask.conid = record.getConidExchange();
        saveCostTask.exchange = exchange;
        saveCostTask.secType = record.getSecType();
        saveCostTask.loadParams();
    }

    /**
     * Skips the request only when fields exist with an empty orderId and the status is null or
     * done; the status is the basis only for active fields. Example: inactive fields with no
     * orderId give a null status and no request. Null fields always start the preview task.
     */
    public void requestPreviewIfActive(OrderFields orderFields) {
        final Object status = orderFields != null && orderFields.isActive() ? orderFields.getBasis() : null;
        if (orderFields != null && !StringUtils.isNotEmpty(orderFields.orderId()) && (status == null || OrderStatus.orderDone(status.toString()))) {
            Logger2.debug(String.format("OrderSubscriptionLogic ignored to request Order preview since order status is '%s'", status), true);
        } else {
            previewTask.start();
        }
    }

    public void clearOrderPreview() {
        orderPreview = null;
    }

    public void startInitialRules() {
        startRulesRequest(OrderRulesType.INITIAL);
    }

    /**
     * Non-secondary types such as INITIAL start initialRequestTask and secondary types start
     * secondaryRequestTask; requestRules later releases the matching task.
     */
    public void startRulesRequest(OrderRulesType type) {
        if (!OrderRulesType.secondary(type)) {
            initialRequestTask.start();
        } else {
            secondaryRequestTask.start();
        }
    }

    /**
     * The values are stored on the one shared submitTask, so a second submit before the first
     * completes overwrites its fallbacks and key.
     */
    public void submitOrder(Long fallbackOrderId, Long fallbackPresetId, String orderReqKey) {
        submitTask.setFallbackOrderId(fallbackOrderId);
        submitTask.setOrderKey(orderReqKey);
        submitTask.setFallbackPresetId(fallbackPresetId);
        submitTask.start();
    }

    /**
     * When the size rules report an error, opens a dialog that cannot be cancelled and whose OK
     * finishes the activity.
     */
    public void checkSizeRules() {
        final OrderSizeRules osr = getOrderRulesResponse().getSizeRules();
        if(osr != null && osr.getError() != null) {
            new CloseOrderDialogTask().start();
        }
    }

    /** The order's side code, as the builder gives it (Side.none's code without one). */
    public char side() {
        return orderSource;
    }

    /**
     * Returns the same value as side().
     */
    public char getOrderSourceChar() {
        return orderSource;
    }

    public void setOrderSourceChar(char orderSource) {
        this.orderSource = orderSource;
    }

    public OrderSubmitter getPreviewHelper() {
        return previewState;
    }

    /** The screen's host takes this logic up: the preview listener is attached again, as on the activity's start. */
    public void bind(atws.activity.base.SubscriptionHost subscriber) {
        onActivityStart(ui.activity());
    }

    /** The screen lets go of this logic: as on the activity's pause. */
    public void unbind(Activity activity) {
        onActivityPause(activity);
    }

    /** Watches the status of the order (orderId; parentId is the order it belongs to) through the preview helper. */
    public void startStatusSubscription(Long orderId, Long parentId, boolean restart) {
        // restart becomes initPreview's register flag; since initPreview works only once, later
        // calls change nothing.
        initPreview(orderId, restart);
    }

    /** The order's fields are built again from the current rules; nothing holds them here. */
    public void updateOrderData() {
    }

    /** The screen asked for a reset of its subscription; nothing more to drop here. */
    public void onSubscriptionReset() {
    }

    /** Ends the order status subscription that startStatusSubscription began. */
    public void unsubscribe() {
        if (previewState != null) {
            previewState.unregister();
        }
    }

    /**
     * Uses the logic's own costOptions and no presets.
     */
    public void requestRulesFor(Record record, char sourceChar, OrderRulesType type) {
        sendRulesRequest(record, sourceChar, type, null, costOptions);
    }

    /**
     * A null type is only logged. Otherwise the matching task starts, the previous requestId and
     * rulesRequestId are passed to sendFyi, and the id of the new request replaces requestId.
     */
    public void sendRulesRequest(Record record, char sourceChar, OrderRulesType type, JSONObject presetsJson, IntFlags costOptions) {
        if (type != null) {
            final String conidEx = record.conidEx();
            Logger2.debug("Requesting rules for conidEx=" + conidEx, true);
            startRulesRequest(type);
            connection().sendFyi(requestId);
            connection().sendFyi(rulesRequestId);
            requestId = connection().sendOrderWithConfig(conidEx, sourceChar, buildRulesJson(type, presetsJson),
                    new RulesRequestCallback(this, type, conidEx, sourceChar, record), costOptions,
                    Logger2.isTrue(params.getEnabledFlag(), false));
        } else {
            Logger2.error("Order rules request type is null! Cannot request order rules.");
        }
    }

    /**
     * Only secondary types with non-null presets are sent, and always with null cost options.
     */
    public void requestSecondaryRules(OrderRulesType orderType, JSONObject presetsJson) {
        if (!OrderRulesType.secondary(orderType)) {
            Logger2.error("OrderSubscription invalid non secondary request type! " + orderType, new Exception());
        } else if (presetsJson == null) {
            Logger2.error("OrderSubscription null secondary presets JSON! ", new Exception());
        } else {
            sendRulesRequest(
                    getRecord(),
                    getOrderSourceChar(),
                    orderType,
                    presetsJson,
                    null);
        }
    }

    /**
     * Stops any save timeout, then puts the combined stats into the order's priority when they are
     * set. It loads the "data" object of the cost report into the order's attributes, with the
     * ui's report taking precedence over costReportJson. Finally it passes the order and callback
     * to sendOrderDelete. When "data" is missing, the error is logged and loadAttributes receives
     * null.
     */
    public final void sendCostReport(Order req, OrderSubmitCallback callback) {
        cancelCostTimer();
        final int flags = costReportStats.getCombinedFlags();
        if (!StringUtils.isUnset(flags)) {
            req.setPriority(flags);
            Logger2.debug("BaseOrderSubscriptionLogic reporting costReportStats:" + costReportStats, true);
        }
        JSONObject costJobj = costReportJson;
        if (ui.getCostReport() != null) {
            costJobj = ui.getCostReport();
        }
        if (costJobj != null) {
            JSONObject itemJobj = null;
            try {
                itemJobj = costJobj.getJSONObject("data");
            } catch (JSONException e) {
                Logger2.err(e);
            }
            req.loadAttributes(itemJobj);
        }

        ConnectionController.getInstance().sendOrderDelete(req, callback);
    }

    /**
     * With both a preview and a report, the report is saved first, and then save success, save
     * failure or timeout each lead to sendCostReport on the UI or platform thread. The processed
     * flag in CostSaveRestCallback lets only the first of these reach the callback. Without a
     * preview or a report, the order is sent at once.
     */
    public void submitCostReport(final Order order, final OrderSubmitCallback callback) {
        if (orderPreview != null && costReportJson != null) {
            cancelCostTimer();
            final ICostReportCallback.CostReportType costReportType = ICostReportCallback.CostReportType.SAVE;
            ICostReportCallback cbk = new CostReportCallback(new ResultCallback() {
                @Override
                public void onSuccess(Object data) {
                    onSuccessString((String) data);
                }

                public void onSuccessString(final String result) {
                    BaseUIUtil.runOnUiThreadOrPlatform(new Runnable() {
                        @Override
                        public void run() {
                            afterSave(order, callback);
                        }
                    });
                }

                public final void afterSave(Order order, final OrderSubmitCallback callback) {
                    costReportStats.addSaveInvoked();
                    sendCostReport(order, callback);
                }

                @Override
                public void onFailure(String error) {
                    BaseUIUtil.runOnUiThreadOrPlatform(new Runnable() {
                        @Override
                        public void run() {
                            afterFailure(order, callback);
                        }
                    });
                }

                public final void afterFailure(Order order, OrderSubmitCallback callback) {
                    costReportStats.addSaveFailed();
                    sendCostReport(order, callback);
                }
            });

            // Each call makes a new Timer; the cancelCostTimer call above drops an earlier one.
            costReportTimer = new Timer();
            final int DEFAULT_TIMEOUT_SECONDS = 2;
            final int MAX_TIMEOUT_SECONDS = 10;
            // Example: a timeout value of "5" gives 5000 ms, "30" is capped to 10 and gives 10000
            // ms, and a value that parseIntOrDefault turns into its default gives 2000 ms.
            final int timeoutMs = Math.min(Logger2.parseIntOrDefault(orderPreview.getTimeoutValue(), DEFAULT_TIMEOUT_SECONDS), MAX_TIMEOUT_SECONDS) * 1000;
            costReportTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    BaseUIUtil.runOnUiThreadOrPlatform(new Runnable() {
                        @Override
                        public void run() {
                            onTimeout(cbk, timeoutMs);
                        }
                    });
                }

                // Counts the timeout, stops the timer and fails through cbk, so the order still
                // goes out through afterFailure unless the save has already answered.
                public final void onTimeout(ICostReportCallback cbk, int timeoutMs) {
                    costReportStats.addSaveTimeout();
                    cancelCostTimer();
                    cbk.onFailure(String.format("Cost report timeout(%s ms)", timeoutMs));
                }
            }, timeoutMs);

            // Sent only after the timer is armed, so a save that never answers still ends in a
            // timeout.
            OrderEntryUtils.sendCostReportRequest(
                    getRecord().getSecType(),
                    costReportJson,
                    costReportType,
                    cbk);
        } else {
            sendCostReport(order, callback);
        }
    }

    /**
     * Passes each in-flight id to sendFyi, clears both ids, and cancels the preview request as
     * well.
     */
    public void cancelRequests() {
        final ConnectionController ctrl = ConnectionController.getInstance();
        ctrl.sendFyi(requestId);
        ctrl.sendFyi(rulesRequestId);
        requestId = null;
        rulesRequestId = null;
        previewTask.cancelPreviewRequest();
    }

    /** The logic is done with: its requests and the cost timer end. */
    public void cleanup() {
        cancelRequests();
        cancelCostTimer();
    }

    /** The order's status came (its decision maker is known); the logic itself has nothing more to do by default. */
    public void onDecisionMaker() {
    }

    public OrderEntryCallbacks getPreviewView() {
        return view;
    }

    public void setView2(OrderEntryCallbacks provider) {
        this.view = provider;
    }

    /**
     * Does nothing when no timer is set; the field is nulled so a later call sees none.
     */
    public final void cancelCostTimer() {
        if (costReportTimer != null) {
            costReportTimer.cancel();
            costReportTimer = null;
        }
    }

    public void requestInitialRules() {
        requestRules(OrderRulesType.INITIAL);
    }

    /**
     * On the worker thread, releases the task that matches the type and refreshes the screen, but
     * only once rules exist and either no submitter exists yet or its order has an order message.
     * When AppWorkerThread has no instance, nothing runs.
     */
    public void requestRules(final OrderRulesType orderRulesType) {
        Runnable refreshTask = new Runnable() {
            @Override
            public void run() {
                if (getOrderRulesResponse() != null && (previewState == null || previewState.getOrder().hasOrderMessage())) {
                    if (!OrderRulesType.secondary(orderRulesType)) {
                        ui.releaseState(initialRequestTask);
                    } else {
                        ui.releaseState(secondaryRequestTask);
                    }
                    ui.refresh();
                }
            }
        };
        final AppWorkerThread workerThread = AppWorkerThread.getInstance();
        if (workerThread != null) {
            workerThread.execute(refreshTask);
        }
    }

    /**
     * Each callback first releases saveCostTask on the host; onEmpty replaces the whole stored
     * list, while onParams updates one stored algo in place.
     */
    public final AlgoConfigManager.AlgoConfigCallback algoListener = new AlgoConfigManager.AlgoConfigCallback() {
        @Override
        public void onError(String msg) {
            ui.releaseState(saveCostTask);
            Logger2.error("BaseOrderSubscriptionLogic.requestAlgoConfigList failed:" + msg);
        }

        @Override
        public void onParams(final AlgoConfigResponse.Algo newAlgo) {
            Logger2.info("BaseOrderSubscriptionLogic.onIbAlgoDetails:" + newAlgo);
            ui.releaseState(saveCostTask);
            // Filters a copy of the list for algos with the same id; only the first match gets the
            // new parameters, and with no match the list is left as it is.
            List items = BaseUIUtil.filterListByPredicate(new ArrayList<>(algoConfigs),
                    item -> StringUtils.equal(newAlgo.getId(), ((AlgoConfigResponse.Algo) item).getId()));
            if (!Logger2.isEmptyList(items)) {
                AlgoConfigResponse.Algo oldAlgo = (AlgoConfigResponse.Algo) items.get(0);
                oldAlgo.replaceParameters(newAlgo.getParameters());
            }
            onAlgoDetailsUpdated();
        }

        @Override
        public void onEmpty(Collection algoResolveIds) {
            ui.releaseState(saveCostTask);
            algoConfigs.clear();
            algoConfigs.addAll(algoResolveIds);
            onAlgoConfigsUpdated();
            if (Logger2.isDebugEnabled()) {
                Logger2.info("BaseOrderSubscriptionLogic.requestAlgoConfigList:");
                for (AlgoConfigResponse.Algo algo : (Collection<AlgoConfigResponse.Algo>) algoResolveIds) {
                    Logger2.info(algo.toString());
                }
            }
        }
    };

    /**
     * Its fields are set by saveCostRecord or saveCostRecordFor just before a request, and each
     * request first calls unsubscribe.
     */
    public class CostSaveTask extends ActivityHost.Subscription {
        public ConidExchange conid;
        public String exchange;
        public String secType;

        public CostSaveTask() {
            ui.super();
        }

        public void loadParams() {
            unsubscribe();
            AlgoConfigManager.getInstance().loadIbAlgoParameters(conid, secType, exchange, algoListener);
        }

        public final void requestCollection() {
            unsubscribe();
            rulesRequestId = AlgoConfigManager.getInstance().requestAlgoCollection(conid, algoListener);
        }
    }

    public class CloseOrderDialogTask extends ActivityHost.DialogActionBase {
        public CloseOrderDialogTask() {
            ui.super();
        }

        /**
         * The message is the size rules error when rules exist; the dialog cannot be cancelled, so
         * OK is the only way out.
         */
        @Override
        public Dialog createDialog() {
            final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getPreviewView().getActivity());
            OrderSizeRules rules = null;
            if (getOrderRulesResponse() != null) {
                rules = getOrderRulesResponse().getSizeRules();
            }
            if (rules != null) {
                builder.setMessage(rules.getError());
            }
            builder.setPositiveButton(StringIds.OK_BUTTON, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CloseOrderDialogTask.this.onOk(dialog, which);
                }
            });
            builder.setCancelable(false);
            return builder.create();
        }

        /**
         * Finishes the view's activity, then hides this dialog action.
         */
        public final void onOk(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which) {
            getPreviewView().getActivity().finish();
            hide();
        }
    }

    /**
     * A failure before send has created restCallback is forwarded through one created for it, and
     * a later send is then dropped.
     */
    public static class CostReportCallback implements ICostReportCallback {
        public final ResultCallback callback;
        public CostSaveRestCallback restCallback;

        public CostReportCallback(ResultCallback callback) {
            this.callback = callback;
        }

        /**
         * A failure before any send creates a rest callback with an empty request JSON, so the
         * processed flag also covers this path.
         */
        @Override
        public void onFailure(String error) {
            if (restCallback == null) {
                restCallback = new CostSaveRestCallback(new JSONObject(), callback);
            }
            restCallback.onFailure(error);
            Logger2.warn("BaseOrderSubscriptionLogic cost_report_save failed:" + error);
        }

        @Override
        public void onSuccess(JSONObject costReport, String IV, String url) {
            final HttpTaskQueue client = HttpTaskQueue.getInstance();
            final Map<String, String> requestProps = new HashMap<>();
            requestProps.put("Accept", "application/json");
            requestProps.put("Content-Type", "application/json");
            requestProps.put("User-Agent", "Mozilla/5.0");

            final StringBuilder urlBuilder = new StringBuilder(url);
            try {
                // UTF-8 is always supported by Java, so this catch only logs.
                UrlParams.appendParam(urlBuilder, "q", URLEncoder.encode(IV, StandardCharsets.UTF_8.name()));
            } catch (UnsupportedEncodingException e) {
                Logger2.err(e);
            }

            if (restCallback != null && restCallback.processed.get()) {
                Logger2.warn("BaseOrderSubscriptionLogic cost_report_save skipped since already processed");
                return;
            }
            Logger2.info("BaseOrderSubscriptionLogic->EuCostSaveOrderHttpTask->" + urlBuilder);
            restCallback = new CostSaveRestCallback(costReport, callback);
            client.enqueue(new CostSaveHttpTask(client, urlBuilder.toString(), requestProps), restCallback);
        }
    }

    public static class CostSaveHttpTask extends HttpTask {
        public CostSaveHttpTask(HttpTaskQueue client, String url, Map<String, String> requestProps) {
            // Sends a GET with no body, using the given headers.
            super(client, url, null, "GET", requestProps, null, null);
        }

        @Override
        public String getTaskName() {
            return "CostSaveOrderHttpTask";
        }
    }

    /**
     * Forwards only the first result, success or failure, to callback; processed is flipped
     * atomically, so one of two racing answers is only logged.
     */
    public static class CostSaveRestCallback implements ResultCallback {
        public final JSONObject requestJson;
        public final ResultCallback callback;
        public final AtomicBoolean processed = new AtomicBoolean(false);
        public final long startTime;

        public CostSaveRestCallback(JSONObject requestJson, ResultCallback callback) {
            startTime = System.currentTimeMillis();
            this.requestJson = requestJson;
            this.callback = callback;
        }

        @Override
        public void onSuccess(Object data) {
            // The data is expected to be a byte array.
            handleBytes((byte[]) data);
        }

        /**
         * Logs the elapsed time, decodes the body with the platform default charset, and forwards
         * it on the UI or platform thread.
         */
        public void handleBytes(byte[] bytes) {
            logElapsed();
            final String result = new String(bytes, Charset.defaultCharset());
            BaseUIUtil.runOnUiThreadOrPlatform(new Runnable() {
                @Override
                public void run() {
                    onSaved(result);
                }
            });
        }

        private void onSaved(final String result) {
            notifySuccess(result);
            Logger2.debug("BaseOrderSubscriptionLogic.CostSaveOrderRestCallback succeeded:" + OrderPriceUtil.obfuscateJsonForLog(result), true);
        }

        public final void logElapsed() {
            final long elapsed = System.currentTimeMillis() - startTime;
            Logger2.debug(String.format("BaseOrderSubscriptionLogic.CostSaveOrderRestCallback spent %s ms", elapsed), true);
        }

        public final void notifySuccess(String result) {
            if (!processed.getAndSet(true)) {
                callback.onSuccess(result);
            } else {
                Logger2.warn("BaseOrderSubscriptionLogic.CostSaveOrderRestCallback ignored succeeded response since already processed");
            }
        }

        @Override
        public void onFailure(String errorString) {
            logElapsed();
            if (!processed.getAndSet(true)) {
                callback.onFailure(errorString);
            } else {
                Logger2.warn("BaseOrderSubscriptionLogic.CostSaveOrderRestCallback ignored fail since already processed");
            }

            Logger2.error(String.format("BaseOrderSubscriptionLogic.CostSaveOrderRestCallback failed:'%s',\n %s", errorString, OrderPriceUtil.obfuscateJsonForLog(requestJson.toString())));
        }
    }

    /**
     * One shared instance is reused for every submit; the fallbacks and key it holds come from the
     * latest submitOrder call.
     */
    public class OrderSubmitTask extends ActivityHost.ActivityAction {
        public String orderKey;
        public Long fallbackOrderId;
        public Long fallbackPresetId;

        public OrderSubmitTask() {
            ui.super(false);
        }

        @Override
        public void onStart() {
        }

        public final void setFallbackOrderId(Long fallbackOrderId) {
            this.fallbackOrderId = fallbackOrderId;
        }

        public final void setFallbackPresetId(Long fallbackPresetId) {
            this.fallbackPresetId = fallbackPresetId;
        }

        public final void setOrderKey(String orderKey) {
            this.orderKey = orderKey;
        }

        /**
         * Runs only while an activity exists, and reports orderId or the fallback. If the
         * submitter's order has an order message, the task is released; otherwise initial rules
         * are requested again.
         */
        @Override
        public void onSuccess() {
            if (ui.activity() != null) {
                Long orderId = getOrderIdValue();
                if (orderId == null) {
                    orderId = fallbackOrderId;
                }

                view.onOrderSubmitted(orderId, orderKey);

                if (getPreviewHelper() != null && getPreviewHelper().getOrder().hasOrderMessage()) {
                    ui.releaseState(this);
                } else {
                    startInitialRules();
                }
            }
        }

        @Override
        public void execute() {
            onSubmitRetry(fallbackOrderId, fallbackPresetId, true);
        }

        /** The order's answer made the task current; shown on the screen, the submit is done there. */
        @Override
        public void onShow() {
            complete();
        }
    }

    /**
     * previewRequestId, guarded by lock, marks a preview in flight; execute returns early while it
     * is set, so requests never overlap.
     */
    public class OrderPreviewTask extends ActivityHost.ActivityAction {
        public final Object lock = new Object();
        public String previewRequestId;

        public OrderPreviewTask() {
            ui.super(true);
        }

        @Override
        public void execute() {
            OrderPreviewRequest orderPreviewRequest;
            Order order;
            synchronized (lock) {
                if (!StringUtils.isEmpty(previewRequestId)) {
                    Logger2.debug(String.format("OrderPreview request was ignored since previews [%s] already in progress.", previewRequestId), true);
                    return;
                }
            }

            // A stored preview is reused and shown, and no request is sent.
            final OrderPreviewModel.OrderPreviewInfo preview = orderPreview;
            if (preview != null && preview.hasPreview()) {
                Logger2.info("OrderPreview is not requested because it's already present in subscription. Initializing preview with existing response.");
                getPreviewView().onOrderPreviewData(preview);
            } else {
                try {
                    // The order id is reset when the OCA group has active child orders and this
                    // view is not an OCA secondary order; such an order is also marked as needing
                    // an ack.
                    final boolean resetOrderId = !OcaGroup.getInstance().getActiveChildOrders().isEmpty() && !getPreviewView().isOCASecondaryOrder();
                    order = getPreviewView().createOrderRequest(true, resetOrderId);
                    if (resetOrderId) {
                        order.setNeedsAck(true);
                    }
                } catch (InvalidDataException ex) {
                    ui.setMessageState(ex.getMessage());
                    getPreviewView().onOrderPreviewData(new OrderPreviewModel.OrderPreviewInfo());
                    Logger2.error(String.format("OrderPreview request failed due '%s'", ex.getMessage()), ex);
                    return;
                }

                final OrderPreviewModel model = new OrderPreviewModel();
                order.writeTo(model);
                // Marks the preview as in flight. It is cleared by handleResponse, either
                // onFailure, cancelPreviewRequest, or a failed send.
                previewRequestId = FieldTags.companion.generateId(model);
                orderPreviewRequest = new OrderPreviewRequest(new OrderPreviewCallback() {
                    @Override
                    public void onFailure(String errorString, OrderFailResponse failResponse) {
                        ui.requestCqe(errorString, failResponse);
                        synchronized (lock) {
                            previewRequestId = null;
                        }
                        Logger2.error(String.format("OrderPreview request failed due '%s'", errorString));
                    }

                    // The single-argument failure also gives the view an empty preview, after the
                    // id has been cleared.
                    @Override
                    public void onFailure(String error) {
                        onFailure(error, null);
                        notifyEmptyPreview();
                    }

                    @Override
                    public void onOrderPreviewData(final OrderPreviewModel.OrderPreviewInfo message) {
                        // Stats are counted here only; handleResponse stores the same preview and
                        // report again.
                        if (message.hasPreview()) {
                            orderPreview = message;
                            costReportJson = message.getReportJson();
                            costReportStats.addViewSuccess();
                        }
                        if (ConnectionController.isExtLogEnabled()) {
                            Logger2.debug("OrderPreview data:" + message, true);
                        }
                        final JSONObject reportJson = message.getReportJson();
                        // With the debug feature on and a report present, handling waits for the
                        // editor dialog's dismissal, so previewRequestId stays set until then.
                        if (reportJson != null && EU_COSTS_DEBUG_TITLE.isEnabled()) {
                            scheduleJsonEditor(message, reportJson);
                        } else {
                            handleResponse(message);
                        }
                    }
                });

                // An empty id means the message was not sent: the in-flight mark is cleared and
                // the view gets an empty preview.
                String requestId = ConnectionController.getInstance().sendMessage(model, orderPreviewRequest);
                if (StringUtils.isEmpty(requestId)) {
                    synchronized (lock) {
                        previewRequestId = null;
                    }
                    getPreviewView().onOrderPreviewData(new OrderPreviewModel.OrderPreviewInfo());
                    Logger2.debug("OrderPreview request failed to send, probably not connected yet.", true);
                }
            }
        }

        public final void scheduleJsonEditor(final OrderPreviewModel.OrderPreviewInfo message, final JSONObject reportJson) {
            BaseUIUtil.runOnUiThreadOrPlatform(new Runnable() {
                @Override
                public void run() {
                    showJsonEditor(reportJson, message);
                }
            });
        }

        /**
         * Stores the preview, passes it to handlePreviewData, and only then clears the in-flight
         * mark.
         */
        public final void handleResponse(OrderPreviewModel.OrderPreviewInfo message) {
            if (message.hasPreview()) {
                orderPreview = message;
                costReportJson = message.getReportJson();
            }
            if (ConnectionController.isExtLogEnabled()) {
                Logger2.debug("OrderPreview data:" + message, true);
            }
            handlePreviewData(message);
            synchronized (lock) {
                previewRequestId = null;
            }
        }

        public final void onDismissed(OrderPreviewModel.OrderPreviewInfo message, DialogInterface dialog) {
            handleResponse(message);
        }

        public final void showJsonEditor(JSONObject json, final OrderPreviewModel.OrderPreviewInfo message) {
            final Context activity = getPreviewView().getActivity();
            final EditText editText = new EditText(activity);
            editText.setText(json.toString());
            new AlertDialog.Builder(activity)
                    .setView(editText)
                    .setTitle("EU Cost Report JSON")
                    .setMessage("This JSON will be sent to external service to get PDF")
                    .setPositiveButton("OK", (dialog, which) -> applyEditedJson(message, editText, activity, dialog, which))
                    .setOnDismissListener(dialog -> onDismissed(message, dialog))
                    .create().show();
        }

        /**
         * On a parse failure, the report is left unchanged and a toast is shown; the positive
         * button also dismisses the dialog, so onDismissed handles the message either way.
         */
        public static void applyEditedJson(OrderPreviewModel.OrderPreviewInfo message, EditText editText, Context context, DialogInterface dialog, int which) {
            try {
                JSONObject editedJson = new JSONObject(editText.getText().toString().trim());
                message.setReportJson(editedJson);
            } catch (JSONException e) {
                Toast.makeText(context, "Report was not updated. Can't parse JSON", Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Under the lock, passes any in-flight id to sendFyi and clears it, so the next execute
         * can send again.
         */
        public void cancelPreviewRequest() {
            synchronized (lock) {
                if (StringUtils.isNotEmpty(previewRequestId)) {
                    connection().sendFyi(previewRequestId);
                }
                previewRequestId = null;
            }
        }
    }
}
