/*
 * Keeps the app's single client object: the current UserSession guarded by sessionLock, the
 * accessors for stored, TST and read-only tokens plus a status tracker, and one-shot pending work
 * (order, intent, request, full authentication) that the end of a login picks up. Every
 * start-login overload funnels into the abstract doLogin, and subclasses supply the connection,
 * context and login internals. readTokens gathers the stored tokens of a single user, and
 * buildLoginFeatureList builds the capability codes a login announces. clearSession runs the
 * per-user setup of storage, watchlists and FYI push for the logged-in session.
 * logoutAndDisconnect undoes this: it resets shared caches, drops the session through
 * setSession(null, ...) and clears the pending fields.
 */
package atws.shared.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Pair;

import account.Account;
import accessright.UarDataManager;
import atws.activity.orders.orderconditions.TimeZoneChangeWatcher;
import atws.shared.activity.base.RoRwSwitchLogic2;
import atws.shared.activity.config.ConfigHelper;
import atws.shared.activity.login.LanguageManager;
import atws.shared.activity.orders.OrderPriceRules;
import atws.shared.auth.token.KeyStoreAccessor;
import atws.shared.fyi.FyiNotificationLogic;
import atws.shared.fyi.FyiUnreadCounterMgr;
import atws.shared.intro.FyiIntroController;
import atws.shared.intro.PrefsIntroController;
import atws.shared.logos.CompanyLogoLoader;
import atws.shared.persistent.AppConfig;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.MobileTool;
import atws.shared.util.ResultCallback;

import app.lorvavia.support.LorvaViaPlatformAccessor;

import app.auth.token.AccessResultHandler;
import app.auth.token.StoredTokenAccessor;
import app.auth.token.TstAccessController;
import push.connection.SstAccessController;

import cache.SessionCache;

import cloud.CloudStorage;

import com.connection.auth2.AuthState;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.TokenByteData;
import com.connection.auth2.TokenData;
import com.connection.auth2.TwoFactorParams;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.connect.BaseConnectLogic;
import com.connection.connect.ConnectState;
import com.connection.connect.Connection;
import com.connection.connect.ConnectionParams;
import com.connection.connect.ConnectionType;

import text.StringUtils;

import control.AllowedFeatures;
import control.ConnectionController;
import control.DisconnectReason;
import control.LogoutReason;
import control.StatusCodeChecks;

import currency.AvailableCurrenciesDataManager;
import currency.CurrencyDataCache;
import currency.CurrencyDataRegistry;
import currency.CurrencyStorePersistence;

import db.ClientInfo;

import app.flags2.FlagImageLoader;

import fyi.FyiDataService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import login.ClientCapabilities;
import login.UserCredentials;
import login.UserCredentialsForDemoEmail;

import navigation.ClientApi;
import app.navigation.NavigationHub;

import orders.AccountRelatedDataManager;
import orders.AlgoConfigManager;
import orders.DecisionMakers;

import app.zentator.PartitionCache;

import portfolio.TradeLaunchpadDataManager;

import app.push.PushRegistrationManager;

import resources.IntegerRes;

import app.scanner.ScannerRepository;

import tokens.TokenChoice;

import account.session.UserSession;

import ssoserver.RestWebAppSsoParamsMgr;
import ssoserver.ServerRequest;

import tracker.StatusTrackerHolder;

import uportfolio.UPortfolioType;

import utils.CredentialPair;
import utils.FeatureDef;
import utils.Logger2;
import utils.MacAddressProvider;
import utils.MaskUtils;
import utils.ObjectPair;
import utils.WorkerThreadInfo;

import app.watchlist.sync.UserStorageInitializer;
import app.watchlist.sync.WatchlistSyncHelper;

/**
 * Mobile client base class, singleton
 */
public abstract class BaseClient implements ClientApi {

    /**
     * Its value, TRUE by default, decides whether buildLoginFeatureList announces CODE_66.
     */
    public static final FeatureDef accountOnDemandCapability = new FeatureDef("Account on demand capability", Boolean.TRUE);

    // true if client should use Dynamic Strike Adjustment feature
    public static boolean dsaEnabled = true;
    /**
     * Read by buildLoginFeatureList on each call: when false, CODE_29 is left out and a debug line
     * is logged instead.
     */
    public static boolean complexStudiesEnabled = true;
    /**
     * Read by buildLoginFeatureList on each call: when false, CODE_28 is left out and a debug line
     * is logged instead.
     */
    public static boolean dsaSmsEnabled = true;
    /**
     * Wall-clock milliseconds of the last seamless pass, set by markSeamlessPassed; 0 means none,
     * which is the test isSeamlessPassed makes. While it is 0, elapsedSinceSeamless returns the
     * whole current epoch time, so callers comparing it against a timeout see it as long expired.
     */
    public static long seamlessPassedTimestamp;
    /**
     * Set by the constructor to the newest instance; getInstance and instance() only return it, so
     * it is null until a subclass is built, and building a second client replaces it.
     */
    public static BaseClient instance;
    public final ReadOnlyAccessController readOnlyAccessController;
    public final UserStorageInitializer dataManager;
    /**
     * Guards reads and writes of the session field in setSession, getTokenManager, logoutTokens,
     * updateUserCredentials, setUsername and setUser; isDemo, isLoggedIn and isLoginRestricted
     * read the field directly.
     */
    public final Object sessionLock = new Object();
    public final Object auxLock = new Object();
    /**
     * Accessor of TST tokens: read second in readTokens, cleared by initKeyStore before the key
     * store is reset, and used by handleTokenResponse to start the biometric unlock.
     */
    public final TstAccessController tstAccessController;
    /**
     * Accessor of stored tokens: read first in readTokens, so its user fixes the name of the whole
     * list, and asked to save its token in clearSession.
     */
    public final StoredTokenAccessor loginSteps;
    /**
     * Reads its data in the same mode as the others in readTokens, but its token never goes into
     * the returned list; clearTokensFor clears it only for a status-tracker code.
     */
    public final StatusTrackerHolder statusTracker;
    /**
     * Created on first use by the synchronized getSstAccessController, so concurrent first callers
     * share one instance.
     */
    private SstAccessController sstAccessController;
    /**
     * Volatile so that the origin written by openBrowser is seen by getCookieUrl on any thread.
     */
    private volatile String m_cookieUrl;
    /**
     * The instance is published before any field is set, and the abstract getContext is called
     * while the subclass constructor has not yet run, so a subclass's getContext must not rely on
     * its own fields.
     */
    public BaseClient() {
        instance = this;
        readOnlyAccessController = new ReadOnlyAccessController();
        dataManager = new UserStorageInitializer(this, getContext());
        // A key store failure is only logged and leaves keyStore null, so getKeyStore returns null
        // and initKeyStore, which calls it unguarded, needs it to have been set.
        try {
            keyStore = new KeyStoreAccessor();
        } catch (Throwable e) {
            Logger2.error("Failed to init key store!", e);
        }
        tstAccessController = new TstAccessController();
        loginSteps = new StoredTokenAccessor();
        statusTracker = new StatusTrackerHolder();
    }

    /**
     * Runs the runnable at once on the caller's thread; the context is ignored. launchSsoLogin
     * passes it as the callback of the read-write switch.
     */
    public static void runNow(Runnable runnable, Context context) {
        runnable.run();
    }

    /**
     * Only the exact string "1" gives "d"; any other farm, null included, gives "l".
     * buildClientInfo sends the result.
     */
    public static String getDemoFlag(String farm) {
        if (StringUtils.equals("1", farm)) {
            return "d";
        } else {
            return "l";
        }
    }

    /**
     * Writes one info line: "" or "NONE" for demo and for applicant, and "allowed" or "restricted"
     * for the SHA-1 read-only feature and for whether a client id is set.
     */
    public static void logDiagnostics(String prefix) {
        ConnectionController control = ConnectionController.getInstance();
        AllowedFeatures features = control.getSubscriptionManager();
        Logger2.info(prefix + String.format("%s Demo, is %s Applicant, SHA-1 is %s, Read-Only is %s.",
                BaseClient.getInstance().isDemo() ? "" : "NONE",
                features.isApplicantEnabled() ? "" : "NONE",
                features.isSha1ReadOnlyEnabled() ? "allowed" : "restricted",
                control.getClientId() != null ? "allowed" : "restricted"), true);
    }

