/*
 * Opens the contract details screen for a conid once the contract's record holds enough data, or
 * shows a not-supported message instead. Each public entry point loads a Record through loadRecord
 * and goes to openWithImpact or openWithoutImpact, depending on the static impactMode flag. When
 * the record is not yet eligible, and on every supported impact path, waitForRecord attaches a
 * listener carrying eligibilityRules and sets a two-second timeout. Each update then runs
 * onRecordLoaded, which either keeps waiting or, on a final outcome, cancels the timeout, removes
 * the listener held in token and releases the ContextActionsRequest.
 */
package app.contracts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import atws.activity.base.SnackBarHost;
import atws.shared.activity.base.ActivityHost;
import atws.shared.util.BaseUIUtil;

import app.contract.select.ContractSelectedParcelable;
import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;
import app.navigation.NavigationHub;

import contracts.QuotePersistentItem;

import control.AllowedFeatures;
import control.ConnectionController;
import control.ListenableSource;
import control.Record;

import records.OrderTypeSupplier;

import app.resources2.ResourceStrings;

import portfolio.PositionRecord;

import resources.StringIds;

import text.StringUtils;

import utils.Logger2;

import java.lang.ref.WeakReference;
import java.util.List;

public class ContractDetailsOpener {
    /**
     * Read once at class load from AllowedFeatures.isImpactBuild(). It picks the impact or the
     * plain flow in every method that branches on it, and in the field set built by
     * buildEligibilityRules.
     */
    public static final boolean impactMode;
    /**
     * Built once per opener in the constructor, so flag changes after construction are not picked
     * up. It is passed with each listener that waitForRecord creates.
     */
    public final IntFlags eligibilityRules;
    /**
     * This is the listener registered by the latest waitForRecord call. Each call replaces it, and
     * each update sets it back to the listener that received that update before handling it.
     */
    public ListenableSource token;
    
    public ContractDetailsOpener() {
        this.eligibilityRules = buildEligibilityRules();
    }
    
    public static boolean isSupported() {
        return true;
    }
    
    public static ListenableSource getToken(final ContractDetailsOpener contractDetailsOpener) {
        return contractDetailsOpener.token;
    }
    
    /**
     * Creates a record for the conid through ConnectionController. Because isSupported() returns
     * true, the name argument is always "0".
     */
    public static Record loadRecord(final String conid) {
        return ConnectionController.getInstance().createRecordWithName(new ConidExchange(conid), isSupported() ? "0" : null);
    }
    
    /**
     * A SnackBarHost activity gets a snack bar with the title and detail strings. Any other
     * activity gets a toast of duration 1, Toast.LENGTH_LONG, with the title only.
     */
    public static void showNotSupported(final Activity activity) {
        if (activity instanceof SnackBarHost) {
            ((SnackBarHost)activity).showSnackBar(ResourceStrings.getString(StringIds.CONTRACT_NOT_SUPPORTED), ResourceStrings.getString(StringIds.CONTRACT_NOT_SUPPORTED_DETAIL), null);
        }
        else {
            Toast.makeText(activity, ResourceStrings.getString(StringIds.CONTRACT_NOT_SUPPORTED), 1).show();
        }
    }
    
    public static void startActivitySafely(final Context context, final Intent intent) {
        context.startActivity(intent);
    }
    
    /**
     * Starts from market data fields 14, 18 and 590. In impact mode it adds 455 and the chart
     * model flags of the order-condition and notify intents, plus 561 on a monolith webapp.
     * Otherwise it adds 230, plus 561 when the subscription manager has extended fields enabled.
     */
    public static IntFlags buildEligibilityRules() {
        final IntFlags rules = new IntFlags(MarketDataField.FIELD_14, MarketDataField.FIELD_18, MarketDataField.FIELD_590);
        if (ContractDetailsOpener.impactMode) {
            rules.add(MarketDataField.FIELD_455).addFlags(NavigationHub.getOrderConditionIntents().getChartModel()).addFlags(NavigationHub.getNotifyIntents().getChartModel());
            if (AllowedFeatures.isMonolithWebapp()) {
                rules.add(MarketDataField.FIELD_561);
            }
        }
        else {
            rules.add(MarketDataField.FIELD_230);
            if (ConnectionController.getInstance().getSubscriptionManager().isExtendedFieldsEnabled()) {
                rules.add(MarketDataField.FIELD_561);
            }
        }
        return rules;
    }
    
    /**
     * True only when the code is not null, empty or "UNK" and the record's description is
     * non-empty; the record must be non-null. For example, code "STK" with an empty description is
     * not yet eligible, so callers keep waiting.
     */
    public static boolean isEligible(final Record record, final String secType) {
        return !SecType.isUnknownCode(secType) && StringUtils.isNotEmpty(record.getDescription());
    }
    
