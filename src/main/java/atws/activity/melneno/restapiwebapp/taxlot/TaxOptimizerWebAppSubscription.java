/*
 * Runs a REST web app whose session account is kept in step with the host's account chooser, and
 * asks the web app before switching accounts or leaving. When the user picks another account, the
 * listener disables the chooser, stores the pick in requestedAccount and sends a back press to the
 * web app. The web app answers with a "cancel" action, and handleCustomExit reads its data: it
 * exits, switches account and resubscribes, waits, or rolls the chooser back.
 * closeSessionDialogState follows this exchange: REQUESTED after a back press, EXIT_ALLOWED just
 * before leaving, INITIAL on reset. The listener is attached in preBind and removed in preUnbind,
 * and a cancel that arrives with no activity is replayed on the next bind. The inner URL logic
 * adds trade parameters to the URL and masks the account id in logged URLs.
 */
package atws.activity.melneno.restapiwebapp.taxlot;

import android.app.Activity;
import android.widget.Toast;

import account.Account;
import account.AccountSelectionListener;

import atws.activity.base.ActivityHost;
import atws.activity.base.IAccountChooserProvider;
import atws.activity.melneno.BackPressMessage;
import atws.activity.melneno.WebDrivenFragment;
import atws.activity.melneno.restapiwebapp.RestWebAppLoader;
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.util.StringMaskUtils;
import atws.shared.web.WebAppParams;

import common.Equality;

import org.json.JSONException;
import org.json.JSONObject;

import app.resources2.ResourceStrings;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.Logger2;
import utils.StringUtils;
import utils.UrlParams;

import melneno.RestWebAppType;

/**
 * Tax Optimizer web app subscription
 */
public class TaxOptimizerWebAppSubscription extends RestWebAppSubscription {

    /**
     * Set to REQUESTED by prepareBackPress and to EXIT_ALLOWED by exitWithState; reset to INITIAL
     * by prepareWebApp, clearState and a rolled-back cancel.
     */
    public CloseSessionDialogState closeSessionDialogState;
    /**
     * Account picked in the chooser that waits for the web app's answer; null when no switch is
     * pending.
     */
    public Account requestedAccount;
    public final boolean accountChooserEnabled;
    /**
     * Cancel message received while no activity was available; preBind replays it once and then
     * clears it.
     */
    public JSONObject delayedMessage;
    /**
     * Gate for onAccountChanged: true after prepareWebApp only if the chooser is enabled, and
     * false after clearState.
     */
    public boolean m_allowAccountChangeEvents = false;
    /**
     * Kept as one instance so the same reference can be removed later in preUnbind and
     * rollbackAccount.
     */
    public final AccountSelectionListener accountListener = this::onAccountChanged;

    public TaxOptimizerWebAppSubscription(BaseSubscription.SubscriptionKey sk, WebAppParams configPageName, Account account, boolean accountChooserEnabled) {
        super(sk, configPageName);
        setAccount(account);
        this.accountChooserEnabled = accountChooserEnabled;
    }

    @Override
    public BaseSubscription.SurvivalLevel getSurvivalLevel() {
        return BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT;
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        // Without initData all four trade values are null; a present conid string is parsed with
        // Integer.valueOf, which throws NumberFormatException if it is not numeric.
        return initData != null ? new TaxOptimizerUrlLogic(this, (initData.conid() != null ? Integer.valueOf(initData.conid()) : null), initData.symbol(), initData.companyName(), initData.execId()) : new TaxOptimizerUrlLogic(this, null, null, null, null);
    }

    @Override
    public String getLoggableUrl(String url) {
        // With no URL logic, a fixed text is returned in place of the URL, so the account id never
        // reaches the log.
        return urlLogic != null ? urlLogic.maskAccountInUrl(super.getLoggableUrl(url)) : "URL was not obfuscated and will not be logged";
    }

    /**
     * Returns null when the host does not provide a chooser; each caller logs a warning in that
     * case.
     */
    public final AccountChoicerView findAccountChoicerView(ActivityHost parent) {
        if (parent instanceof IAccountChooserProvider) {
            return ((IAccountChooserProvider) parent).getAccountChoicerView();
        }
        return null;
    }