    public static UPortfolioType getPortfolioType() {
        // COMMON_FOREX only when isForexPortfolio holds, else COMMON.
        return isForexPortfolio() ? UPortfolioType.COMMON_FOREX : UPortfolioType.COMMON;
    }

    public static boolean isForexPortfolio() {
        Account account = ConnectionController.getInstance().getCurrentAccount();
        AppConfig config = AppConfig.instance;
        // Any missing piece gives false: no AppConfig, no current account, the FX portfolio
        // setting off, or a non-forex account.
        return config != null && account != null && config.isFxPortfolio() && account.isForex();
    }

    public static boolean isFeatureEnabled() {
        // Both isFeatureEnabled and isFeatureAvailable return AppFlags.isEnabled();
        // hasSeamlessUser goes through isFeatureAvailable.
        return AppFlags.isEnabled();
    }

    public static boolean isFeatureAvailable() {
        return AppFlags.isEnabled();
    }

    public static void resetSeamlessTimestamp() {
        Logger2.debug("resetSeamlessPassedTimestamp");
        // Zero makes isSeamlessPassed false until markSeamlessPassed runs again.
        seamlessPassedTimestamp = 0;
    }

    /**
     * The anonymous listeners in subscribeForFYIs call this to read fyiHandler when they run, not
     * when they were registered, so a handler created or replaced in the meantime is the one used.
     */
    public static FyiDataService fyiHandlerOf(BaseClient pThis) {
        return pThis.fyiHandler;
    }

    public static ConnectionController getControl() {
        return ConnectionController.getInstance();
    }

    public static long elapsedSinceSeamless() {
        // For example, a pass at 1,000 ms and a current time of 61,000 ms give 60,000 ms.
        return System.currentTimeMillis() - seamlessPassedTimestamp;
    }

    /**
     * Adds only a non-null token with non-empty bytes. A null preferredLogin accepts any user; a
     * name mismatch is logged with the token type and the token is dropped.
     */
    public static void addTokenIfMatching(LoadedTokenDataList dataList, TokenData token, String preferredLogin) {
        if (token != null && !token.getTokenBytes().isEmpty()) {
            if (preferredLogin == null || StringUtils.equals(preferredLogin, token.getUserName())) {
                dataList.add(token);
            } else {
                Logger2.warn(token.getTokenType() + " skipped due to user name mismatch with preferred!");
            }
        }
    }

    public static void clearFyiState() {
        // Clears all posted notifications and resets the unread badge; initFyiHandler calls this
        // before each handler setup.
        NotificationUtil.clearAll(NavigationHub.getPortfolioIntents().getContext());
        FyiUnreadCounterMgr.resetBadge();
    }

    public static void markSeamlessPassed() {
        seamlessPassedTimestamp = System.currentTimeMillis();
    }

    public static ConnectState getConnectState() {
        return BaseConnectLogic.connectState();
    }

    public static AppConfig getPersistentSettings() {
        return AppConfig.instance;
    }

    public static BaseClient instance() {
        return getInstance();
    }

    public static BaseClient getInstance() {
        return instance;
    }

    public static boolean isPrimarySession(UserSession s) {
        // Uses == against EDEMO, so only that shared instance counts as demo here; any other user
        // counts as primary only when isSameAsDefault says so.
        return s != null && (s.getUser() == UserCredentials.EDEMO || UserCredentials.isSameAsDefault(s.getUser()));
    }

    public static boolean isSecondarySession(UserSession s) {
        // Only the shared EMPTY credentials make a session secondary, since the test is by
        // reference.
        return s != null && s.getUser() == UserCredentials.EMPTY;
    }

    public static boolean isOtherSession(UserSession s) {
        // Every non-null session that is neither primary nor secondary; isOffline,
        // isSecondaryAccount and resolveClientName treat it as a real user login.
        return s != null && !isPrimarySession(s) && !isSecondarySession(s);
    }

    public static boolean isReadOnlyAccessible() {
        ConnectionController control = ConnectionController.getInstance();
        AllowedFeatures features = control.getSubscriptionManager();
        // Demo users never qualify; others need the SHA-1 read-only feature and a client id on the
        // controller.
        return !BaseClient.getInstance().isDemo() && features.isSha1ReadOnlyEnabled() && control.getClientId() != null;
    }