    public static void showNotSupportedOnUi(final Activity activity) {
        BaseUIUtil.runOnUiThreadOrPlatform(() -> showNotSupported(activity));
    }
    
    /**
     * The target class comes from NavigationHub's launch intents. The contract travels as a
     * ContractSelectedParcelable under "atws.contractdetails.data", built from a ConidExchange of
     * the conid and the given sec type.
     */
    public final Intent createDetailsIntent(final Context context, final String conid, final String secType) {
        final Intent intent = new Intent(context, NavigationHub.getLaunchIntents().getDetailsActivityClass());
        intent.putExtra("atws.contractdetails.data", new ContractSelectedParcelable(new QuotePersistentItem.Builder(new ConidExchange(conid)).withSecType(secType).build()));
        return intent;
    }
    
    /**
     * Keeps the caller's code unless it is null, empty or "UNK", and then falls back to the
     * record's own code. For example, "" with a record of "OPT" gives "OPT".
     */
    public final String resolveSecType(final Record record, final String secType) {
        return SecType.isUnknownCode(secType) ? record.getSecTypeCode() : secType;
    }
    
    public final void openDetailsNow(final FragmentActivity fragmentActivity, final String conid, final String secType, final boolean clearTop, final boolean transparent) {
        this.startDetailsActivity(fragmentActivity, conid, secType, clearTop, transparent);
    }
    
    /**
     * Handles one record update. When the activity is gone it returns without cleanup, so the
     * pending timeout later releases the request. An unsupported record ends the wait with the
     * not-supported message. Impact mode waits until getImpactEligible is non-null and the record
     * is eligible; plain mode waits until updatedRecord is eligible. Any other update returns and
     * leaves the listener and the timeout in place. Each ending path cancels the timeout before
     * removing the listener, so the timeout cannot run cleanup a second time.
     */
    public final void onRecordLoaded(final WeakReference weakReference, final Record record, final ActivityHost.ContextActionsRequest contextActionsRequest, final FragmentActivity fragmentActivity, final Handler handler, final Runnable timeoutRunnable, final Runnable onEligible, final boolean clearTop, final boolean transparent, final Record updatedRecord) {
        final FragmentActivity currentActivity = (FragmentActivity)weakReference.get();
        if (currentActivity == null) {
            Logger2.logError(ContractDetailsOpener.impactMode ? "Activity is null during getting impact trade eligible attribute, cannot open Contract details or not supported dialog." : "Activity is null during getting sectype.");
            return;
        }
        // Here the timeout is removed along with the listener.
        if (record.isUnsupported()) {
            handler.removeCallbacks(timeoutRunnable);
            // The update lambda has just set this.token to this wait's own listener, so this
            // removes the right listener even if a newer waitForRecord replaced the field
            // meanwhile.
            updatedRecord.removeListener(this.token, true);
            contextActionsRequest.release();
            showNotSupportedOnUi(fragmentActivity);
            return;
        }
        if (ContractDetailsOpener.impactMode) {
            final Boolean impactEligible = updatedRecord.getImpactEligible();
            // A restricted record goes to the notify screen instead of details, whatever its
            // impact eligibility is.
            if (updatedRecord.isRestricted()) {
                handler.removeCallbacks(timeoutRunnable);
                NavigationHub.getNotifyIntents().showRecord(currentActivity, record);
                updatedRecord.removeListener(this.token, true);
                contextActionsRequest.release();
                return;
            }
            // Eligibility unknown or record not yet eligible: the listener and timeout stay so a
            // later update can decide.
            if (impactEligible == null || !isEligible(record, record.getSecTypeCode())) {
                return;
            }
            handler.removeCallbacks(timeoutRunnable);
            // True opens details or runs the caller's callback; false shows the record on the
            // order-condition screen instead.
            if (impactEligible) {
                if (onEligible == null) {
                    this.startDetailsActivity(currentActivity, String.valueOf(updatedRecord.getConid()), updatedRecord.getSecTypeCode(), clearTop, transparent);
                }
                else {
                    onEligible.run();
                }
            }
            else {
                NavigationHub.getOrderConditionIntents().showRecord(currentActivity, updatedRecord);
            }
            updatedRecord.removeListener(this.token, true);
            contextActionsRequest.release();
        }
        else if (isEligible(updatedRecord, updatedRecord.getSecTypeCode())) {
            handler.removeCallbacks(timeoutRunnable);
            if (onEligible == null) {
                this.startDetailsActivity(currentActivity, String.valueOf(updatedRecord.getConid()), updatedRecord.getSecTypeCode(), clearTop, transparent);
            }
            else {
                onEligible.run();
            }
            updatedRecord.removeListener(this.token, true);
            contextActionsRequest.release();
        }
    }
    
