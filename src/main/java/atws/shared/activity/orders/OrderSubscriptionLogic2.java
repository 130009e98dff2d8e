/*
 * Keeps an order entry screen's server data and its view in step. doSubscribe requests order rules
 * (at once or once an AccountListWaiter reports accounts), picks a streaming status listener or
 * market data snapshots by the record's availability, asks for position info and registers for
 * account summary data; doUnsubscribe undoes this on the UI thread. onRulesReceived builds the
 * order fields through processOrderRules and re-registers account data when the rules' account key
 * changes. Callbacks fill shared fields (selectedAccount, buyingPowerInfo, funds on hold, pending
 * texts) that bindSubscribers pushes to a newly bound view. Many short methods give other methods
 * a second name for the order screen.
 */
package atws.shared.activity.orders;

import account.Account;
import account.Account2;
import account.AccountListWaiter;
import account.AllocationDataHolder;
import account.AllocationMethods;

import app.alerts2.AlertUtils;

import android.app.Activity;
import app.contracts.SecType;
import android.widget.Toast;

import atws.activity.base.SubscriptionHost;
import atws.shared.activity.base.ActivityHost;
import atws.shared.app.AppWorkerThread;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.DefaultTradeAccountManager;
import atws.shared.orders.OrderStatus;
import atws.shared.persistent.AppConfig;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.BaseUIUtil;

import atws.shared.persistent.AppConfig;
import control.ConnectionController;
import control.MktDataAvailability;
import control.OrderEntryTelemetryManager;
import control.Record;
import control.RecordListener;

import cqe.ConfigItem;
import cqe.CqeManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import mktdata.RecordFlags;

import app.navigation.NavigationHub;

import records.OrderTypeSupplier;

import orders.AccountRelatedDataCallback;
import orders.AccountRelatedData;
import orders.AccountRelatedDataListener;
import orders.AccountRelatedDataManager;
import orders.OrderCancelListener;
import orders.OrderFields;
import orders.OrderFailResponse;
import orders.OrderListener;
import orders.Order;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderSubscriptionMessage;
import orders.OrderTypeToken;
import orders.PositionInfoListener;

import org.json.JSONException;
import org.json.JSONObject;

import preview.OrderPreviewCallback;
import app.flags.OrderPreviewModel;
import preview.OrderPreviewRequest;

import resources.StringIds;

import telemetry.OrderEvent;

import text.StringUtils;

import utils.FeaturesHelper;
import utils.Logger2;
import utils.OptionalValue;
import utils.ResultCallback;

/**
 * Keeps an order entry screen subscribed to order rules, market data snapshots and account data.
 */
public class OrderSubscriptionLogic2 extends IbalgoOrderBase
{
    /**
     * Order origins handled like modify and close orders in chooseAccount: for these a preset
     * account is not used, only the default or stored account.
     */
    public static final List ROLL_ORDER_TYPES = Arrays.asList(
            "MobileOptionRoll"
    );

    /**
     * The owning screen logic; it is the enclosing instance of the Subscription and
     * CancelableState objects made in the constructor and takes message and release-state calls.
     */
    public final OrderSubscriptionLogic host;

    public final String conid;
    public final OrderTypeToken orderTypeToken;

    /**
     * Changed through setUpdatesEnabled, which also rechecks the buttons on the UI thread.
     */
    public final AtomicBoolean updatesEnabled = new AtomicBoolean( false);
    /**
     * Guards scheduleSnapshotExpiry so that at most one expiry timer is pending; cleared when the
     * timer fires and in unbind.
     */
    public final AtomicBoolean timerRunning = new AtomicBoolean( false);
    /**
     * Set by compareAndSet in requestOcaValidation so only one OCA preview request is out at a
     * time; onOcaValidationResult clears it on every outcome.
     */
    public final AtomicBoolean ocaValidationRunning = new AtomicBoolean( false);

    /**
     * Replaced through setView, which first points the record subscribers at the new view.
     */
    public OrderEntryView2 view;
    public String orderSubscriptionId;

    /**
     * Fires updateSnapshotButtonOnUi when the current snapshot goes stale; replaced, after
     * cancelling the old one, each time a new expiry is scheduled.
     */
    public Timer snapshotTimer;
    /**
     * Streaming listener on the record that feeds the view's margin details; bindSubscribers
     * (outside snapshot mode), unbind and doUnsubscribe use it without a null check, so it must be
     * set before them.
     */
    public OrderTypeSupplier statusSubscriber;
    /**
     * Used in snapshot mode: gets snapshot records through OrderRecordListener and feeds the
     * view's preview result; may be null, and each use checks for that.
     */
    public OrderTypeSupplier ocaSubscriber;
    /**
     * The AccountListWaiter started by doSubscribe, kept so stopAccountsWaiter can stop it; null
     * when none is waiting.
     */
    public AccountListWaiter allocationDialog;

    public ActivityHost.ActivityHandler snapshotRequester;
    public AlertUtils.MtaAlertController alertController;

    /**
     * Filled by the first preset reply in showMidPriceHelp; once set, later calls open the dialog
     * without a request.
     */
    public PriceCapPresetResponse priceCapPreset;

    /**
     * With keepPreview and resetPending, decides in doUnsubscribe whether the record drops the
     * status subscriber completely; doUnsubscribe clears it and resetPending after each use, while
     * keepPreview stays.
     */
    public boolean previewCollapsed;
    /**
     * Set by resubscribe around its unsubscribe and subscribe; while true, doUnsubscribe and
     * refreshSubscription send no snapshot request.
     */
    public boolean reloading;
    public boolean keepPreview;
    public boolean resetPending;

    /**
     * Reports the cancel outcome to the host: a non-empty server message becomes the message
     * state, otherwise the host state is released; a failure shows its error text as the message.
     */
    public final OrderCancelListener orderCancelListener = new OrderCancelListener()
    {
        @Override
        public void onCancelled( OrderSubscriptionMessage response)
        {
            String userMessage = response.message();

            String msg = "requestCancelOrder OK: " + userMessage + ", failureList=" + response.failureList();
            if( Logger2.isExtLogEnabled() )
            {
                Logger2.logExt( msg);
            }
            if (StringUtils.isNotEmpty(userMessage))
            {
                host.setMessageState(userMessage);
            }
            else
            {
                host.releaseState(null);
            }
        }

        @Override
        public void onFail(String errMsg)
        {
            Logger2.err("Order cancel failed: " + errMsg);
            host.setMessageState(errMsg);
        }
    };

    /**
     * Created only when the subscription handler feature is on at construction; subscribe checks
     * the feature and the null case again before deferring to it.
     */
    public ActivityHost.ActivityHandler subscriptionHandler;

    /**
     * Cancelable host state held while the mid-price preset request in showMidPriceHelp is
     * pending; a reply after it has timed out is ignored.
     */
    public ActivityHost.CancelableState snapshotSubscriber;

    public OrderRecordListener recordListener = new OrderRecordListener();

