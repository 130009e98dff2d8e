/*
 * Holds the dialog and progress states an order screen moves through while an order is submitted,
 * warned about, previewed or rejected, on top of the stateful activity base. Warnings and server
 * order messages can arrive on any thread. They are handed to the app worker thread, stored in the
 * inner state objects, activated and then shown through updateDialogs. Answering a warning removes
 * it, and once none remain the order's failed state is cleared or the subclass's sendOrder is
 * called. A rejection can become a CQE request whose result or error is posted back to the UI
 * thread into the CQE dialog state. A cost-report preview starts its own hourglass, sends a
 * preview message and, while that hourglass is still current, passes the returned or simulated
 * report on for a PDF download.
 */
package atws.shared.activity.orders;

import cqe.CqeManager;
import cqe.ConfigItem;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;

import atws.shared.activity.base.ActivityHost;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StatefulActivityBase;
import atws.shared.activity.base.SubscriptionDelegate;
import atws.shared.app.AppWorkerThread;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.LogoutHelper;
import atws.shared.orders.OrderStatus;
import atws.shared.util.BaseUIUtil;

import account.Account;

import preview.OrderPreviewCallback;
import app.flags.OrderPreviewModel;
import preview.OrderPreviewRequest;
import app.tagging.FieldTags;

import control.AllowedFeatures;
import control.ConnectionController;
import control.DisconnectReason;
import control.Record;

import costreport.OrderCostReportState;

import ui.dialog.MessageDialog;
import ui.dialog.SelectionDialog;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.resources2.ResourceStrings;

import messages.InvalidDataException;

import orders.MessageWriter;
import orders.Order;
import orders.OrderFailResponse;
import orders.OrderFields;
import orders.OrderRecord;
import orders.OrderRulesType;

import org.json.JSONException;
import org.json.JSONObject;

import resources.LayoutIds;
import resources.StringIds;

import strings.StringCheck;

import utils.Logger2;
import utils.ResultCallback;
import utils.StringList;
import utils.StringUtils;

public abstract class OrderSubscriptionLogic extends StatefulActivityBase {
    /**
     * Queue of order warnings shown one at a time in a selection dialog; sendOrder is reached only
     * after the last one is accepted.
     */
    public final OrderWarningState warningState = new OrderWarningState();
    /**
     * Plain message dialog used by setMessageState, showMessage2 and showMessageAndClose, and by
     * requestCqe when CQE cannot be asked.
     */
    public final ActivityHost.MessageAction messageState = new ActivityHost.MessageAction();
    /**
     * Message dialog that first shows the rejection text and is later filled with the CQE result
     * or refreshed after a failed request.
     */
    public final CqeDialogState cqeState = new CqeDialogState();
    /**
     * Dialog state for a server order message whose options the user answers with an order modify.
     */
    public final OrderMessageState messageDialogState = new OrderMessageState();
    /**
     * Progress state started by clearInput. checkHourglassAndRefresh skips refresh while it is
     * current, and resetAndRefresh releases it.
     */
    public final ActivityHost.ActivityHandler hourglassState = new ActivityHost.ActivityHandler(false);
    /**
     * Progress state for the cost-report preview. The lambda given here releases this state and
     * then calls updateDialogs. The preview callbacks drop any response that arrives once this is
     * no longer the current state.
     */
    public final ActivityHost.ActivityHandler orderPreviewHourglass = new ActivityHost.ActivityHandler(true, () -> {
        releaseState(this.orderPreviewHourglass);
        updateDialogs();
    });

    /**
     * Only read and written through isPendingUpdate and setPendingUpdate in this class.
     */
    public boolean pendingUpdate;
    /**
     * Callback object built with this logic; passed to order-modify requests from the message
     * dialog and returned by getMessageHandler.
     */
    public final OrderSubmitCallback dialogCallbacks = new OrderSubmitCallback(this);
    /**
     * Latest cost report from a preview, or the simulated one. It is set to null when a preview
     * carries none, and is otherwise kept until the next preview replaces it. getCostReport
     * returns it.
     */
    public JSONObject euCostReport;