    /**
     * No callback and no clear-top flag; like every public entry point here, it passes transparent
     * as true.
     */
    public void openContractDetails(final ActivityHost.ContextActionsRequest contextActionsRequest, final FragmentActivity fragmentActivity, final String conid, final String secType) {
        this.openContractDetailsNoCallback(contextActionsRequest, fragmentActivity, conid, secType, false);
    }
    
    public void openContractDetailsWithCallback(final ActivityHost.ContextActionsRequest contextActionsRequest, final FragmentActivity fragmentActivity, final String conid, final String secType, final Runnable runnable) {
        this.openContractDetailsInternal(contextActionsRequest, fragmentActivity, conid, secType, runnable, false, true);
    }
    
    public void openContractDetailsWithFlag(final ActivityHost.ContextActionsRequest contextActionsRequest, final FragmentActivity fragmentActivity, final String conid, final String secType, final Runnable runnable, final boolean clearTop) {
        this.openContractDetailsInternal(contextActionsRequest, fragmentActivity, conid, secType, runnable, clearTop, true);
    }
    
    /**
     * Always loads a fresh record for the conid. In impact mode no preset eligibility is passed,
     * so openWithImpact reads it from the record.
     */
    public void openContractDetailsInternal(final ActivityHost.ContextActionsRequest contextActionsRequest, final FragmentActivity fragmentActivity, final String conid, final String secType, final Runnable runnable, final boolean clearTop, final boolean transparent) {
        final Record loadRecord = loadRecord(conid);
        if (ContractDetailsOpener.impactMode) {
            this.openWithImpact(loadRecord, contextActionsRequest, fragmentActivity, conid, secType, null, runnable, clearTop, transparent);
        }
        else {
            this.openWithoutImpact(loadRecord, contextActionsRequest, fragmentActivity, conid, secType, runnable, clearTop, transparent);
        }
    }
    
    public void openContractDetailsNoCallback(final ActivityHost.ContextActionsRequest contextActionsRequest, final FragmentActivity fragmentActivity, final String conid, final String secType, final boolean clearTop) {
        this.openContractDetailsInternal(contextActionsRequest, fragmentActivity, conid, secType, null, clearTop, true);
    }
    
    public void openForPosition(final ActivityHost.ContextActionsRequest contextActionsRequest, final FragmentActivity fragmentActivity, final PositionRecord positionRecord, final Runnable runnable) {
        this.openForPositionInternal(contextActionsRequest, fragmentActivity, positionRecord, runnable, false);
    }
    
    /**
     * Takes the conid and sec type from the position. In impact mode the position's own impact
     * eligibility is handed on. Otherwise the position's listing exchanges are parsed and, when at
     * least one results, set on the record before eligibility is checked.
     */
    public void openForPositionInternal(final ActivityHost.ContextActionsRequest contextActionsRequest, final FragmentActivity fragmentActivity, final PositionRecord positionRecord, final Runnable runnable, final boolean clearTop) {
        final String conid = positionRecord.getConid();
        final String secType = positionRecord.getType();
        final Record loadRecord = loadRecord(conid);
        if (ContractDetailsOpener.impactMode) {
            this.openWithImpact(loadRecord, contextActionsRequest, fragmentActivity, conid, secType, positionRecord.getImpactEligible(), runnable, clearTop, true);
        }
        else {
            final String exchanges = positionRecord.getListingExchange();
            if (StringUtils.isNotEmpty(exchanges)) {
                final List list = (List)Record.toExchangeResult(Record.parseListingExchanges(exchanges)).first();
                if (list.size() > 0) {
                    loadRecord.setListingExchanges(list);
                }
            }
            this.openWithoutImpact(loadRecord, contextActionsRequest, fragmentActivity, conid, secType, runnable, clearTop, true);
        }
    }
    
    /**
     * When the record is already eligible, after resolving an unknown sec type from the record,
     * the screen opens or the callback runs at once with no listener. Otherwise it waits for
     * updates. An unsupported record only shows the message.
     */
    public final void openWithoutImpact(final Record record, final ActivityHost.ContextActionsRequest contextActionsRequest, final FragmentActivity fragmentActivity, final String conid, final String secType, final Runnable runnable, final boolean clearTop, final boolean transparent) {
        if (record.isUnsupported()) {
            showNotSupportedOnUi(fragmentActivity);
            return;
        }
        final String resolvedSecType = this.resolveSecType(record, secType);
        if (isEligible(record, resolvedSecType)) {
            if (runnable == null) {
                this.startDetailsActivity(fragmentActivity, conid, resolvedSecType, clearTop, transparent);
            }
            else {
                runnable.run();
            }
        }
        else {
            this.waitForRecord(contextActionsRequest, record, fragmentActivity, runnable, clearTop, transparent);
        }
    }
    