    /**
     * Last position message, shown again when the view is bound.
     */
    public String pendingMessage = null;

    /**
     * Last commission message, shown again when the view is bound.
     */
    public String pendingWarning = null;

    /**
     * Account data key from the last rules reply; onSubscriptionReset clears it so the next reply
     * registers again even with the same key. While null, registerAccountDataListener adds no
     * listener.
     */
    public String lastRulesAccountId = null;
    /**
     * Marks one registration so the listener is added and removed at most once; it is set even
     * when no listener was added because no rules key existed yet.
     */
    public boolean listenerRegistered = false;

    /**
     * Merges account summary replies for the selected account into buyingPowerInfo and the
     * funds-on-hold fields, then pushes both to the view.
     */
    public final AccountRelatedDataCallback buyingPowerListener = new AccountRelatedDataCallback()
    {
        @Override
        public void onError(String errMsg)
        {
            // On error each value is blanked, so the view shows no figures from an earlier reply.
            buyingPowerInfo.setBuyingPower("");
            buyingPowerInfo.setAvailableFunds("");
            buyingPowerInfo.setPaperAccount(false);
            buyingPowerInfo.setCashAccount(null);
            buyingPowerInfo.setCreditLimit( null);

            fundsOnHoldAmount = "";
            fundsOnHoldAccount = null;

            view.setBuyingPowerAvailableFunds( buyingPowerInfo);
            view.setFundsOnHold(fundsOnHoldAmount, fundsOnHoldAccount);
        }

        @Override
        public void onData(AccountRelatedData data)
        {
            // Data for an account other than the selected one is ignored.
            if (data.accountCode() != null && (selectedAccount == null || !StringUtils.equals(selectedAccount.accountCode(), data.accountCode())))
            {
                return;
            }

            // The summary may be null; then none of the three values is read and only the flags,
            // hold account and credit limit can change.
            Map<String, String> summaryAttribs = data.summary();

            String buyingPower = null;
            String availableFunds = null;
            String depositOnCreditHold = null;
            if (summaryAttribs != null)
            {
                buyingPower = summaryAttribs.get("BuyingPower");
                availableFunds = summaryAttribs.get("AvailableFunds");
                depositOnCreditHold = summaryAttribs.get("DepositOnCreditHold");
            }

            Boolean isPaperAccount = data.isPaper();
            if (isPaperAccount != null)
            {
                buyingPowerInfo.setPaperAccount(isPaperAccount);
            }

            // A missing or empty value keeps the earlier figure rather than clearing it; e.g. a
            // reply carrying only AvailableFunds leaves the shown buying power as it was.
            if (StringUtils.isNotEmpty(buyingPower))
            {
                buyingPowerInfo.setBuyingPower(buyingPower);
            }

            if (StringUtils.isNotEmpty(availableFunds))
            {
                buyingPowerInfo.setAvailableFunds(availableFunds);
            }

            // funds on hold are updated independent of the paper flag value
            Account2 on_holdAcct = data.onHoldAccount();
            // A null hold account keeps the earlier one; the amount below follows the same rule on
            // its own.
            if (on_holdAcct != null)
            {
                fundsOnHoldAccount = on_holdAcct;
            }

            if (StringUtils.isNotEmpty(depositOnCreditHold))
            {
                fundsOnHoldAmount = depositOnCreditHold;
            }

            String creditLimit = data.creditLimit();
            if (StringUtils.isNotEmpty(creditLimit))
            {
                buyingPowerInfo.setCreditLimit(creditLimit);
            }

            // A null cash flag keeps the earlier value; onError and onAccountSelected are the
            // places that reset it to null.
            Boolean cashAccount = data.isCashAccount() ;
            if( cashAccount != null )
            {
                buyingPowerInfo.setCashAccount(cashAccount);
            }

            // Both parts go to the view after each accepted reply, even when no value changed.
            view.setFundsOnHold(fundsOnHoldAmount, fundsOnHoldAccount);
            view.setBuyingPowerAvailableFunds(buyingPowerInfo);
        }
    };
    /**
     * Asks for the three summary keys that onData reads and routes the replies to
     * buyingPowerListener.
     */
    public final AccountRelatedDataListener accountDataListener = new AccountRelatedDataListener(new HashSet<>( Arrays.asList( "BuyingPower", "AvailableFunds", "DepositOnCreditHold"  )), buyingPowerListener);
    /**
     * Shared with the view through setBuyingPowerAvailableFunds; getBuyingPower reads its buying
     * power text.
     */
    public final CellHolder buyingPowerInfo = new CellHolder(false);
    public String fundsOnHoldAmount = "";
    public Account2 fundsOnHoldAccount = null;
    public Account selectedAccount;
    public ConfigItem hsbcDisclaimer;
    /**
     * Holds a method reference to getOrderRulesResponse, not a response, for the allocation preset
     * reads in processOrderRules.
     */
    private final AllocationPreset.Params orderParams = new AllocationPreset.Params(this::getOrderRulesResponse);

    /**
     * Constructor.
     */
    public OrderSubscriptionLogic2(OrderRequestBuilder builder, OrderEntryView2 view)
    {
        super( builder );
        // host must be set before the host.new expressions below, which need it as their enclosing
        // instance.
        host = builder.host();
        this.view = view;
        snapshotRequester = host.new Subscription();

        alertController = new AlertUtils.MtaAlertController(host);
        orderSubscriptionId = builder.getLabel();
        // The feature flag is read once here; subscribe reads it again on each call.
        if( ConnectionController.instance().getFeatures().useSubscriptionHandler() )
        {
            subscriptionHandler = new OrderSubscriptionCallback(this, host);
        }
        snapshotSubscriber = host.new CancelableState();
        conid = builder.conid();
        orderTypeToken = builder.orderTypeToken();
        // doSubscribe registers the host again on every subscribe.
        NavigationHub.instance().register(host);
    }

    public static boolean isSnapshotExpired(Record record)
    {
        // Expired only when the elapsed time is strictly greater than the connection's snapshot
        // timeout; e.g. with a timeout of 10 units, 12 elapsed is expired and exactly 10 is not.
        return record.timeSinceSnapshot() > BaseOrderSubscriptionLogic.connection().snapshotTimeout();
    }

    /** The same as isSnapshotExpired. */
    public static boolean isRecordExpired(Record record)
    {
        return isSnapshotExpired(record);
    }

    public static List orderAccounts(OrderRulesResponse response)
    {
        // Accounts from the rules reply holding the permission value passed here; a null response
        // hands null accounts to AllocationDataHolder.
        return AllocationDataHolder.accountsWithPermission(209L, response != null ? response.accounts() : null);
    }

    public static List allocationAccounts(OrderRulesResponse response)
    {
        // As orderAccounts, with a different permission value.
        return AllocationDataHolder.accountsWithPermission(2L, response != null ? response.accounts() : null);
    }