    @Override
    public PrefsIntroController getIntroState() {
        // Made lazily; when there is no user storage the exception is logged and null is returned,
        // and the next call tries again.
        if (introManager == null) {
            try {
                introManager = new PrefsIntroController();
            } catch (UserPersistentStorage.NoUserPersistentStorageException e) {
                Logger2.logException(e);
            }
        }
        return introManager;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public TstAccessController getSettings() {
        return tstAccessController;
    }

    /** The accessor of the push channel's SST token, made on first use. */
    public synchronized SstAccessController getSstAccessController() {
        // Checked and created inside the synchronized method, so only one controller is ever made.
        if (sstAccessController == null) {
            sstAccessController = new SstAccessController();
        }
        return sstAccessController;
    }

    public LoadedTokenDataList readStoredTokens() {
        // Reads through readTokens in persistence mode; loadedTokens is only another name for
        // this.
        return readTokens(LoadedTokenDataList.ReadTokensMode.ReadTokensFromPersistence);
    }

    /** The stored tokens, under the name the login's token state reads them by. */
    public LoadedTokenDataList loadedTokens() {
        return readStoredTokens();
    }

    /**
     * Tokens are read in a fixed order: loginSteps, then tstAccessController, then readOnlyAccessController. The first
     * non-null token fixes the user name, and later tokens for another user are dropped. A token
     * with empty bytes still fixes the name even though it is not added. For example, if
     * loginSteps yields user "a" with no bytes and tstAccessController yields user "b", the result holds only
     * a readOnlyAccessController token for "a", if there is one.
     */
    public LoadedTokenDataList readTokens(LoadedTokenDataList.ReadTokensMode mode) {
        LoadedTokenDataList dataList = new LoadedTokenDataList();
        // Holds the user name fixed by the first non-null token; stays null while every accessor
        // yields nothing.
        String lastFound = null;

        TokenData loginToken = loginSteps.readTokens(mode);
        if (loginToken != null) {
            lastFound = loginToken.getUserName();
        }
        // The login token is checked against its own name, so it is added whenever it has bytes.
        addTokenIfMatching(dataList, loginToken, lastFound);
        TokenData tst = tstAccessController.readTokens(mode);
        if (lastFound == null && tst != null) {
            lastFound = tst.getUserName();
        }
        addTokenIfMatching(dataList, tst, lastFound);

        TokenData sst = readOnlyAccessController.readTokens(mode);
        // Only sets the name when neither earlier accessor returned a token, so a read-only token
        // for another user is dropped.
        if (lastFound == null && sst != null) {
            lastFound = sst.getUserName();
        }
        addTokenIfMatching(dataList, sst, lastFound);

        // Lets the status tracker load in the same mode; its result is not part of the list.
        statusTracker.readTokens(mode);

        return dataList;
    }

    @Override
    public abstract ConnectionParams getConnection();

    /** The home page of the app is a web app (else the native home page shows). */
    public boolean hasHomepageWebApp() {
        return false;
    }

    /** The connection parameters (servers) for a login of the type. */
    public abstract ConnectionParams createConnection(ConnectionType type);

    /**
     * The session is swapped under sessionLock, but the follow-up runs outside it. With a session,
     * reset=true skips dataManager.start(); a null session resets the user persistent storage
     * instance whatever reset is.
     */
    public void setSession(UserSession session, boolean reset) {
        synchronized (sessionLock) {
            this.session = session;
        }

        if (session != null) {
            if (!reset) {
                dataManager.start();
            }
        } else {
            UserPersistentStorage.resetInstance();
        }
    }

    /**
     * Meant to run on the app worker thread; elsewhere it only warns, and with no worker at all it
     * does not warn. The order matters: FYI state and data singletons are reset, then the session
     * is dropped (which also resets user storage), then the controller logs out and its listeners
     * are cleared, and last the client's own fields and pending work are cleared.
     */
    public void logoutAndDisconnect(LogoutReason reason) {
        WorkerThreadInfo workerThreadInfo = AppWorkerThread.getInstance();
        if (workerThreadInfo != null && !workerThreadInfo.isCurrentThread()) {
            Logger2.warn("logoutAndDisconnect called outside WorkerThread ( OK if exit)");
        }

        // The field is copied to a local for the null check, while the two following calls read
        // the field again.
        FyiDataService handler = fyiHandler;
        if (handler != null) {
            FyiUnreadCounterMgr.INSTANCE.resetState(handler);
            // Registers the handler again with the notification logic, mirroring notifyPaidLogin,
            // which unregisters it.
            FyiNotificationLogic.getInstance().registerListener(fyiHandler);
            fyiHandler.clear();
        }

        TradeLaunchpadDataManager.getInstance().stop();
        DecisionMakers.INSTANCE.reset();
        AvailableCurrenciesDataManager.instance.reset();
        CurrencyDataCache.instance.reset();
        CurrencyDataRegistry.instance.reset();
        CurrencyStorePersistence.instance.reset();
        PartitionCache.INSTANCE.removeExpired();
        UarDataManager.instance.reset();

        getConnectState().reset();
        ScannerRepository.clearInstance();
        SessionCache.reset();

        WatchlistSyncHelper.getActiveConfig().reset();
        // Passing null also resets UserPersistentStorage, so user storage is gone before the
        // controller disconnects.
        setSession(null, false);

        getControl().logoutAndDisconnect(reason);
        getControl().getAppListener().clear();
        getControl().setLoginListener(null);

        // These fields are cleared directly: no pending login, no user picture, and no client name
        // or session id, so getSessionKey can return null afterwards.
        pendingLogin = false;
        userBitmap = null;
        clientName = null;
        sessionId = null;

        OrderPriceRules.clearShownRules();
        // Drops the pending order and intent, then the pending request, so no work left from this
        // session runs at the next login's end.
        clearPendingOrder();
        clearPendingRequest();

        FlagImageLoader.getInstance().clear();
        CompanyLogoLoader.getInstance().clear();

        AlgoConfigManager.getInstance().clearAsync();

        BaseFixedColumnTableRowAdapter.clearSortCache();

        BaseUIUtil.clearStickyLogins();

        AccountRelatedDataManager.INSTANCE.reset();

        TimeZoneChangeWatcher.clearShownContractIds();
    }

    /** The session's connection dropped (the controller hands on its error); the app's client decides on a reconnect. */
    public void onDisconnected(com.connection.connect.DisconnectError error) {
        // Only logs the error and whether a session is still held; nothing is cleared, so a
        // subclass deciding on a reconnect still finds the session.
        Logger2.info("BaseClient.onDisconnected: " + error + (session != null ? ", session kept for a reconnect" : ", no session"), true);
    }

    public void setPendingLogin() {
        pendingLogin = true;
    }

    public void launchSsoLogin(final Context ctx, final String clientName) {
        final Runnable countdown = () -> runSsoLogin(clientName);

        // When the CQE web app needs read-write access, the login runs only after RoRwSwitchLogic2
        // calls back through runNow; otherwise it starts at once on this thread. ctx is used only
        // for that switch.
        if (RestWebAppSsoParamsMgr.SSOTypeForWebApps.CQE.needRWAccess()) {
            RoRwSwitchLogic2.startAllowedFromContext(ctx, null, context -> BaseClient.runNow(countdown, context));
        } else {
            countdown.run();
        }
    }

    public final void runSsoLogin(String currentUserName) {
        // An initial login with no reason, no read-write choice, no trade SSO request and no list,
        // tagged with the CQE SSO type.
        doLogin(currentUserName, true, null, false, null, RestWebAppSsoParamsMgr.SSOTypeForWebApps.CQE, null);
    }

    @Override
    public UserSession getTokenManager() {
        // Taking sessionLock means a session swapped by updateUserCredentials or setSession is
        // seen whole.
        synchronized (sessionLock) {
            return session;
        }
    }

    public boolean startLogin(String currentUserName) {
        // The overloads chain downwards: startLogin sets initialLogin to true, startLoginWithName
        // passes a null reason, startLoginWithPrompt asks for the read-write choice, and
        // startLoginWithSso adds no trade request before calling doLogin.
        return startLoginWithFlag(currentUserName, true);
    }

    public boolean startLoginWithList(final String currentUserName, final List list) {
        // The list is wrapped in a provider with a null title; through startLoginWithTitle an
        // empty or null list makes withRwChoice true.
        return startLoginWithTitle(currentUserName, true, null, new MobileTool.ListProvider() {
            @Override
            public List getItems() {
                return list;
            }

            @Override
            public String getTitle() {
                return null;
            }
        });
    }

    public boolean startLoginWithFlag(String currentUserName, boolean initialLogin) {
        return startLoginWithName(currentUserName, initialLogin, null);
    }

    public boolean startLoginWithName(String currentUserName, boolean initialLogin, String reason) {
        return startLoginWithPrompt(currentUserName, initialLogin, reason, true);
    }

    public boolean startLoginWithTitle(String currentUserName, boolean initialLogin, String reason, MobileTool.ListProvider listProvider) {
        // withRwChoice is true when there is no provider or its list is empty, so a non-empty list
        // replaces the read-write choice; the trade request and SSO type are null.
        return doLogin(currentUserName, initialLogin, reason, listProvider == null || Logger2.isEmpty(listProvider.getItems()), null, null, listProvider);
    }

    public final void notifyPaidLogin() {
        // The mirror of the FYI step in logoutAndDisconnect: the counter manager learns of a paid
        // login and the handler is unregistered from the notification logic.
        final FyiDataService handler = fyiHandler;
        if (handler != null) {
            FyiUnreadCounterMgr.INSTANCE.onPaidLogin(handler);
            FyiNotificationLogic.getInstance().unregisterListener(fyiHandler);
        }
    }

    public boolean startLoginWithPrompt(String currentUserName, boolean initialLogin, String reason, boolean withRwChoice) {
        return startLoginWithSso(currentUserName, initialLogin, reason, withRwChoice, null);
    }

    public ResultCallback getPendingRequest() {
        return pendingRequest;
    }

    public boolean startLoginWithSso(String currentUserName, boolean initialLogin, String reason, boolean withRwChoice, ServerRequest tradeSsoRequest) {
        return doLogin(currentUserName, initialLogin, reason, withRwChoice, tradeSsoRequest, null, null);
    }

    public void setPendingRequest(ResultCallback runnable) {
        this.pendingRequest = runnable;
    }

    /** One-shot: the pending request, to run with the screen that the login ends on (null when none). */
    public atws.shared.util.FullAuthAction startupAction() {
        // The field is read and cleared together, so a second call gives null; a request is
        // wrapped in a FullAuthAction.
        ResultCallback request = pendingRequest;
        pendingRequest = null;
        return request == null ? null : new atws.shared.util.FullAuthAction(request);
    }

    /** A full (read-write) authentication was asked for while no screen could show it; the login's end runs it. */
    private volatile boolean pendingFullAuth;

    public boolean hasPendingFullAuth() {
        return pendingFullAuth;
    }

    /** Asks the user for full authentication on the current screen; without one it stays pending. */
    public void startFullAuth() {
        android.app.Activity activity = app.navigation.DialogFactory.getCurrentActivity();
        // The flag is true only when no screen is in front; a later call with a screen clears it
        // again.
        pendingFullAuth = activity == null;
        if (activity != null) {
            RoRwSwitchLogic2.startFullAuth(activity);
        } else {
            Logger2.log("BaseClient.startFullAuth: no screen, full authentication pending", true);
        }
    }

    /** The SSO base URL of the web apps when the links reply brings none (getSessionKey: the simulated one when set). */
    public String defaultSsoUrl() {
        return getSessionKey();
    }

    /** One-shot, as takePendingIntent: the intent left by the switch to full access, else its callback as an action. */
    public Pair fullAuthRequest() {
        // takePendingIntent has already cleared both the order and the intent; the second element
        // is cast to ResultCallback and wrapped, and null stays null.
        Pair pair = takePendingIntent();
        return new Pair<>(pair.first, pair.second == null ? null : new atws.shared.util.FullAuthAction((ResultCallback) pair.second));
    }

    public abstract boolean doLogin(String currentUserName, boolean initialLogin, String reason, boolean withRwChoice, ServerRequest tradeSsoRequest, RestWebAppSsoParamsMgr.SSOTypeForWebApps clientName, MobileTool.ListProvider listProvider);

    public Pair takePendingIntent() {
        // Returns the intent as first and the order as second, then clears both through
        // clearPendingOrder, so the pair is handed out once.
        Pair pair = new Pair<>(pendingIntent, pendingOrder);
        clearPendingOrder();
        return pair;
    }

    public boolean isSeamlessLoginReady() {
        // All three must hold: isBusy, not offline, and not a read-only secondary account.
        return isBusy() && !isOffline() && !isSecondaryAccount();
    }

    public void setPendingOrder(ResultCallback orderRunnable) {
        pendingOrder = orderRunnable;
    }

    public abstract boolean isBackgroundLogin();

    public boolean isPendingLogin() {
        return pendingLogin;
    }

    public void setPendingIntent(Intent intent) {
        pendingIntent = intent;
    }

    public void loginAsync(boolean appSuspended) {
        loginInternal(appSuspended, false, null);
    }

    public abstract void onLoginComplete();

    public abstract void loginInternal(boolean appSuspended, boolean forceRestart, DisconnectReason reason);

    /**
     * Starts from a mutable copy of extra, whose own codes stay first, then appends codes in the
     * fixed order of the checks below; duplicates are not removed. Codes 15, 103, 104, 109, 112,
     * 115, 117, 131, 149, 163, 169 and 172 are always added; with every switch and feature off and
     * isBusy false, those twelve follow the extra ones.
     */
    public List buildLoginFeatureList(Integer[] extra) {
        List<Integer> idList = new ArrayList<>(Arrays.asList(extra));

        getConnection();

        idList.add(ClientCapabilities.CODE_15);
        // isBusy gates four codes in this method: 17 and 33 here, 99 and 166 further down.
        if (isBusy()) {
           idList.add(ClientCapabilities.CODE_17); // Client capable for BULLETINS
           idList.add(ClientCapabilities.CODE_33);
           Logger2.info("Client capable for BULLETINS", true);
        }
        if (dsaEnabled) {
            idList.add(ClientCapabilities.CODE_24); // Client capable for DSA
        } else {
            Logger2.debug("DSA disabled");
        }
        if (complexStudiesEnabled) {
            idList.add(ClientCapabilities.CODE_29); // Complex studies
        } else {
            Logger2.debug("Complex Studies disabled");
        }
        if (dsaSmsEnabled) {
            idList.add(ClientCapabilities.CODE_28); // DSA via SMS and B2FRO
        } else {
            Logger2.debug("DSA via SMS and B2FRO disabled");
        }
        if (ConnectionController.sShowBanner) {
            idList.add(ClientCapabilities.CODE_47);
        }
        if (accountOnDemandCapability.getValue()) {
            idList.add(ClientCapabilities.CODE_66); // Accounts on Demand
        }

        // Each AllowedFeatures check below receives true as its argument; its code is added only
        // when it says allowed.
        if (AllowedFeatures.positionAggregationContext.isAllowed(true)) {
            idList.add(ClientCapabilities.CODE_80);
        }

        if (AllowedFeatures.priceAlgoAttribute.isAllowed(true)) {
            idList.add(ClientCapabilities.CODE_84);
        }

        if (AllowedFeatures.ccpScannersFlag.isAllowed(true)) {
            idList.add(ClientCapabilities.CODE_82);
        }

        if (AllowedFeatures.allowLiteUser.isAllowed(true)) {
            idList.add(ClientCapabilities.CODE_92);
        }

        if (AllowedFeatures.manualOrderTime.isAllowed(true)) {
            idList.add(ClientCapabilities.CODE_93);
            idList.add(ClientCapabilities.CODE_94);
        }

        if (AllowedFeatures.finLensWebapp.isAllowed(true)) {
            idList.add(ClientCapabilities.CODE_96);
        }

        if (AllowedFeatures.cashQtyMode.isAllowed(true)) {
            idList.add(ClientCapabilities.CODE_97);
        }

        if (isBusy()) {
            idList.add(ClientCapabilities.CODE_99);
        }

        if (AllowedFeatures.keyProfileWebSection.isAllowed(true)) {
            idList.add(ClientCapabilities.CODE_101);
        }

        if (AllowedFeatures.trailStopLimit.isAllowed(true)) {
            idList.add(ClientCapabilities.CODE_102);
        }
        idList.add(ClientCapabilities.CODE_103);
        idList.add(ClientCapabilities.CODE_104);

        if (ConnectionController.getInstance().getSubscriptionManager().allowIv()) {
            idList.add(ClientCapabilities.CODE_107);
        }

        if (ConnectionController.getInstance().getSubscriptionManager().isRoutingDecisionEnabled()) {
            idList.add(ClientCapabilities.CODE_70);
        }

        if (AllowedFeatures.isExLiqAnnotationEnabled()) {
            idList.add(ClientCapabilities.CODE_111);
        }

        idList.add(ClientCapabilities.CODE_109);

        idList.add(ClientCapabilities.CODE_112);
        idList.add(ClientCapabilities.CODE_115);
        idList.add(ClientCapabilities.CODE_117);

        // Physical delivery needs both the feature and a non-demo session.
        if (AllowedFeatures.physicalDeliveryFlag.isAllowed(true) && !isDemo()) {
            idList.add(ClientCapabilities.CODE_118);
        }

        if (AllowedFeatures.impactSwapOrder.isAllowed(true)) {
            idList.add(ClientCapabilities.CODE_116);
        }

        if (AllowedFeatures.cqeHttpPost.isAllowed(true)) {
            idList.add(ClientCapabilities.CODE_119);
        }

        if (AllowedFeatures.showFundsOnHold.isAllowed(true)) {
            idList.add(ClientCapabilities.CODE_120);
        }

        if (AllowedFeatures.isAlgoEnabled()) {
            idList.add(ClientCapabilities.CODE_114);
        }

        if (AllowedFeatures.isAccountRegAutoApprovalEnabled()) {
            idList.add(ClientCapabilities.CODE_124);
        }

        if (AllowedFeatures.hideAllContractsPartition.isAllowed(true)) {
            idList.add(ClientCapabilities.CODE_127);
        }

        idList.add(ClientCapabilities.CODE_131);

        if (AllowedFeatures.leiCodeFlag.isAllowed(true)) {
            idList.add(ClientCapabilities.CODE_138);
        }

        if (AllowedFeatures.isImpactCarbonEnabled()) {
            idList.add(ClientCapabilities.CODE_143);
        }

        if (AllowedFeatures.descriptionSection.isAllowed(true)) {
            idList.add(ClientCapabilities.CODE_146);
        }

        if (AllowedFeatures.tradingViewChart.isAllowed(true)) {
            idList.add(ClientCapabilities.CODE_126);
        }

        if (AllowedFeatures.isNotPartnerOrProfile()) {
            idList.add(ClientCapabilities.CODE_147);
        }

        // Non-demo sessions get both codes unless the user is a global trader on a debug build;
        // for example, a global trader on a release build still gets 128 and 133.
        if (!isDemo() && (!AllowedFeatures.isGlobalTrader() || !ConnectionController.isDebugBuild())) {
            idList.add(ClientCapabilities.CODE_128);
            idList.add(ClientCapabilities.CODE_133);
        }

        idList.add(ClientCapabilities.CODE_149);

        // eventTradingContracts adds two codes: 148 here and 164 a few checks later.
        if (AllowedFeatures.eventTradingContracts.isAllowed(true)) {
            idList.add(ClientCapabilities.CODE_148);
        }

        if (AllowedFeatures.newsCombo.isAllowed(true)) {
            idList.add(ClientCapabilities.CODE_151);
        }

        if (!AllowedFeatures.isImpactBuild()) {
            idList.add(ClientCapabilities.CODE_152);
        }

        if (AllowedFeatures.isNews3Enabled()) {
            idList.add(ClientCapabilities.CODE_162);
        }

        if (AllowedFeatures.isPreferredAccountEnabled()) {
            idList.add(ClientCapabilities.CODE_157);
        }

        if (AllowedFeatures.eventTradingContracts.isAllowed(true)) {
            idList.add(ClientCapabilities.CODE_164);
        }

        if (isBusy()) {
            idList.add(ClientCapabilities.CODE_166);
        }

        idList.add(ClientCapabilities.CODE_163);

        if (AllowedFeatures.orderConditions.isAllowed(true)) {
            idList.add(ClientCapabilities.CODE_168);
        }

        idList.add(ClientCapabilities.CODE_169);

        // AppConfig.instance is dereferenced here without a null check, so the settings must be
        // loaded before this runs.
        if (AppConfig.instance.isAllowMfundExchange()) {
            idList.add(ClientCapabilities.CODE_170);
        }

        idList.add(ClientCapabilities.CODE_172);

        return idList;
    }

    public void clearPendingRequest() {
        pendingRequest = null;
    }

    public void clearPendingOrder() {
        // Order and intent are cleared together; clearPendingRequest is separate, so
        // logoutAndDisconnect calls both.
        pendingOrder = null;
        pendingIntent = null;
    }

    public void clearPendingLogin() {
        pendingLogin = false;
    }

    /**
     * Created with the client and kept for its whole life; getLoginFlow always returns this same
     * object.
     */
    private final app.login.LoginFlow m_loginFlow = new app.login.LoginFlow();

    public app.login.LoginFlow getLoginFlow() {
        return m_loginFlow;
    }

    @Override
    public String getSessionKey() {
        // The simulated SSO base URL is used only when MacAddressProvider reports secure and the
        // setting is non-empty; in every other case the client name is returned, which is null
        // after a logout.
        if (MacAddressProvider.getInstance().isSecure()) {
            String simulateSso = AppConfig.instance.getSimulateSsoBaseUrl();
            if (StringUtils.isNotEmpty(simulateSso)) {
                return simulateSso;
            } else {
                return clientName;
            }
        } else {
            return clientName;
        }
    }

    public void clearTokens(AuthState code) {
        // Same as clearTokensFor with the authenticator platform left alone.
        clearTokensFor(code, false);
    }

    @Override
    public abstract boolean isBusy();

    @Override
    public void clearSession() {
        // Demo email credentials, when the user carries them, are copied to shared storage before
        // any other step.
        final UserSession session = getTokenManager();
        UserCredentials user = session != null ? session.getUser() : null;
        UserCredentialsForDemoEmail demoEmailUserCreds = user != null ? user.getDemoCredentials() : null;
        if (demoEmailUserCreds != null) {
            SharedPersistentStorage.getInstance().setDemoCredentials(demoEmailUserCreds);
        }
        // The reconnect flag is set and the config refreshed whatever the user type; the
        // stored-token accessor then saves its token if that is enabled.
        ConnectionController.getInstance().setReconnectPending(true);
        ConfigHelper.update(false);
        clearPendingLogin();
        getLoginSteps().saveTokenIfEnabled();
        try {
            // Only busy or demo sessions get user-specific setup; any other session only
            // initializes watchlists.
            if (needsUserSession()) {
                // init configurations for the user logged-in
                dataManager.initializeIfReady();
                UserStorageInitializer.saveUserAsKnown(user);

                // Throws when no user storage exists; the catch at the end then skips every
                // remaining step with just a warning.
                PersistentStorage persistentStorage = UserPersistentStorage.getRequiredInstance();
                persistentStorage.setReady(true);

                // Storage is marked ready first, then watchlists load and the FYI handler is made,
                // because subscribeForFYIs below needs that handler.
                WatchlistSyncHelper.initWatchlists();
                initFyiHandler(persistentStorage);

                // Called only to create the intro controller now that user storage is ready; the
                // result is not kept here.
                getIntroState();
                flushOrderQueue();

                ConnectionController control = ConnectionController.getInstance();
                AllowedFeatures features = control.getSubscriptionManager();
                if (features.isFyiEnabled()) {
                    subscribeForFYIs();
                }
                if (BaseUIUtil.hasTradingPermission()) {
                    TradeLaunchpadDataManager.getInstance().subscribeIfIdle();
                }

                NavigationHub.getPersistentStore().clearAll();

                boolean ordAnyMd = getControl().getSubscriptionManager().isOrdAnyMdEnabled();
                // The seen flag is written once: only when server events are on, ORDANYMD is
                // granted and it was not seen before. isOrdAnyMdRevoked relies on it later.
                if (control.getServerEventsInstance().isEnabled() && ordAnyMd && !persistentStorage.ordAnyMdSeen()) {
                    persistentStorage.setOrdAnyMdSeen(true);
                    Logger2.info(String.format("BaseClient:user has seen '%s' tag (Prod account has been approved.)", "ORDANYMD"), true);
                }

                boolean isApplicant = features.isApplicantEnabled();
                if (isApplicant) {
                    Logger2.info("BaseClient: user received APP(Applicant) feature tag.", true);
                }

                if (ordAnyMd) {
                    Logger2.info("BaseClient: user received ORDANYMD( prod account approved ) feature tag.", true);
                }

                persistentStorage.setPaperUserLoggedInAsApplicant(isApplicant);

                // Reads the session field directly rather than through getTokenManager.
                UserSession tokenManager = this.session;
                if (tokenManager != null) {
                    AppConfig.instance.setPaperTrading(tokenManager.getUser().isPaperTrading());
                    AppConfig.instance.setLastLoginIsDemo(UserCredentials.isSameAsDefault(tokenManager.getUser()));
                }

                // first ever successful paid/prod login - change scary red caption to real
                if (!isApplicant &&
                        !StatusCodeChecks.isStatusOne(AppConfig.instance.getPaperTradingLogonState()) &&
                        (tokenManager != null) &&
                        !UserCredentials.isSameAsDefault(tokenManager.getUser())) {
                    // Set once: a non-applicant, non-default user while the stored state is not
                    // status one; the next login finds state 1 and skips this.
                    AppConfig.instance.setPaperTradingLogonState(1);
                    Logger2.info("BaseClient: changing \"Scary Red\" state to \"Real Logon Seen\"", true);
                }

                Logger2.info("Delayed data auto acceptance is:" + persistentStorage.allowAutoDelayed(), true);

                // While the legacy flag is not disabled, import of watchlists from the library is
                // turned off for this user.
                if (!features.isLegacyFlagDisabled()) {
                    Logger2.info("!allowCloud, set watchlistImportFromLibrary false", true);
                    persistentStorage.setWatchlistImportFromLibrary(false);
                }

                CompanyLogoLoader.getInstance().load();
                FlagImageLoader.getInstance().load();

                BaseUIUtil.sendPendingServerMsgIds();

                UarDataManager.instance.init(getContext());
            } else {
                Logger2.warn("BaseClient.onLoggedIn: logged in with unknown user type doesn't supporting user specific configuration -" + session);
                WatchlistSyncHelper.initWatchlists();
            }
        } catch (UserPersistentStorage.NoUserPersistentStorageException ignored) {
            Logger2.warn("BaseClient.onLoggedIn: No user persistent storage found");
        }
    }

    public void clearTokensFor(AuthState code, boolean resetAuthenticator) {
        // A null code is treated as DEFAULT, which clears everything.
        if (code == null) {
            code = AuthState.DEFAULT;
        }
        Logger2.info("Clearing tokens for code:" + code, true);

        int codeInt = code.getCode();
        // ALL or DEFAULT clears the stored, read-only and TST tokens but not the status tracker;
        // only then, and only when asked, is the authenticator platform reset.
        if (AuthState.isAll(codeInt) || AuthState.DEFAULT.getCode() == codeInt) {
            loginSteps.clearTokenData();
            readOnlyAccessController.clearTokenData();
            tstAccessController.clearTokenData();
            if (resetAuthenticator) {
                LorvaViaPlatformAccessor authenticatorPlatformAccessor = new LorvaViaPlatformAccessor(NavigationHub.getPortfolioIntents().getContext());
                authenticatorPlatformAccessor.reset();
            }
        } else if (AuthState.isStoredToken(codeInt)) {
            loginSteps.clearTokenData();
        } else if (AuthState.isSst(codeInt)) {
            readOnlyAccessController.clearTokenData();
        } else if (AuthState.isTst(codeInt)) {
            tstAccessController.clearTokenData();
        } else if (AuthState.isStatusTracker(codeInt)) {
            statusTracker.clearTokenData();
        } else {
            String msg = String.format("BaseClient.clearAvailableTokens: failed to clear token for %s", code);
            Logger2.warn(msg);
        }
    }

    public void logoutTokens() {
        synchronized (sessionLock) {
            final UserSession session = getTokenManager();
            UserCredentials user = session != null ? session.getUser() : null;
            LoadedTokenDataList data = user != null ? user.getLoadedTokenDataList() : null;
            // Empties the current user's loaded token list in place under sessionLock; a missing
            // session, user or list is left as is.
            if (!StringUtils.isEmptyList(data)) {
                data.clear();
            }
        }
    }

    /**
     * In case demo email is different - send it. Otherwise - send user id if provided.
     */
    public String resolveClientName() {
        // Without a session nothing is stored in AppConfig and null is returned.
        final UserSession session = getTokenManager();
        if (session == null) return null;

        UserCredentials user = session.getUser();
        String clientName = null;
        // Another session's login wins over the demo email; primary and secondary sessions fall
        // back to a non-empty demo email, else null and AppConfig is untouched.
        if (isOtherSession(session)) {
            clientName = user.getLogin();
            AppConfig.instance.setUname(clientName);
        } else if (user != null && StringUtils.isNotEmpty(user.getDemoEmail())) {
            clientName = user.getDemoEmail();
        }

        if (clientName != null) {
            AppConfig.instance.setUname(clientName);
        }

        return clientName;
    }

    @Override
    public boolean isReady() {
        final ConnectionController control = getControl();
        AllowedFeatures features = control.getSubscriptionManager();
        // Ready only when not upgrade-eligible, no read-only switch pending, the applicant feature
        // on, not offline, and not in email-verification startup.
        return !features.isUpgradeEligible() &&
                !control.isRoSwitchPending() &&
                features.isApplicantEnabled() &&
                !isOffline() &&
                !AppStartupParamsMgr.isMode(AppStartupParamsMgr.StartupMode.EMAIL_VERIFICATION);
    }

    public KeyStoreAccessor getKeyStore() {
        return keyStore;
    }

    /**
     * Rebuilds the credentials around a PERM_TOKEN of the given bytes under the same login and
     * paper flag, then replaces the session with a new UserSession made from the old one; holders
     * of the old session object keep the old user.
     */
    public void updateUserCredentials(byte[] permToken) {
        synchronized (sessionLock) {
            UserSession session = getTokenManager();
            if (session != null) {
                UserCredentials user = session.getUser();
                if (user != null) {
                    TokenData token = new TokenData(user.getLogin(),
                            new TokenByteData(permToken, TokenByteData.ENCRYPTION.PC_READY), XYZSessionTokenType.PERM_TOKEN);
                    LoadedTokenDataList data = new LoadedTokenDataList(token);
                    UserCredentials updatedUser = new UserCredentials(user.getLogin(), null, data, user.isPaperTrading());
                    this.session = new UserSession(session);
                    this.session.user = updatedUser;
                    Logger2.debug("User cred updated after B2FRO");
                }
            }
        }
    }

    @Override
    public boolean isOrdAnyMdRevoked() {
        ConnectionController control = getControl();
        AllowedFeatures features = control.getSubscriptionManager();
        boolean authorized = control.isAuthorizedFlag();
        boolean result = false;
        // A revoke can only be reported for an authorized, busy, non-applicant session with server
        // events on.
        if (authorized && isBusy() && control.getServerEventsInstance().isEnabled() && !features.isApplicantEnabled()) {
            PersistentStorage persistentStorage = UserPersistentStorage.getInstance();
            // True when ORDANYMD is missing now, clearSession recorded it as seen earlier, and the
            // revoke notice has not been shown yet; without user storage it is false.
            if (!features.isOrdAnyMdEnabled() && persistentStorage != null && persistentStorage.ordAnyMdSeen()
                    && !persistentStorage.isOrdAnyMdRevokeShown()) {
                result = true;
            }
        }
        return result;
    }

    public abstract Context getContext();

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    @Override
    public boolean isOffline() {
        final UserSession session = getTokenManager();

        // Once features are loaded they alone decide, through the read-only access flag.
        if (getControl().getSubscriptionManager().isFeaturesLoaded()) {
            return getControl().getSubscriptionManager().isReadOnlyAccessEnabled();
        }

        TokenData token;
        // Before features load, only another session whose user holds token data of a permanent
        // token type counts as offline; no session, no token data or another type gives false.
        return isOtherSession(session) && (
                (token = session.getUser().hasTokenData() ? session.getUser().tokens().tokenData() : null) != null && token.getTokenType().isPermanentToken()
        );
    }

    /** The app's settings are not loaded (no AppConfig), so no client info can be sent. */
    public boolean isInvalidState() {
        return AppConfig.instance == null;
    }

    /** The host of the app's state (the login hub). */
    public abstract AppHost getAppState();

    public ClientInfo buildClientInfo() {
        ClientInfo clientInfo = null;
        // Null is returned when AppConfig is not loaded, so callers must handle a missing
        // ClientInfo.
        if (!isInvalidState()) {
            AppConfig config = AppConfig.instance;
            String fambit = getDemoFlag(config.getFarm());
            String langtag = LanguageManager.getAppLocale().toString();
            // Chart annotations on give "b", off give "c".
            String candlecolor = config.isChartAnnotations() ? "b" : "c";
            clientInfo = new ClientInfo(true,
                    config.isPublicNetwork(),
                    config.isTradeButtonSellBuy(),
                    BaseUIUtil.getTimeZoneKey(),
                    fambit,
                    langtag,
                    config.getIbPushMsgsIds(),
                    candlecolor,
                    "500"
            );
        }
        return clientInfo;
    }

    public StatusTrackerHolder getStatusTracker() {
        return statusTracker;
    }

    public boolean hasSeamlessUser() {
        // Needs the feature flag and the auto-reconnect setting; AppConfig must be loaded.
        return isFeatureAvailable() && getPersistentSettings().isAutoReconnect();
    }

    public StoredTokenAccessor getLoginSteps() {
        return loginSteps;
    }

    public final CredentialPair getUserCredentialPair() {
        CredentialPair credentialPair = null;

        final UserSession session = getTokenManager();
        // Null without a session or user; otherwise the effective and paper user names, either of
        // which may be null.
        UserCredentials itemOrNull = session != null ? session.getUser() : null;
        if (itemOrNull != null) {
            String userName = itemOrNull.getEffectiveUserName();
            String paperUserName = itemOrNull.getPaperUserName();
            credentialPair = new CredentialPair(userName, paperUserName);
        }

        return credentialPair;
    }

    public final void subscribeForFYIs() {
        // The FYI handler is unregistered from notifications first, whatever happens to the push
        // registration.
        notifyPaidLogin();
        final PersistentStorage storage = UserPersistentStorage.getInstance();

        // When LorvaVia already holds a valid key, no push registration is made here.
        boolean isPushEnabled = new LorvaViaPlatformAccessor(NavigationHub.getPortfolioIntents().getContext()).hasValidStoredKey();

        // Registration needs user storage and no LorvaVia key; in any other case the push id
        // becomes "-1".
        if (storage != null && !isPushEnabled) {
            PushRegistrationManager.getInstance().register(new PushRegistrationManager.RegistrationListener() {
                @Override
                public void onSuccess(PushRegistrationManager.RegistrationResult result) {
                    // Results are handed to the worker thread; without a worker the result is
                    // dropped with a trace line and the push id is left unchanged.
                    AppWorkerThread threadInfo = AppWorkerThread.getInstance();
                    if (threadInfo != null) {
                        threadInfo.execute(() -> handleRegistration(result));
                    } else {
                        Logger2.trace("subscribeForFYIs.pushRegistrationManager.register.onOk-> worker is null");
                    }
                }

                @Override
                public void onError(final String error) {
                    AppWorkerThread threadInfo = AppWorkerThread.getInstance();
                    if (threadInfo != null) {
                        threadInfo.execute(new Runnable() {
                            @Override
                            public void run() {
                                    Logger2.warn(error);
                                    final FyiDataService handler = fyiHandlerOf(BaseClient.this);
                                    if (handler != null) {
                                        // A failed registration sets the push id to "-1" on the
                                        // handler current when this runs.
                                        handler.setPushId("-1");
                                    }
                            }
                        });
                    } else {
                        Logger2.trace("subscribeForFYIs.pushRegistrationManager.register.onError-> worker is null");
                    }
                }

                public final void handleRegistration(PushRegistrationManager.RegistrationResult result) {
                    final PersistentStorage storage = UserPersistentStorage.getInstance();
                    // The registration id is used only when user storage exists and allows push;
                    // otherwise "-1" is sent even though registration worked.
                    boolean isPushAllowed = storage != null && storage.isPushEnabled();
                    String pushId = result.getRegistrationId();
                    Logger2.debug("subscribeForFYIs.pushRegistrationManager.register.onOk() registrationId=" + pushId);
                    final FyiDataService handler = fyiHandlerOf(BaseClient.this);
                    if (handler != null) {
                        handler.setPushId(isPushAllowed ? pushId : "-1");
                    }
                }

                @Override
                public String toString() {
                    return "BaseClient->FYI_processor";
                }
            });

        } else {
            if (storage == null) {
                Logger2.warn("BaseClient.subscribeForFYIs:no UserPersistent");
            }
            if (isPushEnabled) {
                Logger2.trace("BaseClient.subscribeForFYIs: skipped GCM registerForPush, LorvaVia configured concurrently");
            }
            final FyiDataService handler = fyiHandler;
            if (handler != null) {
                handler.setPushId("-1");
            }
        }
    }

    @Override
    public boolean isSecure() {
        // Secure when not busy, when read-only access is not available, or when the session's user
        // is the default one.
        return !isBusy() || !isReadOnlyAccessible() ||
                (getTokenManager() != null && UserCredentials.isSameAsDefault(getTokenManager().getUser()));
    }

    public FyiDataService getFyiHandler() {
        return fyiHandler;
    }

    public boolean needsUserSession() {
        // busy or demo; clearSession uses this to decide on user-specific setup.
        return isBusy() || isDemo();
    }

    public void initKeyStore(Context context) {
        // tstAccessController data is cleared before the key store is reset. keyStore must have been created
        // in the constructor.
        tstAccessController.clearTokenData();
        keyStore.resetKeyStore(context);
    }

    @Override
    public boolean isPaused() {
        return getAppState().isPaused();
    }

    public String resolveEncryptedClientName() {
        final UserSession session = getTokenManager();
        UserCredentials user = session != null ? session.getUser() : null;
        String demoEmail = user != null ? user.getDemoEmail() : null;
        String res = null;

        if (isBusy() || StringUtils.isEmpty(demoEmail)) {
            final ObjectPair userPair = getUserCredentialPair();
            if (userPair != null) {
                String prodUserName = (String) userPair.getFirst();
                String paperUserName = (String) userPair.getSecond();
                // Equal prod and paper names are logged as a paper-based name; names are masked in
                // both messages.
                if (StringUtils.equals(prodUserName, paperUserName)) {
                    Logger2.info(String.format("mapProdToPaper-encrypted client name is based on PAPER userName=%s instead of PROD userName=%s .", MaskUtils.mask(prodUserName), MaskUtils.mask(getUserName())), true);
                } else {
                    Logger2.info(String.format("mapProdToPaper-encrypted client name is based on userName=%s.", MaskUtils.mask(prodUserName)), true);
                }
            } else {
                Logger2.warn("encrypted client name failed due missing userCredentials");
            }

            // Null when there is no credential pair or no prod name.
            res = userPair != null && userPair.getFirst() != null ? ((String) userPair.getFirst()).toLowerCase() : null;
        } else if (!StringUtils.isEmpty(demoEmail)) {
            res = CloudStorage.encodeHex(StringUtils.nullToEmpty(demoEmail).toLowerCase());
            Logger2.info(String.format("demo=email-encrypted client name is based on email '%s'", res), true);
        }

        return res;
    }

    @Override
    public void setConnectionListener(com.connection.connect.ConnectionListener listener) {
        // The listener is not kept; the call only lets the launchpad data manager resubscribe if
        // it needs to.
        TradeLaunchpadDataManager.getInstance().resubscribeIfNeeded();
    }

    public final void flushOrderQueue() {
        // isRequested is read before the reset; a requested queue with the subscription allowed is
        // reset and then told whenReady(null), any other state is only reset.
        final DecisionMakers dm = DecisionMakers.INSTANCE;
        if (dm.isRequested() && ConnectionController.getInstance().getSubscriptionManager().isAllowed()) {
            dm.reset();
            dm.whenReady(null);
        } else {
            dm.reset();
        }
    }

    public final void initFyiHandler(PersistentStorage persistentStorage) {
        // Computed before clearFyiState runs; needs the FYI feature and initialized user storage.
        boolean fyiEnabled = ConnectionController.getInstance().getSubscriptionManager().isFyiEnabled()
                && persistentStorage.isInitialized();
        clearFyiState();
        // The handler is made once, with the device type and page size resource, and reused across
        // logins; each call sets its enabled flag and a fresh intro controller.
        if (fyiHandler == null) {
            int deviceType = BaseUIUtil.getDeviceType();
            int pageSize = getContext().getResources().getInteger(IntegerRes.fyi_page_size);
            fyiHandler = new FyiDataService(deviceType, pageSize);
        }
        fyiHandler.setFyiEnabled(fyiEnabled);
        fyiHandler.setIntroController(new FyiIntroController());
    }

    /** What confirms the session's stored tokens (authenticate): the client itself, as handleTokenResponse does it. */
    public BaseClient getAuthenticator() {
        return this;
    }

    /** Confirms the handler's tokens: the user unlocks them where they must be saved, else they go to it at once. */
    public void authenticate(AccessResultHandler callback) {
        handleTokenResponse(callback);
    }

    public void handleTokenResponse(AccessResultHandler callback) {
        // A non-empty list that needs saving goes to the TST accessor's biometric unlock, which
        // receives the callback; an empty or null list, or one not needing save, is passed
        // straight to onTokensLoaded.
        LoadedTokenDataList data = callback.getTokens();
        if (!StringUtils.isEmptyList(data) && data.needsSave()) {
            tstAccessController.initBiometricAuth(callback);
        } else {
            callback.onTokensLoaded(data);
        }
    }

    public Bitmap getBitmap() {
        return userBitmap;
    }

    /**
     * The setter synchronizes on this client while getBitmap reads the public field without it;
     * logoutAndDisconnect also nulls the field directly.
     */
    public synchronized void setBitmap(Bitmap value) {
        userBitmap = value;
    }

    @Override
    public ReadOnlyAccessController getAppPlatform() {
        return readOnlyAccessController;
    }

    public boolean hasStoredUser() {
        PersistentStorage persistentStorage = UserPersistentStorage.getInstance();
        // Needs the NoUnused subscription flag and initialized user storage.
        return getControl().getSubscriptionManager().isNoUnused() && persistentStorage != null && persistentStorage.isInitialized();
    }

    @Override
    public void setUsername(String username) {
        // The value is passed to the session's setFarm under sessionLock; without a session
        // nothing happens.
        synchronized (sessionLock) {
            UserSession tokenManager = session;
            if (tokenManager != null) {
                tokenManager.setFarm(username);
            }
        }
    }

    public boolean needsSecondFactor() {
        final ConnectionController control = getControl();
        // A second factor is needed only for an authorized, busy session with server events on and
        // none pending, not offline, not an applicant, and not switching account.
        return control.isAuthorizedFlag() && isBusy() &&
                control.getServerEventsInstance().isEnabled() && !isOffline() && !control.getSubscriptionManager().isApplicantEnabled() &&
                !control.getServerEventsInstance().isPending() &&
                !control.isSwitchingAccount();
    }

    public boolean shouldShowSmsBottomSheet() {
        // Partner sessions never see the sheet.
        if (!AllowedFeatures.isNotPartnerSession()) {
            return false;
        }
        MobileAuthParams authParams = AuthenticationHandler.getMobileAuthParams();
        TwoFactorParams.AuthInfo info = authParams != null ? authParams.getAuthInfo() : null;

        // No sheet when not authorized, in read-only access, without auth info, or with the app in
        // the background.
        if (!getControl().isAuthorizedFlag()
                || ConnectionController.getInstance().getSubscriptionManager().isReadOnlyAccessEnabled()
                || info == null
                || ConnectionController.getInstance().isAppInBackground()) {
            return false;
        }
        if (Logger2.isDebugEnabled()) {
            Logger2.debug(String.format("SMS to LorvaVia bottom sheet, cur. auth=\"%s\", auth list=\"%s\"", info.getCurrentAuth(), info.getAuthList()));
        }
        // Shown only when the current method is KEY_APP and the auth list holds neither SMS nor
        // SMS_ADDON.
        return TokenChoice.KEY_APP.equals(info.getCurrentAuth()) &&
                !info.getAuthList().contains(TokenChoice.SMS) &&
                !info.getAuthList().contains(TokenChoice.SMS_ADDON);
    }

    public boolean isSecondaryAccount() {
        UserSession session = getTokenManager();
        // Another session whose user is read-only; isSeamlessLoginReady excludes these.
        return isOtherSession(session) && session.getUser().isReadOnly();
    }

    public Bitmap userBitmap;
    public String clientName;
    public String sessionId;
    public ResultCallback pendingOrder;
    public Intent pendingIntent;
    /**
     * Set by setPendingLogin; cleared by clearSession, clearPendingLogin and logoutAndDisconnect.
     */
    public boolean pendingLogin;
    public ResultCallback pendingRequest;
    /**
     * Written under sessionLock by the setters; getTokenManager is the locked way to read it.
     */
    public UserSession session;
    public KeyStoreAccessor keyStore;
    public PrefsIntroController introManager;
    /**
     * Created once by initFyiHandler and kept across logouts, which only clear its data.
     */
    public FyiDataService fyiHandler;

    /**
     * Concurrent map, so callers must not put null keys or values; nothing in this client clears
     * it.
     */
    private final Map<String, String> m_sharedOrderCache = new ConcurrentHashMap<>();
    /**
     * Holds the auth states whose tokens are marked stored; concurrent set so the flags can be set
     * from any thread.
     */
    private final Set<AuthState> m_tokenFlags = ConcurrentHashMap.newKeySet();

    /** The current session's user becomes the given one (e.g. the same user without its tokens); nothing without a session. */
    public void setUser(UserCredentials user) {
        synchronized (sessionLock) {
            if (session != null) {
                session.user = user;
            }
        }
    }

    /** A user is logged in: the login of the session went through (a refused attempt's session is none). */
    public boolean isLoggedIn() {
        return session != null && session.isConnected();
    }

    /** The session is the demo user's. */
    public boolean isDemo() {
        UserSession s = session;
        return s != null && s.getUser() != null && s.getUser().isDemo();
    }

    /** The login went through without a second factor (seamless), so the session's default timeout applies. */
    public boolean isSeamlessPassed() {
        return seamlessPassedTimestamp != 0;
    }

    /** The logged-in user's name (tokens are stored under it); null without a session. */
    public String getUserName() {
        UserSession s = getTokenManager();
        login.UserCredentials user = s != null ? s.getUser() : null;
        return user != null ? user.getUserName() : null;
    }

    /** The user cancelled the last login. */
    public boolean wasLoginCanceled() {
        return LoginCancellation.isCancelled();
    }

    /** The SSO token stored for the user; null without user storage. */
    public String getSsoToken() {
        PersistentStorage storage = UserPersistentStorage.getInstance();
        return storage != null ? storage.getSsoToken() : null;
    }

    /** The session may only read (no trading), so the session's default timeout applies. */
    public boolean isLoginRestricted() {
        UserSession s = session;
        return s != null && s.getUser() != null && s.getUser().isReadOnly();
    }

    /** Values that the order screens hand to each other (e.g. the underlying of the tool that opened them). */
    public Map<String, String> sharedOrderCache() {
        return m_sharedOrderCache;
    }

    /** Marks a kind of token (by its auth state) as stored for this user, or not. */
    public void setTokenFlag(AuthState authState, boolean stored) {
        if (authState == null) {
            // A null state is ignored rather than stored.
            return;
        }
        if (stored) {
            m_tokenFlags.add(authState);
        } else {
            m_tokenFlags.remove(authState);
        }
    }

    public boolean getTokenFlag(AuthState authState) {
        // A null state is never flagged.
        return authState != null && m_tokenFlags.contains(authState);
    }

    public boolean openUrl(Context context, String url) {
        // Always opens outside the app, with no extra options.
        return BaseUIUtil.openUrlExternally(context, url, null);
    }

    public boolean openUrl(String url) {
        return openUrl(getContext(), url);
    }

    /** The host (subscription) of the screen in front; null when none is in front. */
    public atws.shared.activity.base.ActivityHost getActivityHost() {
        android.app.Activity activity = NavigationHub.getCurrentActivity();
        atws.shared.activity.base.BaseSubscription subscription = activity instanceof atws.activity.base.BaseActivity
                ? ((atws.activity.base.BaseActivity) activity).getSubscription() : null;
        if (!(subscription instanceof atws.shared.activity.base.ActivityHost) && activity instanceof androidx.fragment.app.FragmentActivity) {
            // A screen of fragments (a web app's) has its host in its fragment's subscription.
            for (androidx.fragment.app.Fragment fragment : ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof atws.activity.base.IBaseFragment
                        && ((atws.activity.base.IBaseFragment) fragment).getSubscription() instanceof atws.shared.activity.base.ActivityHost) {
                    subscription = ((atws.activity.base.IBaseFragment) fragment).getSubscription();
                }
            }
        }
        return subscription instanceof atws.shared.activity.base.ActivityHost ? (atws.shared.activity.base.ActivityHost) subscription : null;
    }