    /**
     * Every supported path ends in waitForRecord, so onRecordLoaded makes the final decision from
     * the updated record's impact eligibility; the preset or record value only chooses the
     * runnable. When that value is true, the record is eligible and no callback was given, the
     * runnable opens details with the caller's conid and resolved sec type. onRecordLoaded then
     * runs it in place of its own details start.
     */
    public final void openWithImpact(final Record record, final ActivityHost.ContextActionsRequest contextActionsRequest, final FragmentActivity fragmentActivity, final String conid, final String secType, final Boolean impactEligible, final Runnable runnable, final boolean clearTop, final boolean transparent) {
        if (record.isUnsupported()) {
            showNotSupportedOnUi(fragmentActivity);
            return;
        }
        // A non-null eligibility from the caller, such as a position's, wins over the record's
        // value.
        final Boolean eligible = (impactEligible != null) ? impactEligible : record.getImpactEligible();
        final String resolvedSecType = this.resolveSecType(record, secType);
        if (eligible != null && isEligible(record, resolvedSecType)) {
            if (eligible) {
                if (runnable == null) {
                    this.waitForRecord(contextActionsRequest, record, fragmentActivity, () -> this.openDetailsNow(fragmentActivity, conid, resolvedSecType, clearTop, transparent), clearTop, transparent);
                }
                else {
                    this.waitForRecord(contextActionsRequest, record, fragmentActivity, runnable, clearTop, transparent);
                }
            }
            else {
                this.waitForRecord(contextActionsRequest, record, fragmentActivity, runnable, clearTop, transparent);
            }
        }
        else {
            this.waitForRecord(contextActionsRequest, record, fragmentActivity, runnable, clearTop, transparent);
        }
    }
    
    /**
     * Must be called on a thread with a Looper, because new Handler() binds to the current
     * thread's Looper; the timeout is posted there to run after 2000 ms.
     */
    public final void waitForRecord(final ActivityHost.ContextActionsRequest contextActionsRequest, final Record record, final FragmentActivity fragmentActivity, final Runnable runnable, final boolean clearTop, final boolean transparent) {
        final Handler handler = new Handler();
        // A one-element array lets the timeout and the update lambda, which can only capture
        // effectively final locals, reach the listener assigned after they are created.
        final ListenableSource[] listener = new ListenableSource[1];
        // Gives up waiting for the record after the timeout
        final Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(this);
                // Runs either on timeout or as the request's cancel action. It removes this wait's
                // own listener rather than the current token and, when the removal returns true,
                // sends a record update. The request is released in both cases.
                if (record.removeListener(listener[0], true)) {
                    ConnectionController.getInstance().sendRecordUpdate(record);
                }
                contextActionsRequest.release();
            }
        };
        // Cancelling the request runs the same cleanup as the timeout, including removal of the
        // posted callback.
        contextActionsRequest.setOnCancelAction(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, 2000L);
        final WeakReference weakReference = new WeakReference(fragmentActivity);
        listener[0] = new OrderTypeSupplier(updatedRecord -> {
            // Restores the token to this wait's listener before handling, so the removals inside
            // onRecordLoaded target this listener.
            this.token = listener[0];
            this.onRecordLoaded(weakReference, record, contextActionsRequest, fragmentActivity, handler, timeoutRunnable, runnable, clearTop, transparent, updatedRecord);
        }, this.eligibilityRules);
        this.token = listener[0];
        // Marks the subscription as requested before the listener is added. The update is sent
        // only when addListener returns true.
        record.setSubscriptionRequested(true);
        if (record.addListener(this.token, true)) {
            ConnectionController.getInstance().sendRecordUpdate(record);
        }
    }
    
    /**
     * Builds the details intent and adds FLAG_ACTIVITY_CLEAR_TOP when clearTop is set. It puts the
     * "atws.activity.transparent" extra when transparent is set, then starts the activity on the
     * UI thread through runOnUiThreadOrPlatform.
     */
    public final void startDetailsActivity(final Context context, final String conid, final String secType, final boolean clearTop, final boolean transparent) {
        final Intent detailsIntent = this.createDetailsIntent(context, conid, secType);
        if (clearTop) {
            // Intent.FLAG_ACTIVITY_CLEAR_TOP
            detailsIntent.addFlags(67108864);
        }
        if (transparent) {
            detailsIntent.putExtra("atws.activity.transparent", true);
        }
        BaseUIUtil.runOnUiThreadOrPlatform(() -> startActivitySafely(context, detailsIntent));
    }
    
    static {
        impactMode = AllowedFeatures.isImpactBuild();
    }
}