    public CloseSessionDialogState getCloseSessionDialogState() {
        return closeSessionDialogState;
    }

    public void setCloseSessionDialogState(CloseSessionDialogState closeSessionDialogState) {
        this.closeSessionDialogState = closeSessionDialogState;
    }

    public void dumpSubscriptionData() {
        Logger2.log("-------------------- Tax Optimizer subscription data dump start --------------------", true);
        Logger2.log("Webapp loading URL: " + (urlLogic != null ? getLoggableUrl(urlLogic.loadingUrl()) : "unknown. Logic is unavailable"), true);
        Logger2.log("Current account: " + currentAccount(), true);
        Logger2.log("Requested account: " + requestedAccount, true);
        Logger2.log("Close session dialog state: " + closeSessionDialogState, true);
        Logger2.log("Account chooser enabled: " + accountChooserEnabled, true);
        Logger2.log("Allow process account change events: " + m_allowAccountChangeEvents, true);
        Logger2.log("-------------------- Tax Optimizer subscription data dump finish -------------------", true);
    }


    @Override
    public void preUnbind(ActivityHost activityHost) {
        AccountChoicerView accountChoicerView = findAccountChoicerView(activityHost);
        if (accountChoicerView != null) {
            accountChoicerView.removeAccounListener(accountListener);
        } else {
            Logger2.warning("TaxOptimizerWebAppSubscription.postUnbind can't remove account listener. AccountChoicerView is not found");
        }
        super.preUnbind(activityHost);
    }

    @Override
    public void preBind(ActivityHost activityHost) {
        if (accountChooserEnabled) {
            final AccountChoicerView accountChoicerView = findAccountChoicerView(activityHost);
            if (accountChoicerView != null) {
                // While a close request is pending, a rebind shows the requested account rather
                // than the current one, so the user's pending pick stays visible.
                if (closeSessionDialogState == CloseSessionDialogState.REQUESTED && requestedAccount != null) {
                    accountChoicerView.selectedAccount(requestedAccount);
                } else if (currentAccount() != null) {
                    accountChoicerView.selectedAccount(currentAccount());
                }
                accountChoicerView.onResume();
                // The listener is attached only after the selection has been set and the view
                // resumed.
                accountChoicerView.addAccounListener(accountListener);
            } else {
                Logger2.warning("TaxOptimizerWebAppSubscription.preBind can't add account listener. AccountChoicerView is not found");
            }
        }
        super.preBind(activityHost);

        // The replay runs after the base bind and always uses the "cancel" action, since only
        // cancel messages are ever delayed.
        if (delayedMessage != null) {
            Logger2.debug("TaxOptimizerWebAppSubscription.preBind unprocessed message found. Message: " + delayedMessage);
            processCustomSentData(delayedMessage, "cancel");
            delayedMessage = null;
        }
    }

    @Override
    public BackPressMessage createCancelMessage() {
        // Builds the body {"action":"cancel"}; returns null if the JSON put fails.
        final JSONObject jRequest = new JSONObject();
        try {
            jRequest.put("action", "cancel");
            return new BackPressMessage(jRequest.toString());
        } catch (JSONException e) {
            Logger2.err("WebDrivenSubscription.backPressMessage: " + e, e);
            return null;
        }
    }

    @Override
    public void prepareWebApp() {
        // Every load starts with no pending account and state INITIAL; account events are accepted
        // only when the chooser is enabled.
        closeSessionDialogState = CloseSessionDialogState.INITIAL;
        requestedAccount = null;
        m_allowAccountChangeEvents = accountChooserEnabled;
        super.prepareWebApp();
    }

    @Override
    public void clearState() {
        closeSessionDialogState = CloseSessionDialogState.INITIAL;
        m_allowAccountChangeEvents = false;
        super.clearState();
    }