    public OrderSubscriptionLogic(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    /**
     * Starts the hourglass and touches no field. The order message dialog calls it before sending
     * the chosen answer, so the hourglass covers the wait for the modify reply.
     */
    public void clearInput() {
       hourglassState.start();
    }

    /**
     * Same effect as showMessage2; requestCqe uses this form when CQE cannot be requested.
     */
    public void setMessageState(String text) {
        messageState.showMessage(text);
    }

    public void showMessage2(String message) {
        messageState.showMessage(message);
    }

    /**
     * Shows the message together with an action that first releases the message state and then
     * logs out with an error disconnect reason.
     */
    public void showMessageAndClose(String message) {

        Runnable continueAction = new Runnable() {
            @Override
            public void run() {
                releaseState(messageState);
                LogoutHelper.logoutDefault(DisconnectReason.ERROR);
            }
        };
        messageState.showMessage(message, continueAction);
    }

    /**
     * True only while the hourglass, the order message dialog or the warning dialog is the current
     * state; the message, CQE and preview states do not count.
     */
    public boolean isDialogShowing() {
        final ActivityHost.SubscriptionState state = getCurrentState();
        return state == hourglassState ||
                state == messageDialogState ||
                state == warningState;
    }

    /**
     * Returns true here; subclasses can override it.
     */
    public boolean isPreviewEnabled(){
        return true;
    }

    public JSONObject getCostReport() {
        return euCostReport;
    }

    /**
     * Keeps the pending warnings for one order, with the ids needed to send or clear that order
     * afterwards, and shows them one per dialog of type 16.
     */
    public class OrderWarningState extends ActivityHost.PreferenceDialogAction {

        /**
         * Warning details keyed by their message text; an entry is removed when its dialog is
         * answered.
         */
        public final Map<String, MessageWriter.WarningDetail> warnings = new HashMap<>();
        /**
         * Cost report request state per warning key. It is created the first time a warning with a
         * parameter is shown, so rebuilding the dialog does not repeat the request.
         */
        public final Map<String, OrderCostReportState> warningDialogs = new HashMap<>();
        /**
         * Order identity and status from the last update; proceedAfterWarnings uses them to choose
         * between clearFailedOrderState and sendOrder.
         */
        public Long orderId;
        public Long parentOrderId;
        public String orderKey;
        public String orderStatus;
        /**
         * Reported as isReady; set whenever there is something new to show and cleared by reset.
         */
        public boolean needsRefresh;

        /**
         * Runs updateWarnings on the app worker thread instead of the caller's thread.
         */
        public final void postWarnings(final Map<String, MessageWriter.WarningDetail> warnings,
                          final Long orderId,
                          final Long parentOrderId,
                          final String orderKey,
                          final String orderStatus) {
            final Runnable task = () -> updateWarnings(orderStatus, orderId, parentOrderId, orderKey, warnings);
            AppWorkerThread.getInstance().execute(task);
        }

        /**
         * Replaces the whole warning set rather than merging it. Earlier warnings and their cost
         * report states are dropped, the shown flag is cleared, and the state is activated and
         * marked ready before updateDialogs. Entries are copied into this state's own map, so
         * later changes to warningMap are not seen.
         */
        public final void updateWarnings(final String orderStatus2,
                                    final Long orderId2,
                                    final Long parentOrderId2,
                                    final String orderKey2,
                                    final Map<String, MessageWriter.WarningDetail> warningMap) {
            orderStatus = orderStatus2;
            orderId = orderId2;
            parentOrderId = parentOrderId2;
            orderKey = orderKey2;
            // Cleared first so warnings from a previous order do not linger.
            warnings.clear();
            warnings.putAll(warningMap);
            warningDialogs.clear();
            // Reset before activating, as onWarningAccepted also does, so the dialog for the new
            // set counts as not yet shown.
            setShown(false);
            activate();
            needsRefresh = true;
            OrderSubscriptionLogic.this.updateDialogs();
        }

        @Override
        public boolean isReady() {
            return needsRefresh;
        }

        @Override
        public void reset() {
            needsRefresh = false;
            super.reset();
        }

        /**
         * Shows only the first key the map iterator returns. HashMap has no fixed order, so
         * several warnings may appear in a different order than they were sent. Returns null when
         * no warnings are left or there is no activity.
         */
        @Override
        public Dialog createDialog() {
            Dialog dialog = null;
            if (!warnings.isEmpty()) {
                final String msgId = warnings.keySet().iterator().next();
                MessageWriter.WarningDetail warn = warnings.get(msgId);
                String message = msgId; // the warning text is its key in the map (MessageWriter.getWarnings)
                if (Logger2.isDebugEnabled()) {
                    Logger2.debug(StringUtils.concat("  Warning[", msgId, "]: ", message));
                }
                Activity activity = OrderSubscriptionLogic.this.activity();
                if (activity != null) {
                    OrderCostReportState costReportState = null;
                    // A warning with a parameter gets a cost report from CQE. The request is made
                    // once per key, and its state is built with refreshDialog as its callback.
                    if (warn.hasParameter()) {
                        costReportState = warningDialogs.get(msgId);
                        if (costReportState == null) {
                            costReportState = new OrderCostReportState(this::refreshDialog);
                            warningDialogs.put(msgId, costReportState);
                            // The parameter names the CQE service and the warning's JSON is the
                            // payload; no params map is sent.
                            CqeManager.getInstance().request(activity, warn.getParameter(), null, null, warn.getJson(), costReportState);
                        }
                    }
                    // Uses the same type value that getDialogId returns. The message id is
                    // stored in the dialog so refreshDialog can find its cost report again.
                    SelectionDialog selectionDialog = new SelectionDialog(activity, 16, msgId, true, isProgressVisible(), LayoutIds.warningLayout, null, warn.hasParameter());
                    selectionDialog.setMessage(BaseUIUtil.htmlToSpanned(message));
                    selectionDialog.setTitle(ResourceStrings.get(StringIds.warningTitle));
                    // Any button reply accepts the warning; the reply string is passed along, but
                    // onWarningAccepted does not use it.
                    selectionDialog.addButtons(SelectionDialog.messageKeys, null, null, reply -> onWarningAccepted(msgId, reply));

                    // When the dialog is rebuilt, the report may still be loading or may already
                    // be done, so both cases are handled here as in refreshDialog.
                    if (warn.hasParameter()) {
                        if (costReportState.isLoading()) {
                            selectionDialog.showLoading();
                        } else {
                            selectionDialog.setResult(costReportState.getResult());
                        }
                    }
                    dialog = selectionDialog;
                }
            }
            return dialog;
        }

        @Override
        public int getDialogId() {
            return 16;
        }


        /**
         * Looks up the cost report state by the message id stored in the shown dialog rather than
         * by the caller, so it updates the warning that is on screen. It does nothing when there
         * is no dialog or no state for that id.
         */
        public void refreshDialog() {
            final Dialog dialog = getDialog();
            if (dialog != null) {
                // createDialog builds only SelectionDialog instances for this state.
                final SelectionDialog selectionDialog = (SelectionDialog) dialog;
                final OrderCostReportState costReportState = warningDialogs.get(selectionDialog.getMessageId());
                if (costReportState != null) {
                    if (costReportState.isLoading()) {
                        selectionDialog.showLoading();
                    } else {
                        selectionDialog.setResult(costReportState.getResult());
                    }
                }
            }
        }

        /**
         * Drops the answered warning and its cost report state, then lets proceedAfterWarnings
         * either finish or show the next one.
         */
        public final void onWarningAccepted(String warningId, String msg) {
            warnings.remove(warningId);

            warningDialogs.remove(warningId);
            setShown(false);
            proceedAfterWarnings();
        }

        /**
         * With no warnings left, a failed status with an empty order key leaves nothing to send,
         * so the failed order state is cleared; any other case sends the order with the stored
         * ids. Example: failed status and no key goes to clearFailedOrderState, while failed
         * status with a key goes to sendOrder.
         */
        public final void proceedAfterWarnings() {
            if (warnings.isEmpty()) {
                if (OrderStatus.isFailed(orderStatus) && StringCheck.isEmpty(orderKey)) {
                    OrderSubscriptionLogic.this.clearFailedOrderState();
                } else {
                    OrderSubscriptionLogic.this.sendOrder(orderId, parentOrderId, orderKey);
                }
            } else {
                // More warnings remain, so the state is marked ready again and updateDialogs shows
                // the next one.
                needsRefresh = true;
                OrderSubscriptionLogic.this.updateDialogs();
            }
        }
    }

    /**
     * Server order message with answer options. Picking one starts the hourglass and sends an
     * order modify built from the dialog's title, this conid and the chosen answer.
     */
    public static class OrderMessageDialog extends OrderDialogBuilder {
        /**
         * Sent back in every modify request built from this dialog.
         */
        public final Long conid;

        /**
         * Both fields are set by showDialog before the dialog is built, and onSelected relies on
         * them, so the dialog must be shown through showDialog.
         */
        public OrderSubmitCallback dialogCallbacks;
        public OrderSubscriptionLogic owner;


        /**
         * Passes null as the builder's second argument and true as its last; the other arguments
         * go on in the same order.
         */
        public OrderMessageDialog(String[] msgs, List titles, List conids, List descriptions,
                           String keys, boolean timestamp,
                           Long conid, boolean isActive, List args) {
            super(msgs, null, titles, conids, descriptions, keys, timestamp, isActive, args, true);
            this.conid = conid;
        }

        @Override
        public SelectionDialog.SelectionListener createDialogCallback(final SelectionDialog dialog) {
            return new SelectionDialog.SelectionListener() {
                @Override
                public void onSelected(String answer) {
                    // Hourglass first, so it is up while the modify request is in flight.
                    owner.clearInput();
                    // The answer is the option text handed to the listener; computeVisibility
                    // reads the given dialog at the moment of selection.
                    final OrderRecord updateRequest = new OrderRecord(OrderMessageDialog.this.getTitle(), conid, answer, OrderMessageDialog.this.computeVisibility(dialog));
                    ConnectionController.getInstance().sendOrderModify(updateRequest, dialogCallbacks);
                }
            };
        }

        public Dialog showDialog(OrderSubscriptionLogic logic, Activity activity, OrderSubmitCallback callbacks, boolean showProgress) {
            owner = logic;
            dialogCallbacks = callbacks;
            // Uses the same type value as OrderMessageState.getDialogId.
            return super.createDialog(activity, 13, showProgress);
        }
    }

    /**
     * Holds the latest server order message and shows it in dialog type 13 once handleMessage has
     * built it.
     */
    public class OrderMessageState extends ActivityHost.PreferenceDialogAction {
        public OrderMessageDialog orderDialog;
        /**
         * Reported as isReady; set by handleMessage and cleared by reset.
         */
        public boolean ready;

        @Override
        public boolean isReady() {
            return ready;
        }

        @Override
        public void reset() {
            ready = false;
            super.reset();
        }

        /**
         * orderDialog is set by handleMessage, which also marks this state ready; returns null
         * when there is no activity.
         */
        @Override
        public Dialog createDialog() {
            Activity activity = OrderSubscriptionLogic.this.activity();
            if (activity != null) {
                return orderDialog.showDialog(OrderSubscriptionLogic.this, activity, dialogCallbacks, isProgressVisible());
            }
            return null;
        }

        @Override
        public int getDialogId() {
            return 13;
        }

        /**
         * Builds the dialog on the app worker thread. It clears the shown flag, replaces
         * orderDialog with one made from the record, activates the state and marks it ready before
         * updateDialogs. A newer message replaces an older one that has not been answered.
         */
        public final void handleMessage(final OrderRecord message) {
            final Runnable task = new Runnable() {
                @Override
                public void run() {
                    if (Logger2.isDebugEnabled()) {
                        Logger2.debug(StringUtils.concat("  msgId=", message.getKeys(), ", text: ", message.getValues()));
                    }

                    final boolean iconCode = message.hasLabel();
                    final StringList options = message.getJoinedFields();
                    if (Logger2.isDebugEnabled()) {
                        Logger2.debug(StringUtils.concatValue("   options: ", options));
                    }

                    setShown(false);
                    orderDialog = new OrderMessageDialog(options.toArray(),
                            message.getKeys(),
                            message.getValues(),
                            message.getDetailValues(),
                            message.getOrderKey(),
                            iconCode,
                            message.getTimestamp(),
                            message.isActive(),
                            message.getExtraValues());
                    activate();
                    ready = true;
                    OrderSubscriptionLogic.this.updateDialogs();
                }
            };
            AppWorkerThread.getInstance().execute(task);
        }
    }

    public OrderSubmitCallback getMessageHandler() {
        return dialogCallbacks;
    }


    /**
     * No delegate is created here.
     */
    @Override
    public SubscriptionDelegate createState() {
        return null;
    }

    /**
     * The check runs on the app worker thread, so it sees the state current when the task runs,
     * not when it was posted; refresh is skipped while the hourglass is up.
     */
    public void checkHourglassAndRefresh() {
        AppWorkerThread.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (getCurrentState() != hourglassState) {
                    refresh();
                }
            }
        });
    }

    /**
     * Releases the hourglass first, so refresh runs with it gone.
     */
    public void resetAndRefresh() {
        releaseState(hourglassState);
        refresh();
    }

    public abstract void refresh();

    /**
     * All three objects must be present, the response must carry a non-empty order id, and CQE
     * must report a service for that id. If any check fails, requestCqe falls back to the plain
     * message dialog.
     */
    public boolean canRequestCqe(Account account, Record record, OrderFailResponse response) {
        return response != null &&
                account != null &&
                record != null &&
                StringCheck.isNotEmpty(response.getOrderId()) &&
                CqeManager.getInstance().isServiceAvailable(response.getOrderId());
    }

    /**
     * Keys: account_id always, even when null; order_id only when non-null; sec_type and exchange
     * only when non-empty; conid always, as the decimal string of the record's conid. Example:
     * orderId null, secType "STK" and an empty exchange give account_id, sec_type and conid.
     * record's getters are called unchecked, so it must not be null.
     */
    public final Map buildCqeParams(String orderId, String accountId, Record record) {
        final Map params = new HashMap<>();
        params.put("account_id", accountId);
        if (orderId != null) {
            params.put("order_id", orderId);
        }
        final String secType = record.getSecType();
        if (StringCheck.isNotEmpty(secType)) {
            params.put("sec_type", secType);
        }

        final String exchange = record.getExchange();
        if (StringCheck.isNotEmpty(exchange)) {
            params.put("exchange", exchange);
        }
        // The record must have a contract, since getConidEx() is dereferenced directly.
        params.put("conid", String.valueOf(record.getConidEx().getConid()));
        return params;
    }

    /**
     * Returns the warning dialog only, not whichever dialog is current.
     */
    public Dialog getDialog() {
        return warningState.getDialog();
    }

    /**
     * Returns the order message dialog.
     */
    public Dialog getErrorDialog() {
        return messageDialogState.getDialog();
    }

    /**
     * The message is processed later on the worker thread; this call returns at once.
     */
    public void setOrderMessage(OrderRecord msg) {
        messageDialogState.handleMessage(msg);
    }

    /**
     * Shows the rejection text in the CQE dialog at once, then asks CQE. The result fills that
     * dialog and an error refreshes it, both on the UI thread. When CQE cannot be asked, the text
     * goes to the plain message dialog instead.
     */
    public void requestCqe(String messageText, final OrderFailResponse response) {
        final Account account = getAccount();
        final Record r = getRecord();
        if (canRequestCqe(account, r, response)) {
            // Set before the request so the dialog already shows the text while the reply is
            // pending.
            cqeState.setOrder(messageText, response);
            requestCqeMessage(response, account, r, new ResultCallback() {
                @Override
                public void onError(final String error) {
                    BaseTwsPlatform.runOnUiThread(() -> handleError(error));
                }

                @Override
                public void onResult(final Object item) {
                    // The CQE result is cast to ConfigItem; any other type throws
                    // ClassCastException here.
                    postResult((ConfigItem) item);
                }

                public void postResult(final ConfigItem item) {
                    BaseTwsPlatform.runOnUiThread(() -> applyResult(item));
                }

                public final void applyResult(final ConfigItem item) {
                    cqeState.setResult(item);
                }

                public final void handleError(String error) {
                    Logger2.error("CQE request fail: " + error);
                    cqeState.dismiss();
                }
            });
        } else {
            setMessageState(messageText);
        }
    }

    /**
     * Returns null here, so without an override canRequestCqe is always false and requestCqe only
     * shows plain messages.
     */
    public Account getAccount() {
        return null;
    }

    /**
     * Returns null here, which also makes canRequestCqe false and keeps setRecordListener from
     * registering anything.
     */
    public Record getRecord() {
        return null;
    }

    /**
     * Listener created by the last setRecordListener call, kept so the next call can remove it
     * from the record.
     */
    private control.RecordListener m_recordListener;

    /** Runs the task on each update of the order's record (getRecord()); null stops it. */
    public void setRecordListener(final Runnable task) {
        Record record = getRecord();
        if (record != null && m_recordListener != null) {
            record.removeListener(m_recordListener);
        }
        // A null task leaves no listener; together with the removal above, this stops the updates.
        m_recordListener = task == null ? null : new control.RecordListener() {
            @Override
            public void onRecord(Record updated) {
                task.run();
            }
        };
        if (record != null && m_recordListener != null) {
            record.addListener(m_recordListener);
        }
    }

    /**
     * Returns null here; subclasses may supply the order fields.
     */
    public OrderFields getOrder() {
        return null;
    }

    /**
     * Returns false here.
     */
    public boolean allowsCostReport() {
        return false;
    }

    /**
     * Skips the request when the order has no note and its basis is null or reports done; the
     * basis is read only for an active order. Otherwise it builds the order, starts the preview
     * hourglass and sends a preview flagged for a cost report. Example: an inactive order with no
     * note keeps basis null and is skipped, while the same order with a note is sent. A null order
     * is always sent.
     */
    public void requestOrderPreviewWithCostReport(OrderFields o) {
        Object basis = null;
        if (o != null && o.isActive()) {
            basis = o.getBasis();
        }
        if (o != null && !StringCheck.isNotEmpty(o.getNote())
                && (basis == null || OrderStatus.orderDone(basis.toString()))) {
            Logger2.log(String.format("OrderSubscriptionLogic ignored to request Cost Report Order preview since order status is '%s'", basis), true);
        } else {
            Order order;
            try {
                order = createOrderRequest2();
            } catch (InvalidDataException e) {
                Logger2.errorWithCause(String.format("requestOrderPreviewWithAcmeEuCostReport: OrderPreview request failed due '%s'", e.getMessage()), e);
                return;
            }
            // createOrderRequest2 returns null unless overridden, so without an override only this
            // log happens.
            if (order == null) {
                Logger2.error("requestOrderPreviewWithAcmeEuCostReport: Could not create order request.");
            } else {
                // Started before sending, so the callbacks can compare the current state to tell
                // whether the user is still waiting.
                orderPreviewHourglass.start();

                final OrderPreviewModel opmt = new OrderPreviewModel();
                // Order fields are written into the preview model first, then the cost report flag
                // is added.
                order.writeTo(opmt);
                opmt.setFlags(FieldTags.COST_REPORT.withValue(true));

                final ConnectionController conController = ConnectionController.getInstance();
                conController.sendMessage(opmt, new OrderPreviewRequest(new OrderPreviewCallback() {
                    @Override
                    public void onOrderPreviewData(final OrderPreviewModel.OrderPreviewInfo message) {
                        // A different current state means the hourglass was released in the
                        // meantime, and the response is dropped.
                        if (OrderSubscriptionLogic.this.getCurrentState() == orderPreviewHourglass) {
                            if (ConnectionController.isExtLogEnabled()) {
                                Logger2.log("requestOrderPreviewWithAcmeEuCostReport OrderPreview data:" + message, true);
                            }
                            // When simulation is on, the simulated report is used even if the
                            // response carries one.
                            if (message.hasCostReport() || AllowedFeatures.euCostReportSimulation.isEnabled()) {
                                if (AllowedFeatures.euCostReportSimulation.isEnabled()) {
                                    try {
                                        // Simulated report used while the cost report simulation feature is on
                                        final String temp =
                                                "{" +
                                                "\"lang\":\"en\"," +
                                                "\"template\":\"EU_COST_OPENING\"," +
                                                "\"xmlData\":\"<EUCostReport>\\n" +
                                                "  <clientName>ABC Enterprices</clientName>\\n" +
                                                "  <accountNumber>U987655</accountNumber>\\n" +
                                                "  <accountCurrency>EUR</accountCurrency>\\n" +
                                                "  <contractIsin>JE00B1VS3333</contractIsin>\\n" +
                                                "  <contractName>PHAG</contractName>\\n" +
                                                "  <tradingCurrency>EUR</tradingCurrency>\\n" +
                                                "  <direction>LONG</direction>\\n" +
                                                "  <orderValueInTrdCcy>32,258</orderValueInTrdCcy>\\n" +
                                                "  <investmentInBaseCcy>10,000</investmentInBaseCcy>\\n" +
                                                "  <holdingPeriod>5</holdingPeriod>\\n" +
                                                "  <totalInvestmentServicesCost value=\\\"38.72\\\" percent=\\\"0.39%\\\"/>\\n" +
                                                "  <totalFinancialInstrumentCost value=\\\"2.2\\\" percent=\\\"0.02%\\\"/>\\n" +
                                                "  <totalThirdPartyPaymentsReceived value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n" +
                                                "  <totalAggregatedCost value=\\\"40.91\\\" percent=\\\"0.41%\\\"/>\\n" +
                                                "  <ccInvestmentServices>\\n" +
                                                "  <oneOff value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n" +
                                                "  <onGoing value=\\\"6.46\\\" percent=\\\"0.06%\\\"/>\\n" +
                                                "  <transactional value=\\\"32.26\\\" percent=\\\"0.32%\\\"/>\\n" +
                                                "  <incidental value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n" +
                                                "  <total value=\\\"38.72\\\" percent=\\\"0.39%\\\"/>\\n" +
                                                "  </ccInvestmentServices>\\n" +
                                                "  <ccCommissions>\\n" +
                                                "  <transactional value=\\\"32.26\\\" percent=\\\"0.32%\\\"/>\\n" +
                                                "  <total value=\\\"32.26\\\" percent=\\\"0.32%\\\"/>\\n" +
                                                "  </ccCommissions>\\n" +
                                                "  <ccExchangeFees>\\n" +
                                                "  <transactional value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n" +
                                                "  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n" +
                                                "  </ccExchangeFees>\\n" +
                                                "  <ccStampTaxes>\\n" +
                                                "  <transactional value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n" +
                                                "  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n" +
                                                "  </ccStampTaxes>\\n" +
                                                "  <ccFinancingCosts>\\n" +
                                                "  <onGoing value=\\\"6.46\\\" percent=\\\"0.06%\\\"/>\\n" +
                                                "  <total value=\\\"6.46\\\" percent=\\\"0.06%\\\"/>\\n" +
                                                "  </ccFinancingCosts>\\n" +
                                                "  <ccBorrowFees>\\n" +
                                                "  <onGoing value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n" +
                                                "  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n" +
                                                "  </ccBorrowFees>\\n" +
                                                "  <ccInvstSrvcOther>\\n" +
                                                "  <onGoing value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n" +
                                                "  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n" +
                                                "  </ccInvstSrvcOther>\\n" +
                                                "  <ccFinInstrumentCost>\\n" +
                                                "  <oneOff value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n" +
                                                "  <onGoing value=\\\"2.20\\\" percent=\\\"0.02%\\\"/>\\n" +
                                                "  <transactional value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n" +
                                                "  <incidental value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n" +
                                                "  <total value=\\\"2.20\\\" percent=\\\"0.02%\\\"/>\\n" +
                                                "  </ccFinInstrumentCost>\\n" +
                                                "  <ccSpreadCost>\\n" +
                                                "  <oneOff value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n" +
                                                "  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n" +
                                                "  </ccSpreadCost>\\n" +
                                                "  <ccMgmtFees>\\n" +
                                                "  <onGoing value=\\\"2.20\\\" percent=\\\"0.02%\\\"/>\\n" +
                                                "  <total value=\\\"2.20\\\" percent=\\\"0.02%\\\"/>\\n" +
                                                "  </ccMgmtFees>\\n" +
                                                "  <ccFinInstrOther>\\n" +
                                                "  <transactional value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n" +
                                                "  <incidental value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n" +
                                                "  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n" +
                                                "  </ccFinInstrOther>\\n" +
                                                "  <ccAncillaryServices>\\n" +
                                                "  <onGoing value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n" +
                                                "  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n" +
                                                "  </ccAncillaryServices>\\n" +
                                                "  <ccAncServOther>\\n" +
                                                "  <onGoing value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n" +
                                                "  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n" +
                                                "  </ccAncServOther>\\n" +
                                                "  <ccTpartyPayements>\\n" +
                                                "  <transactional value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n" +
                                                "  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n" +
                                                "  </ccTpartyPayements>\\n" +
                                                "  <ccInducements>\\n" +
                                                "  <transactional value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n" +
                                                "  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n" +
                                                "  </ccInducements>\\n" +
                                                "  <ccGrandTotal>\\n" +
                                                "  <oneOff value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n" +
                                                "  <onGoing value=\\\"8.66\\\" percent=\\\"0.09%\\\"/>\\n" +
                                                "  <transactional value=\\\"32.26\\\" percent=\\\"0.32%\\\"/>\\n" +
                                                "  <incidental value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n" +
                                                "  <total value=\\\"40.91\\\" percent=\\\"0.41%\\\"/>\\n" +
                                                "  </ccGrandTotal>\\n" +
                                                "  </EUCostReport>\"" +
                                                "}";

                                        // Parsed afresh on each response; a parse failure leaves
                                        // the previous value in euCostReport.
                                        euCostReport = new JSONObject(temp);
                                    } catch (JSONException e) {
                                        Logger2.error("AllowedFeatures.s_acmeUuCostReportSimulation simulation fail");
                                    }
                                } else {
                                    euCostReport = message.getEuCostReport();
                                }
                            } else {
                                // A response without a report clears any earlier one.
                                euCostReport = null;
                            }
                            // This checks the field, not this response, so a report kept from an
                            // earlier preview passes here only when the simulated report fails to parse.
                            if (euCostReport == null) {
                                Logger2.error("requestOrderPreviewWithAcmeEuCostReport: cannot request pdf because message.euCostReport() is missing");
                                // The hourglass is released before the error is shown.
                                OrderSubscriptionLogic.this.releaseState(orderPreviewHourglass);
                                OrderSubscriptionLogic.this.showError(ResourceStrings.get(StringIds.costReportError));

                            } else {
                                // The callback is given this logic and the preview hourglass, and
                                // decides the download file name.
                                CostReportPdfCallback pdfCallback = new CostReportPdfCallback(OrderSubscriptionLogic.this, orderPreviewHourglass) {
                                    @Override
                                    public File getPdfFile() {
                                        final Record record = OrderSubscriptionLogic.this.getRecord();
                                        // The prefix is the account id plus an underscore, or
                                        // nothing when there is no record or id; the suffix is the
                                        // current time in whole seconds. Example: account U1 at
                                        // 1000 s gives U1_cost_impact_1000.pdf in the public
                                        // Downloads directory.
                                        final String accountId = record != null && StringCheck.isNotEmpty(record.getAccountId()) ? record.getAccountId() + "_" : "";
                                        final long now = System.currentTimeMillis() / 1000L;
                                        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                                                accountId + "cost_impact_" + now + ".pdf");
                                    }
                                };
                                // The hourglass is not released here; the callback was given it.
                                OrderEntryUtils.requestCostReport(euCostReport, pdfCallback);
                            }
                        }else{
                            Logger2.error("requestOrderPreviewWithAcmeEuCostReport: hourglass canceled, skip order preview response");
                        }
                    }

                    // Logs, and when the preview hourglass is still current clears it and shows an error.
                    @Override
                    public void onError(String message, OrderFailResponse response) {
                        Logger2.error(String.format("ACME Cost Report OrderPreview request failed due '%s'", message));
                        if (OrderSubscriptionLogic.this.getCurrentState() == orderPreviewHourglass) {
                            OrderSubscriptionLogic.this.releaseState(orderPreviewHourglass);
                            OrderSubscriptionLogic.this.showError(ResourceStrings.get(StringIds.costReportError));
                        }
                    }

                    @Override
                    public void onTimeout(String message) {
                        onError(message, null);
                        Logger2.error(String.format("ACME Cost Report OrderPreview request timed out. '%s'", message));
                    }
                }));
            }
        }
    }

    /**
     * For a status that is not failed, the order update is reported first with refresh requested.
     * The warnings are then queued for the worker thread in every case.
     */
    public void showWarnings(Map messageIds, Long orderId, Long parentOrderId, String orderKey, String orderStatus) {
        if (!OrderStatus.isFailed(orderStatus)) {
            handleOrderUpdate(orderId, parentOrderId, true);
        }
        warningState.postWarnings(messageIds, orderId, parentOrderId, orderKey, orderStatus);
    }

    /**
     * The warnings of an order preview (the OCA group's validation): one message, the header above the warnings.
     */
    public void showWarnings(List<OrderPreviewModel.OrderPreviewWarning> warnings, String header) {
        // Example: header "H" with warnings "a" and "b" gives "H\na\nb"; with a null header the
        // first warning starts the text with no leading newline.
        StringBuilder text = new StringBuilder(header == null ? "" : header);
        for (OrderPreviewModel.OrderPreviewWarning warning : warnings) {
            text.append(text.length() > 0 ? "\n" : "").append(warning.getMessage());
        }
        showMessage2(text.toString());
    }

    /**
     * Returns null here; requestOrderPreviewWithCostReport then only logs.
     */
    public Order createOrderRequest2() throws InvalidDataException {
        return null;
    }

    /**
     * Called by proceedAfterWarnings when the last warning of a failed order without a key is
     * accepted.
     */
    public abstract void clearFailedOrderState();

    /**
     * Called by proceedAfterWarnings with the stored ids once no warnings remain, unless the
     * failed-without-key case applies.
     */
    public abstract void sendOrder(Long orderId, Long parentOrderId, String orderKey);

    public boolean isPendingUpdate() {
        return pendingUpdate;
    }

    public void setPendingUpdate(boolean b) {
        this.pendingUpdate = b;
    }

    /**
     * Does nothing here.
     */
    public void onRulesUpdated(OrderRulesType responseType, JSONObject data) {
    }

    /**
     * Returns null here.
     */
    public String localOrderId() {
        return null;
    }

    /**
     * Joins the lines with newlines and no trailing newline, then continues as requestCqe.
     * Example: [a, b] gives "a\nb"; an empty list gives empty text.
     */
    public void requestCqeFromMessages(final List<String> messages, final OrderFailResponse response) {
        final StringBuilder message = new StringBuilder();
        for (String line : messages) {
            if (message.length() > 0) {
                message.append("\n");
            }
            message.append(line);
        }
        requestCqe(message.toString(), response);
    }

    /**
     * showWarnings calls this with refreshNeeded true for every status that is not failed, before
     * queuing the warnings.
     */
    public abstract void handleOrderUpdate(Long orderId, Long parentOrderId, boolean refreshNeeded);

    /**
     * Gives up with a log entry when there is no activity or the fail response has an empty order
     * id. That order id names the CQE service, while order_id in the params comes from
     * getExchangeMessage. account is dereferenced; requestCqe has already checked it with canRequestCqe.
     */
    public void requestCqeMessage(OrderFailResponse response, Account account, Record record, ResultCallback callback) {
        final Activity activity = activity();
        if (activity == null) {
            logger().err(".requestCqeMessage request failed due activity is null");
            return;
        }
        final String serviceId = response.getOrderId();
        if (StringCheck.isEmpty(serviceId)) {
            logger().err(".requestCqeMessage request failed due serviceId is null");
            return;
        }

        CqeManager.getInstance().request(activity,
                serviceId,
                buildCqeParams(response.getExchangeMessage(), account.getAccountId(), record),
                null,
                response.getPayload(),
                callback);
    }

    /**
     * Message dialog for an order rejection, later updated with a CQE result or refreshed after a
     * failed request. cqeResult and dismissPending are reset each time a message is shown, so a
     * rebuilt dialog reflects only the current request.
     */
    public class CqeDialogState extends ActivityHost.MessageAction {
        public OrderFailResponse order;
        public ConfigItem cqeResult;
        public boolean dismissPending;

        @Override
        public Dialog buildDialog(Activity activity, String msgId, Runnable noAction) {
            final MessageDialog messageDialog = MessageDialog.createWithActions(activity, msgId, cqeResult, noAction, order);
            if (dismissPending) {
                messageDialog.refresh();
            }
            return messageDialog;
        }

        @Override
        public void showMessageInternal(String msgId, Runnable noAction) {
            cqeResult = null;
            dismissPending = false;
            super.showMessageInternal(msgId, noAction);
        }

        /**
         * Records the request and refreshes the current MessageDialog without closing it;
         * buildDialog repeats the refresh for any dialog built later.
         */
        public void dismiss() {
            dismissPending = true;
            Dialog dialog = getDialog();
            if (dialog != null) {
                ((MessageDialog) dialog).refresh();
            }
        }

        /**
         * Stores the response before showMessage, so buildDialog has it when the dialog is made.
         */
        public void setOrder(String messageId, OrderFailResponse order) {
            this.order = order;
            showMessage(messageId);
        }

        /**
         * Also kept in the field, so a dialog built later receives it through buildDialog.
         */
        public void setResult(ConfigItem cqeResult) {
            this.cqeResult = cqeResult;
            Dialog dialog = getDialog();
            if (dialog != null) {
                ((MessageDialog) dialog).setData(cqeResult);
            }
        }
    }
}