    /**
     * Picks the account for a new order from the allowed accounts.
     */
    public static Account chooseAccount(List accounts, Account defaultAccount, Account presetAccount, boolean modify, boolean close, String origin)
    {
        // A null default is replaced by the stored account (or NONE) before either branch runs, so
        // the contains checks below see that value.
        if( defaultAccount == null )
        {
            defaultAccount = storedAccountOrDefault(accounts);
        }
        // A null or empty origin counts as a non-roll order.
        if( !modify && !close && (!StringUtils.isNotEmpty(origin) || !ROLL_ORDER_TYPES.contains(origin)) )
        {
            if( presetAccount != null )
            {
                return presetAccount;
            }
            if( accounts.contains(defaultAccount) )
            {
                return defaultAccount;
            }
            return storedAccountOrDefault(accounts);
        }
        if( accounts.contains(defaultAccount) )
        {
            return defaultAccount;
        }
        return storedAccountOrDefault(accounts);
    }

    public static DefaultTradeAccountManager.AccountSelection findPreset(OrderRulesResponse response, DefaultTradeAccountManager presets)
    {
        // The possibly null response is wrapped in OptionalValue for the preset manager.
        return presets.resolveSelection(OptionalValue.of(response));
    }

    /**
     * Falls back to Account.NONE (no account) when there is no storage, the stored account is unknown, or it
     * is not in the list. NONE itself is not checked against the list.
     */
    public static Account storedAccountOrDefault(List accounts)
    {
        PersistentStorage storage = UserPersistentStorage.instance();
        if( storage != null )
        {
            Account account = AllocationDataHolder.findAccount(storage.selectedAccount());
            if( account != null && accounts.contains(account) )
            {
                return account;
            }
        }
        return Account.NONE;
    }

    public PriceCapPresetResponse getPriceCapPreset()
    {
        return priceCapPreset;
    }

    /** The price cap preset that the mid-price help shows (see getPriceCapPreset). */
    public PriceCapPresetResponse getMidPriceHelp()
    {
        return getPriceCapPreset();
    }

    /** The buying power text (see getBuyingPower). */
    public String getBuyingPowerText()
    {
        return getBuyingPower();
    }

    /** The order's account (see getCurrentAccount). */
    public Account getActiveAccount()
    {
        return getCurrentAccount();
    }

    /** Whether the OCA group's validation is still running. */
    public boolean isOcaPending()
    {
        return isOcaValidationRunning();
    }

    /** Stops taking updates until they are enabled again. */
    public void pauseUpdates()
    {
        setUpdatesEnabled(false);
    }

    // The order screen's (OrderEditSubscription's) names of the logic's members.

    /** The status of the order (its id) is subscribed (startStatusSubscription without a parent). */
    public void updateTradeState(Long orderId, boolean restart)
    {
        startStatusSubscription(orderId, null, restart);
    }

    /** The contract's data changed: the record is subscribed again as its mode asks and the buttons follow. */
    public void applyContractUpdate(SecType secType, boolean needCompanyName, boolean needOptionAttributes)
    {
        refreshSubscription();
        checkButtonsOnUi();
    }

    /** Price and size were both set by one input (telemetry). */
    public void handleTouchedBy(OrderEntryTelemetryManager.TouchedBy by)
    {
        onLimitPriceTouched(by);
        onSizeTouched(by);
    }

    /** Price and size go back to the given input (telemetry): see handleTouchedBy. */
    public void resetTouchedBy(OrderEntryTelemetryManager.TouchedBy by)
    {
        handleTouchedBy(by);
    }

    /** The order update of a sent order: its status is subscribed (startStatusSubscription). */
    public void handleOrderUpdate(Long orderId, Long parentOrderId, boolean restart)
    {
        startStatusSubscription(orderId, parentOrderId, restart);
    }

    /** The activity is there: the preview listener attaches to the view (onActivityStart). */
    public void attachActivity(Activity activity)
    {
        onActivityStart(activity);
    }

    /** The fragment is there: as attachActivity for its activity. */
    public void attachFragment(BaseOrderEditFragment fragment)
    {
        onActivityStart(fragment.getActivity());
    }

    /** The input can be validated only against the order's rules: true until they have been processed. */
    public boolean isValidationRequired()
    {
        return !isRulesProcessed();
    }

    public void subscribeAfterCheck()
    {
        subscribe();
    }

    /** The price cap changed by the user's preset (telemetry). */
    public void setCapChanged(boolean presetUsed)
    {
        setTelemetryPresetUsed(presetUsed);
    }

    public void recordTelemetryTouch(boolean presetUsed)
    {
        setTelemetryPresetUsed(presetUsed);
    }

    public void resetOrderState()
    {
        // Deactivates the submit task through resetSubmitState.
        resetSubmitState();
    }

    public void sendOrder(Long orderId, Long parentOrderId, String orderKey)
    {
        submitOrder(orderId, parentOrderId, orderKey);
    }

    /** The order's source character (its side) changes; the caller subscribes again. */
    public void updateTif(char orderSource)
    {
        setOrderSourceChar(orderSource);
    }

    /** The view's input sliders go back to their start. */
    public void clearInput()
    {
        resetSliders();
    }

    /** The account that the view shows becomes the order's account. */
    public void refreshAccountFromView()
    {
        onAccountSelected(view.getAllocation());
    }

    public void resetPreview()
    {
        clearOrderPreview();
    }

    /** The cost report is dropped and its timer stopped. */
    public void resetCosts()
    {
        cancelCostTimer();
        costReportJson = null;
    }

    public void applyOrderRules(Record contract, char side, OrderRulesType type)
    {
        requestRulesFor(contract, side, type);
    }

    /** Rules with the presets changed are asked for (requestSecondaryRules). */
    public void onRulesUpdated(OrderRulesType type, JSONObject presetsJson)
    {
        requestSecondaryRules(type, presetsJson);
    }

    /** The view of another fragment (its OrderEditProvider). */
    public void setProvider(OrderEntryView2 provider)
    {
        setView(provider);
    }

    public void reloadData()
    {
        resubscribe();
    }

    public OrderTypeSupplier getOrderHistory()
    {
        return getStatusSubscriber();
    }

    public void setTimeSeries(OrderTypeSupplier supplier)
    {
        setStatusSubscriber(supplier);
    }

    /** Subscribes again and asks for the order's rules anew. */
    public void resubscribeAndRules()
    {
        resubscribe();
        requestRules(initialRulesType());
    }

    /** The preview of the order that the input gives (the preview task builds it from the view); none without one. */
    public void requestPreview(Order order)
    {
        if( order != null )
        {
            previewTask.start();
        }
    }

    @Override
    public void unbind(Activity activity)
    {
        // Listeners are detached first so no update reaches the view being unbound;
        // statusSubscriber must be non-null here.
        statusSubscriber.setListener(null);
        if( ocaSubscriber != null )
        {
            ocaSubscriber.setListener(null);
        }
        if( snapshotTimer != null )
        {
            snapshotTimer.cancel();
        }
        // Cleared after cancelling, so the next snapshot record can schedule a new expiry timer.
        timerRunning.set( false );
        super.unbind(activity);
    }