    /** Runs the callback with the screen in front, or the app's context when no screen is. */
    public void runWithContext(ResultCallback callback) {
        android.app.Activity activity = NavigationHub.getCurrentActivity();
        // The callback always runs, on this thread, with a non-null context when getContext
        // returns one.
        callback.onResult(activity != null ? activity : getContext());
    }

    /** The web app SSO type of the socket session: the socket login serves the CQE web app (see runSsoLogin). */
    public RestWebAppSsoParamsMgr.SSOTypeForWebApps getSocketSsoType() {
        return RestWebAppSsoParamsMgr.SSOTypeForWebApps.CQE;
    }

    /** The prod (live) user of the session, which a paper login maps to; null when unknown. */
    public String getProdUser() {
        ObjectPair pair = getUserCredentialPair();
        return pair != null ? (String) pair.getFirst() : null;
    }

    /** The origin of the last SSO page opened in the app's web view, whose cookies hold its SSO state; null before one. */
    public String getCookieUrl() {
        return m_cookieUrl;
    }

    /** Drops the SSO parameters cached for web apps, so the next SSO gets new ones. */
    public void invalidateTokens() {
        AppConfig.INSTANCE.setCachedSsoParams(null);
    }

    /** Opens the page of an SSO request: in the app's web view (inApp), else in the device's browser. */
    public boolean openBrowser(String url, boolean inApp, String title, boolean newWindow, ssoserver.ServerRequest request) {
        if (!inApp) {
            // Outside the app, the cookie origin is left as it was.
            return openUrl(url);
        }
        android.net.Uri uri = android.net.Uri.parse(url);
        m_cookieUrl = uri.getScheme() + "://" + uri.getAuthority();
        Context context = getContext();
        Intent intent = new Intent(context, factory.ActivityFactory.getInstance().webAppActivityClass());
        intent.putExtra("atws.activity.webapp.url.data", new atws.shared.web.WebAppParams().setUrl(url).setTitle(title).setNewWindow(newWindow)
                .serverRequest(request));
        // getContext may not be an activity, and starting an activity from a non-activity context
        // requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
}