    @Override
    public String processCustomSentData(final JSONObject jData, final String action) {
        // Actions the base handles take precedence. Every path returns null.
        if (handleWebAppAction(action)) {
            return null;
        }

        if (Equality.stringsEqual(action, "cancel")) {
            if (Logger2.isDebugEnabled()) {
                Logger2.debug("TaxOptimizerWebAppSubscription.preProcessCustomSentData CANCEL action processing");
            }
            final Activity activity = activity();
            if (activity != null) {
                // Runs on the UI thread because handleCustomExit changes the chooser view and may
                // call onBackPressed.
                activity.runOnUiThread(() -> handleCustomExit(jData));
            } else {
                // activity is not available at this moment: the message is processed on the next bind
                delayedMessage = jData;
                Logger2.debug("TaxOptimizerWebAppSubscription.preProcessCustomSentData can't process cancel action. activity is null. Message delayed");
            }
        } else {
            Logger2.warning(String.format("TaxOptimizerWebAppSubscription.preProcessCustomSentData: unknown action \"%s\"(%s)", action, jData));
        }

        return null;
    }

    @Override
    public boolean canSubscribe() {
        // A session needs an account, so it is refused while currentAccount() is null.
        return super.canSubscribe() && currentAccount() != null;
    }

    @Override
    public BackPressMessage prepareBackPress() {
        // The state is marked before the base builds the message; preBind relies on it to keep
        // showing requestedAccount.
        closeSessionDialogState = CloseSessionDialogState.REQUESTED;
        if (Logger2.isDebugEnabled()) {
            Logger2.debug("TaxOptimizerWebAppSubscription.sendBackPressToWebApp. CloseSessionDialogState = REQUESTED");
        }

        return super.prepareBackPress();
    }

    /**
     * Examples with current account A. {"data":{"exit":true}} with no requested account exits with
     * EXIT_ALLOWED. The same data with requested account B calls setAccount(B) and resubscribes,
     * and with requested A nothing happens. {"data":{"wait":true}} changes nothing. {"data":{}}
     * rolls back and resets to INITIAL. A message without "data" is ignored.
     */
    private void handleCustomExit(final JSONObject jCustomData) {
        JSONObject data = jCustomData.optJSONObject("data");

        if (data != null) {
            if (data.optBoolean("exit", false)) {
                if (requestedAccount == null) {
                    if (Logger2.isDebugEnabled()) {
                        Logger2.debug("TaxOptimizerWebAppSubscription.preProcessCustomSentData exit allowed. CloseSessionDialogState = EXIT_ALLOWED");
                    }
                    exitWithState(CloseSessionDialogState.EXIT_ALLOWED);
                } else if (!Equality.objectsEqual(currentAccount(), requestedAccount)) {
                    setAccount(requestedAccount);
                    if (Logger2.isDebugEnabled()) {
                        Logger2.debug("TaxOptimizerWebAppSubscription.preProcessCustomSentData exit not allowed. Account changing");
                    }
                    resubscribe();
                }
            } else if (!data.optBoolean("wait", false)) {
                rollbackAccount();
                closeSessionDialogState = CloseSessionDialogState.INITIAL;
                if (Logger2.isDebugEnabled()) {
                    Logger2.debug("TaxOptimizerWebAppSubscription.preProcessCustomSentData account rolled back. CloseSessionDialogState = INITIAL");
                }
            }
        }
    }

    /**
     * Does nothing when the chooser is disabled. Otherwise it drops the pending account, sets the
     * chooser back to the current account, re-enables it and shows a toast; it needs both the
     * activity and the view.
     */
    public final void rollbackAccount() {
        if (!accountChooserEnabled) {
            return;
        }
        requestedAccount = null;
        final ActivityHost parent = fragment();
        if (parent != null) {
            final AccountChoicerView accountChoicerView = findAccountChoicerView(parent);
            final Activity activity = parent.getActivity();
            if (activity != null && accountChoicerView != null) {
                // we should temporally remove account listener as we changin it deliberately and show toast about it
                accountChoicerView.removeAccounListener(accountListener);
                accountChoicerView.selectedAccount(currentAccount());
                accountChoicerView.updateAdapterSelection();
                accountChoicerView.setEnabled(true);
                accountChoicerView.addAccounListener(accountListener);
                Toast.makeText(activity, ResourceStrings.getString(R.string.ACCOUNT_ROLLBACK), Toast.LENGTH_LONG).show();
            } else {
                Logger2.warning("TaxOptimizerWebAppSubscription.rollbackAccount can't account rollback." + " activity is NULL: " + (activity == null) + " view is NULL: " + (accountChoicerView == null));
            }
        } else {
            Logger2.warning("TaxOptimizerWebAppSubscription.rollbackAccount can't enabled account rollback. Fragment not found");
        }
    }