    public void checkButtonsOnUi()
    {
        OrderSubscriptionLogic2 _this = this;
        // checkButtons is posted through BaseUIUtil.runOnUiThread so the view is only touched
        // there, whatever thread calls.
        BaseUIUtil.runOnUiThread( () -> _this.checkButtons() );
    }

    public final void checkButtons()
    {
        view.checkButtons();
    }

    @Override
    public void bind(SubscriptionHost subscriber)
    {
        OrderSubscriptionLogic2 _this = this;
        // The base bind runs inside bindSubscribers, after the subscribers and account figures are
        // set and before the pending texts are reapplied.
        bindSubscribers(() -> _this.superBind(subscriber) );
    }

    public final void superBind(SubscriptionHost subscriber)
    {
        super.bind(subscriber);
    }

    public final void bindSubscribers( Runnable r)
    {
        // In snapshot mode only the OCA subscriber is wired, to the record orderRecord returns for
        // the same conid; otherwise the status subscriber gets the view's margin details and the
        // live record.
        if( isSnapshotMode() )
        {
            if( ocaSubscriber != null )
            {
                ocaSubscriber.setListener(view.getPreviewResult());
                ocaSubscriber.setRecord(orderRecord());
            }
        }
        else
        {
            statusSubscriber.setListener(view.getMarginDetails());
            statusSubscriber.setRecord(getRecord());
        }
        view.setBuyingPowerAvailableFunds( buyingPowerInfo);
        view.setFundsOnHold(fundsOnHoldAmount, fundsOnHoldAccount);

        // r runs after the account figures are pushed; the cached position and commission texts
        // are set after it.
        r.run();

        if( pendingMessage != null )
        {
            view.setStatusText( pendingMessage);
        }

        if( pendingWarning != null)
        {
            view.setDisclaimerText(pendingWarning);
        }
    }

    private Record orderRecord()
    {
        // Asks the connection for the record of the current record's conid; the snapshot checks
        // read this record rather than getRecord.
        return BaseOrderSubscriptionLogic.connection().createRecordForConid( getRecord().conid());
    }

    /**
     * Builds new order fields from the rules reply. An enabled allocation preset that names a
     * known account fixes the account; otherwise chooseAccount picks among the accounts allowed by
     * orderAccounts, given the default account, the preset manager's account and the view's edit,
     * close and origin state.
     */
    public final void processOrderRules()
    {
        Account defaultAccount = BaseOrderSubscriptionLogic.connection().getAllocationDataHolder().getDefaultAccount();
        OrderRulesResponse response = getOrderRulesResponse();
        // Empty when there is no preset manager or it gives no selection; orElse(null) below turns
        // that into no rules account.
        OptionalValue presetAccount = DefaultTradeAccountManager.getInstance()
                .map((Function<DefaultTradeAccountManager, DefaultTradeAccountManager.AccountSelection>) presets -> findPreset(response, presets))
                .map((Function<DefaultTradeAccountManager.AccountSelection, Account>) DefaultTradeAccountManager.AccountSelection::getAccount);
        AllocationMethods methods = null;
        Account rulesAccount = (Account) presetAccount.orElse(null);
        List accounts = accounts(response);
        AllocationPreset preset;
        // toBoolean with false as default: an unset flag means no allocation preset is applied.
        if( Logger2.toBoolean(orderParams.useAllocationPreset(), false) )
        {
            preset = orderParams.allocationPreset();
        }
        else
        {
            preset = null;
        }
        Account presetAllocationAccount;
        if( preset != null )
        {
            presetAllocationAccount = AllocationDataHolder.findAccount(preset.account());
        }
        else
        {
            presetAllocationAccount = null;
        }
        // isEmpty covers both no preset and a preset whose account is not found, so chooseAccount
        // decides in either case.
        Account account = Account.isEmpty(presetAllocationAccount)
                ? chooseAccount(accounts, defaultAccount, rulesAccount, view.isEditMode(), view.isClosePosition(), view.orderOrigin())
                : presetAllocationAccount;
        // Only logs when the chosen account differs from the default; the choice stands either
        // way.
        if( !StringUtils.objectsEqual(defaultAccount, account) )
        {
            Logger2.log(String.format("OrderSubscriptionLogic.processOrderRules: ignoring default account %s since is of range %s, selecting %s",
                    defaultAccount, accounts, account), true);
        }
        // prepareOrderData must run before the new order's fields are built; no quantity is typed yet, so
        // the presets' size (or the rules' order size) applies.
        checkSizeRules();
        // Quantity is null and the new-order flag is the inverse of edit mode.
        OrderFields.PresetOrderFields orderData = new OrderFields.PresetOrderFields(response, (Double) null, side(), !view.isEditMode(), account, view.orderOrigin());
        if( preset != null )
        {
            String methodKey = preset.method();
            if( StringUtils.isNotEmpty(methodKey) )
            {
                // Only the key's first character is looked up; an unknown or empty key leaves
                // methods null and the fields keep their own method.
                methods = AllocationMethods.findByKey(methodKey.charAt(0));
            }
            if( methods != null )
            {
                orderData.setAllocationMethod(methods);
            }
            Double amount = preset.amount();
            // When isNull reports no amount, the allocation amount is left unset.
            if( !Logger2.isNull(amount) )
            {
                orderData.allocationAmount(amount);
            }
        }
        setOrder(orderData);
    }

    public OrderTypeSupplier getStatusSubscriber()
    {
        return statusSubscriber;
    }

    public void setStatusSubscriber( OrderTypeSupplier supplier)
    {
        statusSubscriber = supplier;
    }

    @Override
    public void startStatusSubscription(Long orderId, Long parentId, boolean restart)
    {
        // Without a preview helper, a differing parent id replaces the order id so the parent is
        // watched; e.g. order 12 with parent 10 starts on 10, while parent 12 or null keeps 12.
        if( getPreviewHelper() == null && parentId != null && !StringUtils.objectsEqual(parentId, orderId) )
        {
            Logger2.log("Status Subscription is starting with Parent ID=" + parentId + " instead of Order ID=" + orderId, true);
            orderId = parentId;
        }
        // The restart flag is passed on to initPreview unchanged.
        initPreview(orderId, restart);
    }

    @Override
    public void unsubscribe()
    {
        OrderSubscriptionLogic2 _this = this;
        // The teardown touches the view, so it is posted to the UI thread.
        BaseUIUtil.runOnUiThread(() -> _this.doUnsubscribe());
    }

    public final void doUnsubscribe()
    {
        // Steps run in order: collapse the preview, drop the record's status listener, stop
        // account data, unregister the preview helper and stop any account waiter, then the server
        // requests.
        view.collapseOrderPreview();
        // Complete when the preview was collapsed with keepPreview set, or a reset is pending;
        // e.g. collapsed with keepPreview false and no reset gives a partial unsubscribe.
        boolean unsubscribeCompletely = (previewCollapsed && keepPreview) || resetPending;
        getRecord().unsubscribe(statusSubscriber, unsubscribeCompletely, true);
        unregisterAccountDataListener();
        previewCollapsed = false;
        resetPending = false;
        if( getPreviewHelper() != null )
        {
            getPreviewHelper().unregister();
        }
        this.stopAccountsWaiter();

        // Outside a reload, snapshot mode asks for a fresh snapshot by conid.
        if( isSnapshotMode() && !reloading)
        {
            ConnectionController.instance().requestSnapshotById( getRecord().conid() );
        }

        // Sent with no conid and no listener, for the view's current allocation.
        ConnectionController.instance().requestPositionInfo( null, view.getAllocation(), null);
        ConnectionController.instance().unsubscribeOrderDetails(getRecord().conid());
        Logger2.log( "OrderSubscription  unsubscribed", true);
    }

    public void resubscribe()
    {
        // The flag brackets the pair so doUnsubscribe and refreshSubscription see it as set while
        // it is true.
        reloading = true;
        unsubscribe();
        subscribe();
        reloading = false;
    }

    /** The status of an existing order is watched: its fields are the order's data from now on. */
    @Override
    public void onPreviewInit()
    {
        updateOrderData();
    }

    @Override
    public void updateOrderData()
    {
        // Requires a preview helper; it builds the fields from the current rules reply.
        setOrder(getPreviewHelper().createOrderData(getOrderRulesResponse()));
    }

    public void refreshPositionInfo()
    {
        requestPositionInfo(view.getAllocation());
    }

    public void setKeepPreview( boolean b)
    {
        keepPreview = b;
    }

    public void savePriceCapPreset( SymbolPriceKey data)
    {
        try
        {
            // Building the request can throw JSONException; then only a short failure toast is
            // shown and nothing is sent.
            PriceCapSavePresetRequest request = new PriceCapSavePresetRequest(data, getRecord().getConid(), side());
            ConnectionController.instance().sendRequest(request, new PriceCapSavePresetResponseHandler());
        }
        catch (JSONException e)
        {
            Logger2.error("Error creating PriceCapSavePresetRequest: " + e.getMessage(), e);
            Toast.makeText(NavigationHub.platform().context(), StringIds.REQUEST_FAILED, 0).show();
        }
    }

    public void startSnapshotRequester()
    {
        snapshotRequester.start();
    }

    @Override
    public void onSubscriptionReset()
    {
        // The button check is posted through the host and skipped if the host has no activity by
        // the time it runs.
        host.postAction(new Runnable()
        {
            @Override
            public void run()
            {
                if( host.activity() != null )
                {
                    view.checkButtons();
                }
            }
        });
        // Clearing the key makes the next rules reply register the account data listener again,
        // even for the same key.
        lastRulesAccountId = null;
        unregisterAccountDataListener();
    }

    public void setTelemetryPresetUsed( boolean b)
    {
        OrderEntryTelemetryManager.INSTANCE.setPresetUsed(b);
    }

    @Override
    public void onRulesReceived(OrderRulesResponse response)
    {
        OrderFields data = getOrder();
        // Rules-backed fields already exist, so they only take the new rules; any other fields, or
        // none, are rebuilt by processOrderRules.
        if( data instanceof OrderFields.RulesBackedOrderFields )
        {
            ((OrderFields.RulesBackedOrderFields) data).setRules(response);
        }
        else
        {
            processOrderRules();
        }
        String accountKey = response.accountDataKey();
        // A new non-empty key unregisters first so that registerAccountDataListener, guarded by
        // listenerRegistered, adds the listener with it; e.g. last K1 and reply K1 does nothing,
        // reply K2 re-registers, an empty reply does nothing.
        if( StringUtils.isNotEmpty(accountKey) && (StringUtils.isEmpty(lastRulesAccountId) || !StringUtils.equals(lastRulesAccountId, accountKey)) )
        {
            lastRulesAccountId = accountKey;
            unregisterAccountDataListener();
            registerAccountDataListener();
        }
    }

    public Account getCurrentAccount()
    {
        Account account = selectedAccount;
        // Falls back to the connection's default account while none is selected.
        return account == null ? BaseOrderSubscriptionLogic.connection().getAllocationDataHolder().getDefaultAccount() : account;
    }

    public void onAccountSelected(Account account)
    {
        this.view.setStatusText("");
        this.view.setDisclaimerText("");
        // Position info is requested for the new account before selectedAccount changes; its reply
        // is checked against selectedAccount when it arrives.
        this.requestPositionInfo(account);
        // Must run while selectedAccount is still the old account, since removal is keyed by its
        // id.
        unregisterAccountDataListener();
        // Figures are blanked only when the setting is on and the account really changed; the
        // funds-on-hold values are pushed as they are, not cleared.
        if( AppConfig.instance.isOrderEditAccountData() && !StringUtils.objectsEqual(account, this.selectedAccount))
        {
            this.buyingPowerInfo.setBuyingPower("");
            this.buyingPowerInfo.setAvailableFunds("");
            this.buyingPowerInfo.setPaperAccount(false);
            this.buyingPowerInfo.setCashAccount(null);
            this.buyingPowerInfo.setCreditLimit(null);
            this.view.setBuyingPowerAvailableFunds(this.buyingPowerInfo);
            this.view.setFundsOnHold(this.fundsOnHoldAmount, this.fundsOnHoldAccount);
        }
        this.selectedAccount = account;
        // Reads the selectedAccount just set.
        registerAccountDataListener();
    }

    public void setPreviewCollapsed( boolean b)
    {
        previewCollapsed = b;
    }

    public void setResetPending( boolean b)
    {
        resetPending = b;
    }

    public String getBuyingPower()
    {
        return buyingPowerInfo.buyingPower();
    }

    public void startAlertController()
    {
        alertController.start();
    }

    public void updateBuyingPower()
    {
        view.setBuyingPowerAvailableFunds( buyingPowerInfo);
    }

    public void updateFundsOnHold()
    {
        view.setFundsOnHold(fundsOnHoldAmount, fundsOnHoldAccount);
    }

    public boolean isSnapshotMode()
    {
        return isSnapshotData();
    }

    public OrderTypeSupplier getOcaSubscriber()
    {
        return ocaSubscriber;
    }

    public void setOcaSubscriber( OrderTypeSupplier supplier)
    {
        ocaSubscriber = supplier;
    }

    public List accounts(OrderRulesResponse response)
    {
        return orderAccounts(response);
    }

    public void subscribe()
    {
        // Order details are subscribed first on every call. With the feature on and a handler
        // present, the rest waits for the handler to complete (OrderSubscriptionCallback, then
        // OrderSubscriptionRunnable, then doSubscribe); otherwise doSubscribe runs now.
        ConnectionController.instance().subscribeOrderDetails(getRecord().conid());
        if( ConnectionController.instance().getFeatures().useSubscriptionHandler() )
        {
            ActivityHost.ActivityHandler task = subscriptionHandler;
            if( task != null )
            {
                task.start();
                return;
            }
        }
        doSubscribe();
    }