    /**
     * Ignored while the gate is off or when the pick equals the current account. Otherwise the
     * chooser is disabled until the web app answers, and the back press starts the exchange.
     * fragment() must be a WebDrivenFragment for the cast.
     */
    private void onAccountChanged(Account account) {
        if (!m_allowAccountChangeEvents) {
            return;
        }

        if (!Equality.objectsEqual(currentAccount(), account)) {
            // A null fragment gives a null view here, because the instanceof check fails.
            final AccountChoicerView accountChoicerView = findAccountChoicerView(fragment());
            if (accountChoicerView != null) {
                accountChoicerView.setEnabled(false);
            }
            requestedAccount = account;
            final ActivityHost parent = fragment();
            if (parent != null) {
                ((WebDrivenFragment) parent).sendBackPressToWebApp();
            }
        }
    }

    /**
     * Stores the state first, then triggers the activity's back press; with no activity only the
     * state changes.
     */
    public final void exitWithState(CloseSessionDialogState state) {
        closeSessionDialogState = state;
        final Activity activity = activity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    public enum CloseSessionDialogState {
        INITIAL,
        REQUESTED,
        EXIT_ALLOWED
    }

    /**
     * URL logic for the TAX_OPTIMIZER type, built with SSO and a required account; the trade
     * fields come from initData and may each be null.
     */
    public class TaxOptimizerUrlLogic extends RestWebAppLoader {

        public final Integer conid;
        public final String symbol;
        public final String companyName;
        public final String execId;

        public TaxOptimizerUrlLogic(RestWebAppUrlLogic.UrlLogicCallback parent, Integer conid, String symbol, String companyName, String execId) {
            super(parent, RestWebAppType.TAX_OPTIMIZER);
            this.conid = conid;
            this.symbol = symbol;
            this.companyName = companyName;
            this.execId = execId;
        }

        @Override
        public String maskAccountInUrl(final String url) {
            // Applies the base masking first, then replaces the plain account id with its masked
            // form and hides any remaining occurrence. Unchanged when there is no account.
            final String onScreenUrl = super.maskAccountInUrl(url);
            final Account account = getAccount();
            if (account != null) {
                final String plainTextAccount = account.accountId();
                String obfuscatedAccount = StringMaskUtils.maskString(plainTextAccount);
                return StringUtils.hideValue(onScreenUrl.replace(plainTextAccount, obfuscatedAccount), plainTextAccount);
            }
            return onScreenUrl;
        }

        @Override
        public Account getAccount() {
            // Reads the outer subscription live, so both the URL and the masking follow later
            // setAccount calls.
            return TaxOptimizerWebAppSubscription.this.currentAccount();
        }

        @Override
        public boolean isSsoEnabled() {
            return true;
        }

        @Override
        public boolean isAccountRequired() {
            return true;
        }

        @Override
        public StringBuilder composeUrlParams(RestWebAppSsoParamsMgr.SsoParams ssoParams) throws RestWebAppUrlLogic.URLComposeException {
            StringBuilder builder = super.composeUrlParams(ssoParams);
            // Added after the base parameters: execID with appendParam, and symbol and companyName
            // as text parameters.
            UrlParams.appendParam(builder, "execID", execId);
            UrlParams.appendTextParam(builder, "symbol", symbol);
            UrlParams.appendTextParam(builder, "companyName", companyName);
            return builder;
        }

        @Override
        public Integer conid() {
            return conid;
        }
    }

}