    /**
     * Registers for account data once an account is selected; the listener is added only when the rules gave an account data key.
     */
    public void registerAccountDataListener()
    {
        Account account = selectedAccount;
        // Nothing happens while no account is selected or a registration is already marked.
        if( !listenerRegistered && !Account.isEmpty(account) )
        {
            if( lastRulesAccountId != null )
            {
                addAccountDataListener();
            }
            // Marked even without a rules key; onRulesReceived later unregisters and registers
            // again, which adds the listener once the key is known.
            listenerRegistered = true;
        }
    }

    public final OrderRulesType initialRulesType()
    {
        // INITIAL_LIMIT only when a price is known and the token is LIMIT; e.g. a market token
        // with a price still gets INITIAL.
        return !Logger2.isNull(price) && OrderTypeToken.LIMIT.equals(orderTypeToken) ? OrderRulesType.INITIAL_LIMIT : OrderRulesType.INITIAL;
    }

    public final void addAccountDataListener()
    {
        AccountRelatedDataManager manager = AccountRelatedDataManager.INSTANCE;
        Account account = selectedAccount;
        // Keyed by the selected account's id (null if none) together with the rules' account data
        // key.
        manager.addListener(account != null ? account.accountId() : null, lastRulesAccountId, accountDataListener);
    }

    public void removeStatusSubscriber()
    {
        Record record = getRecord();
        // The record subscription is updated only when removeListener returns true.
        if( record != null && record.removeListener( statusSubscriber, true) )
        {
            ConnectionController.instance().updateRecordSubscription (record);
        }
    }

    public void addStatusSubscriber()
    {
        Record record = getRecord();
        // As in removeStatusSubscriber, the subscription is updated only when addListener returns
        // true.
        if( record != null && record.addListener( statusSubscriber, true) )
        {
            ConnectionController.instance().updateRecordSubscription( record);
        }
    }

    public void setUpdatesEnabled( boolean enabled)
    {
        updatesEnabled.set(enabled);
        checkButtonsOnUi();
    }

    public ConfigItem getHsbcDisclaimer()
    {
        return hsbcDisclaimer;
    }

    public boolean isUpdatesEnabled()
    {
        return updatesEnabled.get();
    }

    public void logOrderEvent(OrderEvent event, boolean success, boolean preview)
    {
        OrderEntryTelemetryManager.INSTANCE.logOrderEvent(event, success, preview, side());
    }

    public void unregisterAccountDataListener()
    {
        if( listenerRegistered )
        {
            AccountRelatedDataManager manager = AccountRelatedDataManager.INSTANCE;
            Account account = selectedAccount;
            // Removed by the current selectedAccount's id, which must be the one it was added
            // with.
            manager.removeListener(account != null ? account.accountId() : null, accountDataListener);
            listenerRegistered = false;
        }
    }

    public void refreshSnapshot()
    {
        // The streaming listener goes first; requestSnapshot then sends nothing while the current
        // snapshot is still fresh.
        removeStatusSubscriber();
        requestSnapshot();
    }

    public void refreshSubscription()
    {
        // The status listener is always removed first, so snapshot mode keeps no streaming
        // listener and the other mode adds it back once.
        removeStatusSubscriber();
        if( isSnapshotMode() )
        {
            if( !reloading )
                requestSnapshot();
        }
        else
        {
            addStatusSubscriber();
        }
    }

    /**
     * Record listener for snapshot data; forwards updates to the snapshot subscriber.
     */
    public class OrderRecordListener implements RecordListener
    {
        /**
         * Set by requestSnapshot before sending; the first record after that updates the snapshot
         * button once and clears it.
         */
        public boolean pendingUpdate;

        public OrderRecordListener()
        {
        }

        public void markPending()
        {
            pendingUpdate = true;
        }

        @Override
        public app.marketdata.IntFlags recordFields()
        {
            // Empty flags when there is no OCA subscriber, otherwise the fields that subscriber
            // asks for.
            return ocaSubscriber == null ? new app.marketdata.IntFlags() : ocaSubscriber.getFields();
        }

        @Override
        public void onRecord( Record r)
        {
            // A record with a snapshot time schedules the expiry timer; scheduleSnapshotExpiry
            // does nothing while one is pending.
            if (StringUtils.isNotEmpty(r.snapshotTime()))
            {
                scheduleSnapshotExpiry();
            }

            if (pendingUpdate)
            {
                pendingUpdate = false;
                updateSnapshotButtonOnUi();
            }

            if( ocaSubscriber != null )
            {
                // The record is passed on after the timer and button work.
                ocaSubscriber.onRecord( r );
            }
        }
    }

    public final void stopAccountsWaiter()
    {
        AccountListWaiter waiter = allocationDialog;
        // The waiter is stopped and dropped so its onReady cannot request rules later.
        if( waiter != null )
        {
            waiter.stop();
            allocationDialog = null;
        }
    }

    public boolean requestSnapshot()
    {
        String conid = getRecord().conid();
        // Returns false and sends nothing while the snapshot is fresh; otherwise marks the
        // listener pending, requests a snapshot and updates the button at once, returning true.
        if( !isSnapshotExpired( orderRecord()))
        {
            return false;
        }
        recordListener.markPending();
        ConnectionController.instance().requestSnapshot( conid, recordListener, MktDataAvailability.SNAPSHOT);

        updateSnapshotButtonOnUi();
        return true;
    }

    public void resetSliders()
    {
        view.resetSliders();
    }

    public final void updateSnapshotButtonOnUi()
    {
        // The view check runs on the calling thread and the update itself on the UI thread.
        if( view != null )
        {
            OrderSubscriptionLogic2 _this = this;
            BaseUIUtil.runOnUiThread(() -> _this.updateSnapshotButton() );
        }
    }

    public final void updateSnapshotButton()
    {
        view.updateSnapshotButton();
    }

    /**
     * Sets the last snapshot time for buttons to be disabled after correct amount of time.
     */
    public void scheduleSnapshotExpiry()
    {
        // Returns at once while a timer is pending, so each snapshot gets a single expiry timer.
        if( timerRunning.get() )
        {
            return;
        }

        long backEndTimeDiff;
        Record record = orderRecord();
        String strSnapshotTime = record.snapshotTime();
        // A known, current snapshot time gives the time left; otherwise a full timeout is assumed.
        if( strSnapshotTime != null && !record.snapshotTimeOutdated().get())
        {
            // An unparsable time leaves 0, so the difference below is far negative and no timer is
            // scheduled.
            Long lastSnapshotTime = 0L;
            try
            {
                lastSnapshotTime = Long.parseLong(strSnapshotTime);
            }
            catch (NumberFormatException e)
            {
                Logger2.err("Cannot parse snapshot time: " + strSnapshotTime);
            }

            long now = System.currentTimeMillis();
            // The snapshot time is read as epoch milliseconds, since it is compared with
            // System.currentTimeMillis; e.g. taken 3000 ms ago with a 10000 ms timeout gives 7000,
            // so the timer fires after 9000 ms.
            long diff = lastSnapshotTime + ConnectionController.instance().snapshotTimeout() - now;
            backEndTimeDiff = diff;
        }
        else
        {
            backEndTimeDiff = ConnectionController.instance().snapshotTimeout();
        }

        long timeDiff = backEndTimeDiff + 2000; // 2 seconds margin
        // An already expired snapshot (timeDiff not above 0) schedules nothing and leaves the flag
        // clear; compareAndSet lets only one caller schedule.
        if(timeDiff > 0 && timerRunning.compareAndSet(false, true))
        {
            if(snapshotTimer != null)
            {
                snapshotTimer.cancel();
            }
            snapshotTimer = new Timer();
            snapshotTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // The flag is cleared before the button update so the next snapshot record can
                    // schedule again.
                    timerRunning.set(false);
                    OrderSubscriptionLogic2.this.updateSnapshotButtonOnUi();
                }
            }, timeDiff);
        }
    }

    public boolean isSnapshotData()
    {
        // Read from the live record's market data availability; isSnapshotMode and the
        // subscription choices depend on it.
        return MktDataAvailability.isSnapshot(getRecord().mktDataAvailability());
    }

    public boolean isOcaValidationRunning()
    {
        return ocaValidationRunning.get();
    }

    public void setView(OrderEntryView2 view)
    {
        // The subscribers are re-pointed from the parameter before the field changes.
        bindView(view);
        this.view = view;
    }

    /**
     * Hands the new view to the record subscribers, as bindSubscribers does for the view it binds.
     */
    private void bindView(OrderEntryView2 newView)
    {
        if( isSnapshotMode() )
        {
            if( ocaSubscriber != null )
            {
                ocaSubscriber.setListener(newView.getPreviewResult());
            }
        }
        else if( statusSubscriber != null )
        {
            statusSubscriber.setListener(newView.getMarginDetails());
        }
    }

    public void clearFailedOrderState()
    {
        view.clearFailedOrderState();
    }

    public void requestHsbcDisclaimer()
    {
        // The reply is posted through BaseTwsPlatform.post before the field and view are touched;
        // failures are only logged.
        final ResultCallback eventHandler = new ResultCallback()
        {
            @Override
            public void done(Object result)
            {
                ConfigItem resp = (ConfigItem) result;
                onDisclaimer(resp);
            }

            public void onDisclaimer(final ConfigItem resp)
            {
                BaseTwsPlatform.post( () -> this.showDisclaimer( resp) );
            }

            public final void showDisclaimer(final ConfigItem resp)
            {
                if( Logger2.isDebugEnabled() )
                {
                    Logger2.debug("Received HSBC Disclaimer: " + resp.content());
                }
                OrderSubscriptionLogic2.this.hsbcDisclaimer = resp;
                view.showHSBCOrderDisclaimer(resp);
            }

            @Override
            public void fail(String msg)
            {
                Logger2.err("HSBC Order Disclaimer request fail: " + msg);
            }
        };

        // Sent only when the feature is allowed and the view has an activity for the request.
        if( control.AllowedFeatures.isHsbc())
        {
            Activity usedActivity = view.getActivity();
            if( usedActivity == null )
            {
                return;
            }

            CqeManager cqe = CqeManager.getInstance();
            cqe.request(usedActivity, "hsbc_disclaimer", null, null, null, eventHandler);
        }
    }

    public void requestOcaValidation( final Order order)
    {
        // The order is written into a preview model and sent as a preview request. Each outcome
        // (failure, backend error, data, or a send that returned empty) ends in
        // onOcaValidationResult, which hands the view the data or null.
        OrderPreviewModel model = new OrderPreviewModel();
        order.writeTo( model );
        // A call while a validation is running sends nothing and gets no result.
        final boolean ocaRevalidationStarted = ocaValidationRunning.compareAndSet( false, true );
        // An empty return from sendMessage is the not-sent case handled in the branch.
        if( ocaRevalidationStarted && StringUtils.isEmpty(
                ConnectionController.instance().sendMessage(
                        model,
                        new OrderPreviewRequest(new OrderPreviewCallback()
                        {
                            @Override
                            public void onFail(String errMsg, OrderFailResponse orderFailResponse)
                            {
                                host.requestCqe( errMsg, orderFailResponse);
                                String msg = String.format( "requestOrderPreviewForOCAValidation failed due '%s'", errMsg );
                                Logger2.err(msg);
                                onOcaValidationResult(null);
                            }

                            @Override
                            public void onError(String errBackendMsgText)
                            {
                                // Backend errors take the onFail path with no fail response.
                                onFail(errBackendMsgText, null );
                            }

                            @Override
                            public void onOrderPreviewData( OrderPreviewModel.OrderPreviewInfo data )
                            {
                                List warnMsg = data.warnings();
                                // Warnings go to the host before the result reaches the view.
                                if(!warnMsg.isEmpty())
                                {
                                    host.showWarnings( warnMsg, data.warningHeader() );
                                }

                                if( ConnectionController.isExtLogEnabled() )
                                {
                                    Logger2.log("requestOrderPreviewForOCAValidation data:" + data, true);
                                }

                                onOcaValidationResult( data );
                            }
                        })
                )
        ) )
        {
            // the request was not sent, so no reply will come
            getPreviewView().onOrderPreviewData( new OrderPreviewModel.OrderPreviewInfo() );
            Logger2.log( "requestOrderPreviewForOCAValidation failed to send, probably not connected yet.", true);
            onOcaValidationResult(null);
        }
    }

    public final void onOcaValidationResult( final OrderPreviewModel.OrderPreviewInfo data)
    {
        // The flag is cleared before the view is told, so the view's handler can start another
        // validation.
        ocaValidationRunning.set( false );
        view.onOCAValidationPreviewResult(data);
    }

    public final void requestPositionInfo( final Account account)
    {
        // Uses the builder's conid, or the record's when the builder gave none.
        ConnectionController.instance().requestPositionInfo( conid != null? conid : getRecord().conid(), account, new PositionInfoListener()
        {
            @Override
            public void onFail(String errMsg)
            {
                view.setStatusText(null);
                view.setDisclaimerText(null);
                // A failure clears both the view texts and the cached copies, so a later bind
                // shows nothing old.
                pendingMessage = pendingWarning = null;
            }

            @Override
            public void onData(String positionOrCash, String orderCommissions, String accountCode)
            {
                Account current = selectedAccount;
                String currAcctCode = current != null ? current.accountCode() : null;
                // A null account code in the reply is accepted for any selection; e.g. selected A
                // with a reply for B is ignored, a reply with null applies.
                if( accountCode != null && !StringUtils.equals(currAcctCode, accountCode) )
                {
                    return; // reply for an account other than the selected one
                }

                // Empty texts leave the shown and cached values as they were.
                if (StringUtils.isNotEmpty(positionOrCash))
                {
                    view.setStatusText(positionOrCash);
                    pendingMessage = positionOrCash;
                }

                if (StringUtils.isNotEmpty(orderCommissions))
                {
                    view.setDisclaimerText(orderCommissions);
                    pendingWarning = orderCommissions;
                }
            }
        } );
    }

    public void showMidPriceHelp()
    {
        // With a cached preset the dialog opens at once; otherwise the cancelable state starts and
        // a preset request is sent.
        if( priceCapPreset != null )
        {
            view.showMidPriceHelpDialog();
        }
        else
        {
            try
            {
                snapshotSubscriber.start();
                PresetRequest request = new PresetRequest(getRecord().getConid(), side());
                ConnectionController.instance().sendRequest(request, new PriceCapPresetCallback(new ResultCallback()
                {
                    @Override
                    public void fail(String msg)
                    {
                        // A failure releases the held state and shows no dialog.
                        host.releaseState(snapshotSubscriber);
                    }

                    @Override
                    public void done(Object result)
                    {
                        onPreset((PriceCapPresetResponse) result);
                    }

                    public void onPreset(PriceCapPresetResponse preset)
                    {
                        // A reply after the state has timed out is ignored: nothing is released,
                        // cached or shown.
                        if( !snapshotSubscriber.isTimedOut() )
                        {
                            host.releaseState(snapshotSubscriber);
                            // The preset is stored and the dialog shown on the UI thread.
                            BaseUIUtil.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    priceCapPreset = preset;
                                    view.showMidPriceHelpDialog();
                                }
                            });
                        }
                    }
                }));
            }
            catch (JSONException e)
            {
                Logger2.error("Error creating PriceCapGetPresetRequest: " + e.getMessage(), e);
                Toast.makeText(NavigationHub.platform().context(), StringIds.REQUEST_FAILED, 0).show();
            }
        }
    }

    public void changePriceCap( SymbolPriceKey data, boolean save)
    {
        try
        {
            JSONObject object = new JSONObject();
            // The new cap's fields go under FLDS; the save flag picks the change-and-save rules
            // type.
            object.put("FLDS", PriceCapSavePresetRequest.buildFieldsJson(data));
            sendRulesRequest(getRecord(), side(), save ? OrderRulesType.PRICE_CAP_CHANGE_AND_SAVE : OrderRulesType.PRICE_CAP_CHANGE, object, null);
        }
        catch (JSONException e)
        {
            Logger2.error("Error creating PriceCapSavePresetRequest: " + e.getMessage(), e);
            Toast.makeText(NavigationHub.platform().context(), StringIds.REQUEST_FAILED, 0).show();
        }
    }

    public void onAccountsListChanged()
    {
        view.onAccountsListChanged();
    }

    public void onLimitPriceTouched(OrderEntryTelemetryManager.TouchedBy by)
    {
        OrderEntryTelemetryManager.INSTANCE.touchField(OrderEntryTelemetryManager.InputId.Limit, by);
    }

    public void onSizeTouched(OrderEntryTelemetryManager.TouchedBy by)
    {
        OrderEntryTelemetryManager.INSTANCE.touchField(OrderEntryTelemetryManager.InputId.Size, by);
    }

    public CellHolder getBuyingPowerInfo()
    {
        return buyingPowerInfo;
    }

    public OrderCancelListener getOrderCancelListener()
    {
        return orderCancelListener;
    }

    /**
     * The cancel listener as an order listener: an update answers the cancel, a rejection fails it.
     */
    public OrderListener getCancelListener()
    {
        return new OrderListener()
        {
            @Override
            public void onOrderUpdate(OrderSubscriptionMessage message)
            {
                orderCancelListener.onCancelled(message);
            }

            @Override
            public void onRejected(String orderId)
            {
                // The rejected order id is passed as the failure text, so it becomes the host's
                // message state.
                orderCancelListener.onFail(orderId);
            }
        };
    }

    /**
     * Leaves the submit state, so the next submit starts anew.
     */
    public void resetSubmitState()
    {
        submitTask.deactivate();
    }

    /**
     * A new record goes to the status subscriber, which hands it to the view; the trading hours are not kept.
     */
    public void updateRecord(Record record, String tradingHours)
    {
        if( statusSubscriber != null )
        {
            statusSubscriber.setRecord(record);
        }
        // Runs checkButtons on the calling thread, unlike checkButtonsOnUi.
        checkButtons();
    }

    public final void doSubscribe()
    {
        // Rules are requested only when none are cached: at once, or, when the connection waits
        // for accounts, after an AccountListWaiter reports ready, replacing any earlier waiter.
        if( getOrderRulesResponse() == null )
        {
            if( !BaseOrderSubscriptionLogic.connection().getFeatures().waitForAccounts() )
            {
                requestRulesFor(getRecord(), side(), initialRulesType());
            }
            else
            {
                stopAccountsWaiter();
                // order rules are requested once the account list is available
                (allocationDialog = new AccountListWaiter("OrderSubscriptionLogic-OrdRules")
                {
                    // onReady may be called more than once; the flag limits each waiter to a
                    // single rules request.
                    public final AtomicBoolean done = new AtomicBoolean();

                    @Override
                    public void onReady()
                    {
                        if( !done.getAndSet(true) )
                        {
                            BaseOrderSubscriptionLogic logic = OrderSubscriptionLogic2.this;
                            logic.requestRulesFor(logic.getRecord(), OrderSubscriptionLogic2.this.side(), initialRulesType());
                        }
                    }
                }).start();
            }
        }
        // Runs whether or not rules were requested, attaching the streaming listener or asking for
        // a snapshot.
        refreshSubscription();
        // The handler is unlocked unless this is an existing order whose status is done; it watches the order's status
        // again (doUnsubscribe ends the watch, and initPreview starts none before the screen has an activity).
        if( getPreviewHelper() != null && (!(getOrder() instanceof OrderFields.RulesBackedOrderFields) || !OrderStatus.orderDone((String) getOrder().getStatus())) )
        {
            getPreviewHelper().setLocked(false);
            getPreviewHelper().register(true);
        }
        // selectedAccount is taken from the view here, before registerAccountDataListener reads
        // it.
        requestPositionInfo(selectedAccount = view.getAllocation());
        registerAccountDataListener();
        // The fractions ad is updated once the feature flags are ready.
        FeaturesHelper.instance().whenReady(new FeaturesHelper.Listener()
        {
            @Override
            public void onReady()
            {
                view.updateFractionsAd();
            }
        });
        requestHsbcDisclaimer();
        // The host is registered again on each subscribe, as in the constructor.
        NavigationHub.instance().register(host);
        Logger2.log("OrderSubscription  subscribed", true);
    }
}
