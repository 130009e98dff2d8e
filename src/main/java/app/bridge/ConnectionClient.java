/*
 * Holds the login client that the static instance2 creates when the class loads: the constructor
 * wires a status handler, a login handler and a data listener into the shared
 * ConnectionController, and most members read or drive that controller or BaseClient. A login goes
 * from login() onto the worker thread as a LoginRunnable, then through an SSL check whose callback
 * (PostLoginRunnable, ConnectRunnable) reaches continueLogin, which builds ConnectionParams from
 * the current session's kind and connects. Controller events come back through onLoginComplete,
 * onDisconnected, clearSession and onLoggedOut. Relogin, redirect and reset paths all log out or
 * reset first, then rebuild the parameters and call connect again. Shared state is the current
 * UserSession (getTokenManager/setSession), haltedMessages, loginStartTime, redirectUrl and the
 * static initialized flag.
 */
package app.bridge;

import android.app.Activity;
import android.content.Context;

import app.auth.token.StoredTokenAccessor;
import app.zentator.PartitionCache;
import app.login.simulated.ExitStrategyUiLogic;
import app.marketdata.DataSink;
import app.marketdata.MarketDataFlags;
import app.navigation.DialogFactory;
import app.navigation.NavigationHub;
import app.navigation.SessionAccess;
import app.navigation.SessionContext;
import app.sso2.SsoLinksRequest;
import app.watchlist.sync.UserStorageInitializer;

import atws.activity.base.BaseActivity;
import atws.app.TwsApp;
import atws.shared.activity.base.RoRwSwitchLogic2;
import atws.shared.activity.login.LoginActLogic;
import atws.shared.app.AppHost;
import atws.shared.app.AppWorkerThread;
import atws.shared.app.BaseClient;
import atws.shared.app.ConnectionStatusHandler;
import atws.shared.app.FeatureManager;
import atws.shared.app.MiscUrlsChecker;
import atws.shared.persistent.AppConfig;
import atws.shared.persistent.MiscUrlStorage;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.persistent.TokenStorage;
import atws.shared.recurringinvestment.RecurringInvestmentManager;
import atws.shared.ui.table.BaseTableAdapter;
import atws.shared.util.LinksUtils;
import atws.shared.util.MobileTool;
import atws.shared.util.NotificationUtils;

import account.session.UserSession;

import cleanup.SessionCleanup;

import com.connection.auth2.AuthState;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.connect.BaseConnectLogic;
import com.connection.connect.ConnectionParams;
import com.connection.connect.ConnectionStatus;
import com.connection.connect.Connection;
import com.connection.connect.ConnectionManager;
import com.connection.connect.ConnectionType;
import com.connection.connect.DisconnectError;

import control.AllowedFeatures;
import control.LogoutReason;
import control.ConnectionController;
import control.DisconnectReason;
import control.LoginTelemetryManager;
import control.MktDataAvailability;

import cqe.CqeManager;

import db.ClientInfo;

import login.LoginErrorCodes;
import login.PermissionInfoRequest;
import login.UserCredentials;

import app.contracts.ResultListener;

import registry.ContractRegistry;
import registry.CurrencyDataRegistry;
import registry.ExchangeRegistry;
import registry.QuoteRegistry;

import rollover.RolloverProcessor;

import ssoserver.RestWebAppSsoParamsMgr;
import ssoserver.ServerRequest;

import text.HostPort;
import text.StringUtils;

import utils.FeaturesHelper;
import utils.LogManager;
import utils.Logger2;
import utils.MacAddressProvider;

import melneno.RestWebAppType;
import melneno.WebDrivenManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * This class represents a singleton (global) managers resources for login process.
 */
public class ConnectionClient extends BaseClient implements SessionAccess {
    /**
     * Built during class initialization; getInstance, getInstance2 and instance all return this
     * same object.
     */
    public static final ConnectionClient instance2 = new ConnectionClient();

    /**
     * Created in the constructor and registered as the controller's connection listener before the
     * login handler is set.
     */
    public final ConnectionStatusHandler connectionListener;

    /**
     * Filled on the UI thread by the data listener, without duplicate texts; getHaltedList and
     * getHaltedMessages hand out this live list itself.
     */
    public final List<String> haltedMessages = new ArrayList<String>();

    /**
     * A RolloverProcessor that clearSession installs on the controller after a login and
     * onLoggedOut removes again by setting null.
     */
    public final DataSink statusListener;

    /**
     * Process-wide flag, so the LogManager thread registration in continueLogin happens at most
     * once however many logins run.
     */
    public static boolean initialized = false;

    /**
     * Set by setUpgradeUrl and read by startUpgrade; while it is null an upgrade only logs an
     * error.
     */
    public String redirectUrl;

    /**
     * Queued by loginInternal when logoutFirst is true: streams stop (only if isBusy), then a
     * logout that keeps data.
     */
    public final Runnable clearLoginRunnable = new Runnable() {
        @Override
        public void run() {
            stopStreaming();
            logoutAndDisconnect(new LogoutReason().setKeepData(true));
        }
    };

    /**
     * Queued by loginInternal when logoutFirst is false: same steps as clearLoginRunnable, but the
     * logout drops data.
     */
    public final Runnable loginRwRunnable = new Runnable() {
        @Override
        public void run() {
            stopStreaming();
            logoutAndDisconnect(new LogoutReason().setKeepData(false));
        }
    };

    public ConnectionClient() {
        ConnectionController.getInstance().getSubscriptionManager();
        boolean impact = AllowedFeatures.isImpactBuild();
        connectionListener = new ConnectionStatusHandler(this);
        // Impact builds get ExitStrategyUiLogic and all others LoginSubscription; the object
        // chosen here is both the controller's login handler and what getClientHandler,
        // getAppState and getCurrentHost return.
        clientHandler = impact ? new ExitStrategyUiLogic(this) : new LoginSubscription(this);
        this.getControl().setConnectionListener(connectionListener);
        this.getControl().setLoginHandler(clientHandler);
        // Posts each message to the UI thread of the current activity; when no activity is current
        // the message is neither stored nor shown.
        ResultListener loginInfoChangesListener = new ResultListener() {
            @Override
            public void onMessage(final String messageText) {
                final Activity uiActivity = DialogFactory.getCurrentActivity();
                if (uiActivity != null) {
                    uiActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Keeps each text once: a repeated message adds nothing to the list
                            // but still shows the dialog again below.
                            if (!haltedMessages.contains(messageText)) {
                                haltedMessages.add(messageText);
                            }
                            // Only BaseActivity screens refresh their halted alert; any activity
                            // gets the dialog.
                            if (uiActivity instanceof BaseActivity) {
                                ((BaseActivity)uiActivity).updateHaltedAlertIfNeeded();
                            }
                            uiActivity.showDialog(36);
                        }
                    });
                }
            }

            @Override
            public boolean isDone() {
                final Activity uiActivity = DialogFactory.getCurrentActivity();
                // True exactly when a current activity exists, which is also the only case in
                // which onMessage can deliver anything.
                return uiActivity != null;
            }
        };
        this.getControl().setDataListener(loginInfoChangesListener);

        statusListener = new RolloverProcessor();
    }

    /** The one client, as its own type (BaseClient.getInstance() gives the same object). */
    public static ConnectionClient getInstance() {
        return instance2;
    }

    /** Whether the session offers the trading assistant tool. */
    public boolean isTradingAssistantEnabled() {
        return control.AllowedFeatures.instance().has(control.AllowedFeatures.TRADING_ASSISTANT);
    }

    public static ConnectionClient getInstance2() {
        return instance2;
    }

    /**
     * Static alias of BaseClient.getControl(); getActiveController, getMainController and
     * getController return the same controller.
     */
    public static ConnectionController getSessionController() {
        return BaseClient.getControl();
    }

    /**
     * Ids that startLogin passes through buildLoginFeatureList to make the MarketDataFlags of the
     * login request; CODE_144 is appended there, after these, only when the subscription manager
     * supports the extra login field.
     */
    public static final Integer loginFieldIds[] = new Integer[]{
            LoginErrorCodes.CODE_4,
            LoginErrorCodes.CODE_6,
            LoginErrorCodes.CODE_7,
            LoginErrorCodes.CODE_8,
            LoginErrorCodes.CODE_9,
            LoginErrorCodes.CODE_1,
            LoginErrorCodes.CODE_3,
            LoginErrorCodes.CODE_10,
            LoginErrorCodes.CODE_11,
            LoginErrorCodes.CODE_5,
            LoginErrorCodes.CODE_0,
            LoginErrorCodes.CODE_18,
            LoginErrorCodes.CODE_19,
            LoginErrorCodes.CODE_21,
            LoginErrorCodes.CODE_20,
            LoginErrorCodes.CODE_14,
            LoginErrorCodes.CODE_23,
            LoginErrorCodes.CODE_34,
            LoginErrorCodes.CODE_35,
            LoginErrorCodes.CODE_37,
            LoginErrorCodes.CODE_38,
            LoginErrorCodes.CODE_41,
            LoginErrorCodes.CODE_42,
            LoginErrorCodes.CODE_48,
            LoginErrorCodes.CODE_57,
            LoginErrorCodes.CODE_58,
            LoginErrorCodes.CODE_46,
            LoginErrorCodes.CODE_43,
            LoginErrorCodes.CODE_39,
            LoginErrorCodes.CODE_52,
            LoginErrorCodes.CODE_50,
            LoginErrorCodes.CODE_31,
            LoginErrorCodes.CODE_49,
            LoginErrorCodes.CODE_45,
            LoginErrorCodes.CODE_53,
            LoginErrorCodes.CODE_119,
            LoginErrorCodes.CODE_60,
            LoginErrorCodes.CODE_61,
            LoginErrorCodes.CODE_36,
            LoginErrorCodes.CODE_63,
            LoginErrorCodes.CODE_62,
            LoginErrorCodes.CODE_68,
            LoginErrorCodes.CODE_71,
            LoginErrorCodes.CODE_74,
            LoginErrorCodes.CODE_51,
            LoginErrorCodes.CODE_73,
            LoginErrorCodes.CODE_72,
            LoginErrorCodes.CODE_75,
            LoginErrorCodes.CODE_79,
            LoginErrorCodes.CODE_78,
            LoginErrorCodes.CODE_76,
            LoginErrorCodes.CODE_87,
            LoginErrorCodes.CODE_85,
            LoginErrorCodes.CODE_89,
            LoginErrorCodes.CODE_90,
            LoginErrorCodes.CODE_91,
            LoginErrorCodes.CODE_95,
            LoginErrorCodes.CODE_98,
            LoginErrorCodes.CODE_100,
            LoginErrorCodes.CODE_113,
            LoginErrorCodes.CODE_123,
            LoginErrorCodes.CODE_122,
            LoginErrorCodes.CODE_129,
            LoginErrorCodes.CODE_121,
            LoginErrorCodes.CODE_134,
            LoginErrorCodes.CODE_130,
            LoginErrorCodes.CODE_137,
            LoginErrorCodes.CODE_86,
            LoginErrorCodes.CODE_140,
            LoginErrorCodes.CODE_139,
            LoginErrorCodes.CODE_141,
            LoginErrorCodes.CODE_136,
            LoginErrorCodes.CODE_145,
            LoginErrorCodes.CODE_150,
            LoginErrorCodes.CODE_154,
            LoginErrorCodes.CODE_81,
            LoginErrorCodes.CODE_159,
            LoginErrorCodes.CODE_158,
            LoginErrorCodes.CODE_161,
            LoginErrorCodes.CODE_32
    };

    /**
     * Assigned once in the constructor; getClientHandler, loginManager, getLoginSubscription and
     * loginSubscription all return it.
     */
    public final LoginSubscription clientHandler;
    /**
     * Set at the start of continueLogin and read by LoginRunnable, which drops an attempt less
     * than one second after it; it stays 0 until the first continueLogin.
     */
    public long loginStartTime;
    /**
     * 20 minutes, 1,200,000 ms: startLogin resets the session's farm when the controller's last
     * snapshot is older than this.
     */
    public static final long sessionTimeout = TimeUnit.MINUTES.toMillis(20);

    public static AppConfig getSettings2() {
        return BaseClient.getPersistentSettings();
    }

    @Override
    public boolean hasHomepageWebApp() {
        return WebDrivenManager.findWebApp(RestWebAppType.HOMEPAGE) != null;
    }

    /**
     * Three outcomes: without a session the handler gets onStartupComplete(true, null); with
     * stored credentials that carry a password the client relogs with them; otherwise a full
     * authentication is started so the user is asked for the password.
     */
    @Override
    public void onLoginComplete() {
        final UserSession savedLogin = getTokenManager();
        if (savedLogin != null) {
            final UserCredentials credentials = savedLogin.getUser();
            // Null credentials and an empty password both fall to the full authentication.
            if (credentials != null && StringUtils.isNotEmpty(credentials.getPassword())) {
                Logger2.log("Client.reloginLive with PWD", true);
                reloginWithCredentials(credentials);
            } else {
                Logger2.log("Client.reloginLive without PWD, ask for PWD", true);
                startFullAuth();
            }
        } else {
            clientHandler.onStartupComplete(true, null);
        }
    }

    /**
     * Base handling runs first; features, MAC provider state and recurring investments are reset
     * on every disconnect, with or without an error.
     */
    @Override
    public void onDisconnected(DisconnectError error) {
        Logger2.log("Client.onDisconnected() error=" + error, true);
        super.onDisconnected(error);

        FeaturesHelper.instance().reset();
        MacAddressProvider.getInstance().reset();
        RecurringInvestmentManager.getInstance().clear();

        // Nothing more happens when the error is null or no session is set.
        UserSession loginData = getTokenManager();
        if (error != null && loginData != null) {
            if (Logger2.isDebugEnabled()) {
                Logger2.debug("Client.onDisconnected from " + error.getSource() + ": " + error);
            }
            // A reconnectable error reconnects silently only when the MAC provider is enabled or
            // the session was connected; otherwise, and for a non-reconnectable error, the handler
            // is told the error instead.
            if (error.canReconnect()) {
                if (MacAddressProvider.getInstance().isEnabled() || loginData.isConnected()) {
                    reconnectSilently();
                } else {
                    clientHandler.onConnectionStatus(error);
                }
            } else {
                if (Logger2.isInfoEnabled()) {
                    Logger2.info("Disconnected with NO_RECONNECT, noop.");
                }
                clientHandler.onConnectionStatus(error);
            }
        }
    }

    /**
     * Holding sessionLock keeps the session from being swapped between building the parameters and
     * connecting. Read-only mode is turned off before the connect.
     */
    public final void reconnectSilently() {
        synchronized (sessionLock) {
            getControl().applyReadOnlyMode(false);

            // Progress is turned on before the parameters are built and the connect call is made.
            clientHandler.setLoginProgressVisibility(true);

            // The parameters follow the session's current kind through getConnectionType, so a
            // secondary session reconnects with SECONDARY parameters.
            final ConnectionParams parameters = buildConnectionParams();
            getControl().connect(parameters);
        }
    }

    @Override
    public void onReady() {
    }

    @Override
    public void runOnSession(final Runnable runnable) {
        // Hands the runnable to the app platform's executor; when and on which thread it runs is
        // up to that executor.
        this.getAppPlatform().execute(runnable);
    }

    /**
     * Acts only while isBusy holds and stops all streams of the handler's data hub;
     * stopMonitoring, by contrast, pauses them.
     */
    public final void stopStreaming() {
        if (isBusy()) {
            clientHandler.getDataHub().getStreams().stopAll();
        }
    }

    /**
     * Starts the login on the worker thread.
     */
    @Override
    public void login(final UserCredentials managedCredentials, final ConnectionType type) {
        // Returns before any login work: the host is taken from the parameters of the requested
        // type, its SSL-check setting goes to the controller, and a LoginRunnable is queued on the
        // worker thread.
        LoginActLogic.logNetworkInfo(getContext());

        final String servers = createConnection(type).getHost();
        boolean sslCheckDisabled = AppConfig.INSTANCE.isSslCheckDisabled(servers);
        ConnectionController.getInstance().setAppInBackground(sslCheckDisabled);

        final LoginRunnable runnable = new LoginRunnable(this, managedCredentials, type);
        AppWorkerThread.getInstance().execute(runnable);
    }

    /**
     * Continues the login with the given session and connects.
     */
    public final void continueLogin(UserSession session, final UserCredentials userCredentials, final ConnectionType newConnectionType, final boolean disableRedirect) {
        // Set first, so the one-second guard in LoginRunnable measures from this point.
        loginStartTime = System.currentTimeMillis();
        ConnectionController mainController = ConnectionController.getInstance();
        // The session is marked disconnected and the auth keys dropped before any connect, so no
        // earlier keys carry over.
        session.markDisconnected();
        AuthenticationHandler.resetAuthKeys();
        // The log is flushed on every call, but the worker thread registers with the LogManager
        // only once per process; isStarted and isInitialized report the same flag.
        if (LogManager.getInstance() != null) {
            LogManager.getInstance().flush();
            if (!initialized) {
                LogManager.getInstance().registerCurrentThreadBasic();
                initialized = true;
            }
        }
        mainController.clearLoginOverride();
        // A controller that is still connected is logged out without keeping data, and a new
        // session is built from the credentials and installed; otherwise the session that
        // LoginRunnable already installed stays in place.
        if (mainController.isConnected()) {
            logoutAndDisconnect(new LogoutReason().setKeepData(false));
            session = new UserSession(userCredentials, false, newConnectionType, mainController.isAuthorizedFlag(), disableRedirect);
            setSession(session, false);
        }
        // Streams are paused (if isBusy) before the new connect.
        stopMonitoring();
        // The parameters come from the installed session's kind through getConnectionType, not
        // from newConnectionType directly.
        ConnectionParams parameters = buildConnectionParams();
        Logger2.info("continueLogin() createConnectionParams() = " + parameters);
        // The farm name of the new parameters is stored as the username.
        setUsername(parameters.getFarmName());
        mainController.connect(parameters);

        // Saved table sorting is cleared after the connect call, once per login.
        BaseTableAdapter.clearSavedSorting();
    }

    /**
     * Goes through the static createConnectionParams, so forApiClient is false, unlike
     * getConnection and createConnection, which pass true.
     */
    public final ConnectionParams buildConnectionParams() {
        final ConnectionType connectionTo = getConnectionType();
        return createConnectionParams(connectionTo);
    }

    /**
     * Switches the current session to the loaded tokens.
     *
     * @param tokenInfo info.
     */
    @Override
    public boolean restoreTokens(LoadedTokenDataList tokenInfo) {
        // Works only when the current session exists and has the DEFAULT type: the session is
        // replaced by a copy carrying the tokens (with notification) and the auth keys are reset.
        // A null or non-DEFAULT session logs an error and returns false.
        final UserSession currentLoginData = getTokenManager();
        if (currentLoginData != null && currentLoginData.getConnectionType() == ConnectionType.DEFAULT) {
            setSession(currentLoginData.withTokens(tokenInfo), true);
            AuthenticationHandler.resetAuthKeys();
            return true;
        } else {
            Logger2.error("Unable to switch to tokens!" + currentLoginData);
            return false;
        }
    }

    /**
     * Touches a session that is neither competing nor connected unless tokens are flushed, logs
     * the attempt, and without a session stops after that. Otherwise it collects the credentials,
     * feature flags and client info and asks the controller to start the login.
     */
    public void startLogin(boolean flushTokens) {
        UserSession session = getTokenManager();
        if (session != null && !session.isCompete() && !session.isConnected() && !flushTokens) {
            session.touch();
        }
        StringBuilder sb = new StringBuilder("Login to ");
        // The session may still be null here; the log then reads "Login to null".
        sb.append(session);
        // Only a seamless user disables the redirect for this login; the nearest-server setting
        // just changes the log text here.
        boolean disableRedirect = hasSeamlessUser();
        if (disableRedirect) {
            sb.append("[disabled redirect for session]");
        } else if (getSettings2().isNearestServerDisabled()) {
            sb.append("[disabled redirect via. config]");
        }
        Logger2.log(sb.toString(), true);

        ConnectionController control = getControl();
        // Login progress is shown only when the controller is already connected, and this comes
        // before the null check below.
        if (control.isConnected()) {
            clientHandler.showLoginProgress(isSecondarySession(), isPendingLogin(), flushTokens);
        }
        if (session == null) {
            return;
        }
        // Flushing drops the auth keys before the request, so the login cannot reuse them.
        if (flushTokens) {
            AuthenticationHandler.resetAuthKeys();
        }
        UserCredentials userCredentials = session.getUser();
        List<Integer> fieldsList = buildLoginFeatureList(loginFieldIds);
        if (control.getSubscriptionManager().supportsExtraLoginField()) {
            fieldsList.add(LoginErrorCodes.CODE_144);
        }
        MarketDataFlags marketDataFlags = MarketDataFlags.of(fieldsList);
        ClientInfo clientInfo = buildClientInfo();
        long lastSnapshot = BaseClient.getControl().getLastSnapshotTime();
        // Example: a snapshot 25 minutes ago gives 1,500,000 > 1,200,000 ms, so the farm is reset
        // from the current parameters; a time of 0 means no snapshot and keeps the farm.
        if (lastSnapshot > 0 && (System.currentTimeMillis() - lastSnapshot) > sessionTimeout) {
            resetFarmName(session);
        }
        // The snapshot time is reset on every login, whether or not the farm was reset.
        BaseClient.getControl().resetLastSnapshotTime();
        // The last argument is true only for a PRIMARY session when MiscUrlStorage reports a
        // direct demo.
        control.startLogin(
                userCredentials,
                session.getTimestamp(), session.isCompete(),
                UserStorageInitializer.isFirstTimeUser(userCredentials), session.getFarm(),
                isPendingLogin(), disableRedirect, AppWorkerThread.getInstance(),
                marketDataFlags, flushTokens, StoredTokenAccessor.lifetimeMinutes, clientInfo,
                session.getConnectionType() == ConnectionType.PRIMARY && MiscUrlStorage.isDirectDemo()
        );
    }

    @Override
    public boolean isOrderingEnabled() {
        return isBusy() && getControl().getSubscriptionManager().isOrderingAllowed();
    }

    /**
     * Precedence is secondary, then primary: secondary gives DELAYED, primary FROZEN, and every
     * other session (or none) REALTIME.
     */
    public MktDataAvailability getConnectionState() {
        if (isSecondarySession()) {
            return MktDataAvailability.DELAYED;
        } else if (isPrimarySession()) {
            return MktDataAvailability.FROZEN;
        } else {
            return MktDataAvailability.REALTIME;
        }
    }

    /**
     * Same precedence as getConnectionState: SECONDARY, then PRIMARY, else DEFAULT.
     */
    public final ConnectionType getConnectionType() {
        ConnectionType result = ConnectionType.DEFAULT;
        if (isSecondarySession()) {
            result = ConnectionType.SECONDARY;
        } else if (isPrimarySession()) {
            result = ConnectionType.PRIMARY;
        }
        return result;
    }

    @Override
    public boolean doLogin(String username, boolean p, String password, boolean demo, ServerRequest serverRequest, RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoType, MobileTool.ListProvider loginData) {
        return getClientHandler().doLogin(username, p, password, demo, serverRequest, ssoType, loginData);
    }

    /**
     * Instance lookups pass true for forApiClient. The static createConnectionParams passes
     * false.
     */
    @Override
    public ConnectionParams getConnection() {
        return createConnectionParamsFor(getConnectionType(), true);
    }

    @Override
    public ConnectionParams createConnection(ConnectionType serversType) {
        return createConnectionParamsFor(serversType, true);
    }

    /**
     * forApiClient false; buildConnectionParams and connectionParams use this form.
     */
    public static ConnectionParams createConnectionParams(ConnectionType serversType) {
        return createConnectionParamsFor(serversType, false);
    }

    @Override
    public String getUserName() {
        // A username is returned only when isOtherSession holds for the current session; otherwise
        // the result is null, which isUserAllowed treats as no current user.
        final UserSession sameDaySession = getTokenManager();
        final String savedSessionName;
        if (isOtherSession(sameDaySession)) {
            savedSessionName = sameDaySession.getUser().getUserName();
        } else {
            savedSessionName = null;
        }
        return savedSessionName;
    }

    public void restartConnection() {
        // Clears only the pending-login mark set by redirectToHost; no disconnect or connect
        // happens here.
        clearPendingLogin();
    }

    @Override
    public boolean isPrimarySession() {
        return isPrimarySession(getTokenManager());
    }

    public final void stopMonitoring() {
        if (isBusy()) {
            clientHandler.getDataHub().getStreams().pauseAll();
        }
    }

    @Override
    public void showAuthProgress(String source, String phase, long minDuration) {
        getClientHandler().showAuthProgress(source, phase, minDuration);
    }

    public boolean hasLoginData() {
        return getTokenManager() != null;
    }

    public ConnectionStatusHandler getConnectionListener() {
        return connectionListener;
    }

    @Override
    public boolean isLoginAllowed() {
        // Requires a primary session or isBusy, and in either case the subscription manager's
        // permission.
        return (isPrimarySession() || isBusy()) && getControl().getSubscriptionManager().isLoginAllowed();
    }

    /**
     * The session has no user of its own (the secondary, EMPTY-credentials session): there is no saved page of a user
     * to restore, so the start goes to the portfolio. The three session kinds pick the three starts of NavMenuBlankActivity.
     */
    public boolean shouldOpenPortfolio() {
        return isSecondarySession();
    }

    public boolean hasSavedOrLiveLogin() {
        final UserSession session = getTokenManager();
        return isOtherSession(session) || isPrimarySession(session);
    }

    @Override
    public void loginInternal(boolean isReconnect, boolean logoutFirst, DisconnectReason reason) {
        final AppWorkerThread appWorkerThread = AppWorkerThread.getInstance();
        if (logoutFirst) {
            appWorkerThread.execute(clearLoginRunnable);
        } else {
            appWorkerThread.execute(loginRwRunnable);
        }
        clientHandler.onStartupComplete(isReconnect, reason);
    }

    public long getLoginTime() {
        return loginStartTime;
    }

    /**
     * False when storage is absent, no credentials are saved, the read-only token storage is
     * missing or has no valid token, or its username differs from getUserName.
     */
    public boolean isSavedCredentialMatching() {
        final SharedPersistentStorage storage = SharedPersistentStorage.getInstance();
        final String currentUserName = getUserName();

        final TokenStorage versionInfo;
        if (storage != null) {
            versionInfo = storage.getReadOnlyTokenStorage();
        } else {
            versionInfo = null;
        }
        return storage != null && storage.hasSavedCredentials()
                && versionInfo != null && versionInfo.hasValidToken()
                && StringUtils.equals(currentUserName, versionInfo.getUserName());
    }

    /**
     * True if any one holds: saved credentials in storage, an impact build, or PIN login
     * available.
     */
    public boolean isAnySessionActive() {
        final SharedPersistentStorage storage = SharedPersistentStorage.getInstance();
        return (storage != null && storage.hasSavedCredentials())
                || AllowedFeatures.isImpactBuild()
                || AppConfig.INSTANCE.isPinLoginAvailable();
    }

    @Override
    public void onLoggedOut() {
        if (Logger2.isDebugEnabled()) {
            Logger2.debug("Client.onLoggedOut");
        }
        ConnectionController control = ConnectionController.getInstance();
        control.setRolloverProcessor(null);
        control.setSessionCallback(null);
        control.applyReadOnlyMode(true);
        SessionCleanup.clear();
        FeatureManager.INSTANCE.clearRegion();
    }

    @Override
    public void clearSession() {
        if (Logger2.isDebugEnabled()) {
            Logger2.debug("Client.onLoggedIn");
        }
        // A current session is required here; it is dereferenced without a check.
        UserSession currentSession = getTokenManager();
        currentSession.markConnected();
        ConnectionController.getInstance().setRolloverProcessor(statusListener);
        ContractRegistry.INSTANCE.clear();
        QuoteRegistry.INSTANCE.clear();
        CurrencyDataRegistry.INSTANCE.clear();
        ExchangeRegistry.INSTANCE.clear();
        PartitionCache.INSTANCE.removeExpired();
        clientHandler.onLoggedIn();
        clientHandler.onConnectionStatus(new ConnectionStatus(ConnectionStatus.CONNECTED, null));
        getSettings2().setLastLoginTime(System.currentTimeMillis());
        getSettings2().setAllowHotbackup(getControl().getSubscriptionManager().isHotbackupAllowed());
        // The server preference is written only the first time; an existing preference is kept.
        if (!getSettings2().hasServerPreference()) {
            getSettings2().setServerPreference(getControl().getSubscriptionManager().getServerPreference());
        }
        BaseConnectLogic.getInstance().onLogin();
        // Holds isBusy: REST links are requested when it or isPrimarySession holds, while SSO
        // links and the default CQE services are requested only when it holds.
        boolean primarySession = isBusy();
        if (primarySession || isPrimarySession()) {
            LinksUtils.requestRestApiLinks();
        }
        if (primarySession) {
            SsoLinksRequest.requestSsoLinks();
            final CqeManager cqeManager = CqeManager.getInstance();
            cqeManager.requestDefaultServices();
        }
        TwsApp.instance().setPendingIntent(null);

        // The base class's clearSession runs after all of the above and before the permission
        // check and the reloads.
        super.clearSession();

        PermissionInfoRequest.checkPermissionInfo();
        NotificationUtils.cancelPromotions();

        RecurringInvestmentManager.getInstance().reloadInvestments(getContext());
        FeatureManager.INSTANCE.loadRegion();
    }

    /**
     * Without a session nothing happens; otherwise the session is marked competing and
     * loginDefault starts a login that keeps tokens, and startLogin then skips the touch because
     * the session is competing.
     */
    public void acceptCompetition() {
        UserSession session = getTokenManager();
        if (session != null) {
            session.setCompete(true);
            loginDefault();
        }
    }

    @Override
    public boolean isDifferentFarm(String farm) {
        // False without a session; the farm argument must not be null because equals is called on
        // it.
        UserSession session = getTokenManager();
        return session != null && !farm.equals(session.getFarm());
    }

    /**
     * Builds new credentials from only the username and password, records a changed demo flag in
     * the settings, logs out (keeping data, no notify), sets the connection IDLE, clears tokens
     * and auth keys, then installs a session with the old connection type and farm.
     */
    public void reloginWithCredentials(UserCredentials credentials) {
        final ConnectionController control = getControl();
        boolean isOldDemo = credentials.isDemo();
        UserCredentials newCredentials = new UserCredentials(credentials.getUserName(), credentials.getPassword(), null, false);
        if (isOldDemo != newCredentials.isDemo()) {
            getSettings2().setLastLoginIsDemo(newCredentials.isDemo());
            Logger2.log("Client.reloginLive: force-switchto LIVE mode", true);
        }
        control.logoutAndDisconnect(new LogoutReason().setKeepData(true).setNotify(false));
        control.getConnectionValue().setState(Connection.State.IDLE);
        clearTokens(AuthState.NONE);
        AuthenticationHandler.resetAuthKeys();
        // A current session is required; its type and farm are copied without a null check.
        final UserSession session = getTokenManager();
        final UserSession newSession = new UserSession(newCredentials, false, session.getConnectionType(), false, false);
        newSession.setFarm(session.getFarm());
        setSession(newSession, false);
        // The connect runs later on the worker thread, after this method returns.
        AppWorkerThread.getInstance().execute(() -> reloadConnectionParams(control));
    }

    public final void reloadConnectionParams(ConnectionController control) {
        final ConnectionParams parameters = buildConnectionParams();
        Logger2.info("reloginLive ConnectionParams: " + parameters);
        control.connect(parameters);
    }

    /**
     * The farm comes from the current connection's parameters (forApiClient true). Nothing
     * happens without a session.
     */
    public final void resetFarmName(UserSession session) {
        if (session != null) {
            final ConnectionParams connectionParams = getConnection();
            String farmName = connectionParams.getFarmName();
            // Logs the old and new farm before the session's farm is replaced.
            Logger2.log("Farm name reset from " + session.getFarm() + " to " + farmName, true);
            session.setFarm(farmName);
        }
    }

    @Override
    public boolean isConnectedSession() {
        UserSession sameDaySession = getTokenManager();
        return sameDaySession != null && sameDaySession.isConnected();
    }

    @Override
    public boolean isSecondarySession() {
        return isSecondarySession(getTokenManager());
    }

    @Override
    public boolean isBusy() {
        return isOtherSession(getTokenManager());
    }

    @Override
    public Context getContext() {
        return TwsApp.instance().getApplicationContext();
    }

    @Override
    public boolean isSessionCredentialsValid() {
        UserSession sameDaySession = getTokenManager();
        // Needs a session whose getUser() is non-null; a missing session gives false.
        return sameDaySession != null && sameDaySession.getUser().isValid();
    }

    /**
     * Allow to switch user to READ WRITE mode.
     */
    @Override
    public void switchToReadWrite(UserCredentials userCredentials) {
        // Logs an error and returns unless a session exists and the controller is connected.
        // Otherwise the new session is DEFAULT type, keeps the old timestamp, connected and
        // simulated flags, is installed with notification, and startLogin(true) drops the auth
        // keys before logging in.
        UserSession session = getTokenManager();
        if (session == null || !getControl().isConnected()) {
            Logger2.error("Unable to switch to RW!");
            return;
        }
        session = new UserSession(userCredentials, session.getTimestamp(), false, ConnectionType.DEFAULT, session.isConnected(), session.isSimulated());
        setSession(session, true);
        startLogin(true);
    }

    public void showLoginInfo() {
        ConnectionController connect = BaseClient.getControl();
        // Example: primary "p", fallback "f", alt "a" gives "p@f / a"; an alt equal to the
        // fallback gives "p@f"; an empty fallback gives "p / a".
        StringBuilder farm = new StringBuilder();
        String primary = connect.getPrimaryServer();
        farm.append(primary);
        String ffarm = connect.getFallbackServer();
        if (StringUtils.isNotEmpty(ffarm)) {
            farm.append("@");
            farm.append(ffarm);
        }
        String atwsLink = connect.getAltServer();
        if (StringUtils.isNotEmpty(atwsLink) && !StringUtils.equals(atwsLink, ffarm)) {
            farm.append(" / ").append(atwsLink);
        }
        AppConfig.INSTANCE.setFarmInfo(farm.toString());
        // The username is set to the primary server name, not to a user's name.
        setUsername(primary);
        AppConfig.INSTANCE.setSecondaryServer(connect.getSecondaryServer());
    }

    /** The id of the session's default account (the one the backend marks, else the first); null without accounts. */
    public String defaultAccountId() {
        account.Account account = getControl().getAllocationDataHolder().getDefaultAccount();
        return account == null ? null : account.getAccountId();
    }

    /** The server that took the login, as the login result gives it (the login info shows it first). */
    public void setServerInfo(String serverAddress) {
        getControl().setServerAddress(serverAddress);
    }

    /** The white label's logo, loaded once per logo address (ConnectionController.isWhiteLabelLogoCached). */
    public android.graphics.Bitmap whiteLabelLogo;

    public void setWhiteLabelLogo(android.graphics.Bitmap logo) {
        whiteLabelLogo = logo;
        // The controller's cached flag follows whether a logo is set: null clears it.
        getControl().setWhiteLabelLogoCached(logo != null);
    }

    public void setUpgradeUrl(String url) {
        redirectUrl = url;
    }

    public void startUpgrade() {
        // Without a handler this does nothing at all; without redirectUrl it only logs an error.
        if (getClientHandler() != null) {
            if (redirectUrl != null) {
                getClientHandler().connectToUrl(redirectUrl);
            } else {
                Logger2.error("Can't start upgrade, since URL is undefined.");
            }
        }
    }

    @Override
    public boolean canRelogin() {
        return isBusy() && getControl().getSubscriptionManager().isReloginAllowed();
    }

    @Override
    public void loginDefault() {
        // Never flushes tokens; switchToReadWrite is the path that calls startLogin(true).
        startLogin(false);
    }

    @Override
    public void logConnectionState() {
        // Appends the parameters and session when present; the base connect logic logs its own
        // state either way, and nothing is logged here when both are absent.
        final ConnectionParams connectionParams = getConnection();
        StringBuilder result = new StringBuilder(100);
        if (connectionParams != null) {
            result.append("Connected to: ").append(connectionParams).append(";\r\n");
        }
        final UserSession loginData = getTokenManager();
        if (loginData != null) {
            result.append("Logged to: ").append(loginData).append(";\r\n");
        }
        BaseConnectLogic.getInstance().logState();
        if (result.length() != 0) {
            Logger2.log(result.toString(), true);
        }
    }

    @Override
    public void disconnectAndReset() {
        // Acts only with a session: the redirect host is cleared and the connection state reset
        // before the parameters are built, then the pending login is cleared and the connect is
        // made.
        if (getTokenManager() != null) {
            BaseClient.getPersistentSettings().setRedirectHost(this, null);
            BaseClient.getConnectState().reset();

            final ConnectionParams parameters = buildConnectionParams();
            setUsername(parameters.getFarmName());
            clearPendingLogin();
            clientHandler.showLoginProgressDefault(isSecondarySession(), isPendingLogin());
            getControl().connect(parameters);
        }
    }

    @Override
    public void redirect(String url) {
        HostPort splitDnsName = null;
        try {
            splitDnsName = BaseConnectLogic.parseHostPort(url);
        } catch (Throwable t) {
            // an unparsable address is handled below
        }
        if (splitDnsName != null) {
            redirectToHost(url);
        } else {
            disconnectAndReset();
            Logger2.error(String.format("Client.redirect failed->invalid \"host:port\" format \"%s\"", url));
        }
    }

    /**
     * Reconnect to the specified host.
     */
    public final void redirectToHost(final String host) {
        // Marks the login pending, stores the redirect host, logs out with the redirect flag (no
        // data kept, no notify, no reset) and sets the connection IDLE; the reconnect itself waits
        // for the SSL check below.
        Logger2.log("Client.redirect to " + host, true);
        LoginTelemetryManager.getInstance().reportRedirect();

        setPendingLogin();
        BaseClient.getPersistentSettings().setRedirectHost(this, host);
        getControl().logoutAndDisconnect(new LogoutReason().setKeepData(false).setNotify(false).setReset(false).setRedirect(true));
        getControl().getConnectionValue().setState(Connection.State.IDLE);
        clientHandler.showLoginProgressDefault(isSecondarySession(), isPendingLogin());

        // Reconnect only once.
        final Runnable continueRedirect = new Runnable() {
            // Makes the callback run once: a second call only logs an error and returns.
            public boolean called = false;

            @Override
            public void run() {
                if (called) {
                    Logger2.error("continueRedirect callback was already called - skipping");
                    return;
                }
                called = true;

                Logger2.debug("continueRedirect after ssl check");

                ConnectionController netConnect = ConnectionController.getInstance();
                boolean sslCheckDisabled = AppConfig.INSTANCE.isSslCheckDisabled(host);
                netConnect.setAppInBackground(sslCheckDisabled);

                // The host is set on the connection manager before the parameters are built, so
                // the new parameters see it.
                getConnectionManager().setHost(host);

                final ConnectionParams parameters = getConnectionParams(ConnectionClient.this);
                Logger2.info("redirect ConnectionParams: " + parameters);
                setUsername(parameters.getFarmName());
                getMainController().connect(parameters);
            }
        };

        Logger2.info("Checking conman ssl on " + host + " before continue redirect login.");
        // The connect happens only inside continueRedirect, so it depends on the check invoking
        // its callback.
        MiscUrlsChecker.checkConmanSslForHost(host, true, continueRedirect);
    }

    /** The session's connection is up. */
    public boolean isActive() {
        return isConnectedSession();
    }

    public List<String> getHaltedList() {
        return haltedMessages;
    }

    @Override
    public void onFarmReset() {
        resetFarmName(getTokenManager());
    }

    public static ConnectionController getActiveController() {
        return BaseClient.getControl();
    }

    public static ConnectionController getMainController() {
        return BaseClient.getControl();
    }

    /**
     * The farm comes from the persistent settings and the type is mapped with
     * ConnectionType.toServerType; forApiClient is passed on unchanged.
     */
    public static ConnectionParams createConnectionParamsFor(final ConnectionType serversType, boolean forApiClient) {
        String farm = BaseClient.getPersistentSettings().getFarm();
        return BaseClient.getConnectState().createParams(ConnectionType.toServerType(serversType), farm, forApiClient);
    }

    public static ConnectionManager getConnectionManager() {
        return BaseClient.getConnectState();
    }

    public static ConnectionController getController() {
        return BaseClient.getControl();
    }

    /**
     * Static forwarders to instance members; LoginRunnable and ConnectRunnable reach the client
     * through them.
     */
    public static void applyLogin(ConnectionClient client, UserSession session, boolean notify) {
        client.setSession(session, notify);
    }

    public static List<String> getHaltedMessages(ConnectionClient client) {
        return client.haltedMessages;
    }

    public static long getLoginStartTime(ConnectionClient client) {
        return client.loginStartTime;
    }

    public static LoginSubscription getClientHandler(ConnectionClient client) {
        return client.clientHandler;
    }

    public static void stopStreamingFor(ConnectionClient client) {
        client.stopStreaming();
    }

    public static void continueLoginFor(ConnectionClient client, UserSession session, UserCredentials credentials, ConnectionType connectionType, boolean disableRedirect) {
        client.continueLogin(session, credentials, connectionType, disableRedirect);
    }

    public static ConnectionParams getConnectionParams(ConnectionClient client) {
        return client.buildConnectionParams();
    }

    /**
     * Same test as in startLogin: a seamless user disables the redirect.
     */
    public static boolean isRedirectDisabled(ConnectionClient client) {
        return client.hasSeamlessUser();
    }

    @Override
    public LoginSubscription getClientHandler() {
        return clientHandler;
    }

    /** The login screens' side of the client: the login subscription that runs the login. */
    public LoginSubscription loginManager() {
        return clientHandler;
    }

    /** The client as the login screens start a login with it. */
    public ConnectionClient loginController() {
        return this;
    }

    /** A fresh login with the credentials over the default connection. */
    public void login(UserCredentials credentials) {
        // Same as login(credentials, ConnectionType.DEFAULT), so it also runs on the worker
        // thread.
        login(credentials, ConnectionType.DEFAULT);
    }

    /** A new login (STANDARD) goes over the default connection; an ALTERNATE one (a reconnect) over the current session's. */
    public void connect(UserCredentials credentials, com.connection.connect.ConnectionMode mode) {
        login(credentials, mode == com.connection.connect.ConnectionMode.ALTERNATE ? getConnectionType() : ConnectionType.DEFAULT);
    }

    /** The parameters of the connection that connect(credentials, mode) goes over. */
    public ConnectionParams connectionParams(com.connection.connect.ConnectionMode mode) {
        return createConnectionParams(mode == com.connection.connect.ConnectionMode.ALTERNATE ? getConnectionType() : ConnectionType.DEFAULT);
    }

    /** The nav menu has a screen to open after the login (NavMenuBlankActivity.openDestinationActivity): the portfolio or the last one. */
    public boolean hasDestination() {
        return shouldOpenPortfolio() || hasSavedOrLiveLogin();
    }

    /** The session may go on read-only (isReadOnlyAccessible: no demo, SHA-1 read-only allowed, a client id). */
    public boolean isReadOnlyAllowed() {
        return isReadOnlyAccessible();
    }

    /** The read-only (PST) token's accessor, which the "continue read-only" choice of the second factor goes to. */
    public atws.shared.app.ReadOnlyAccessController authManager() {
        return getAppPlatform();
    }

    /** The user unlocks the stored TST token (biometrics or the device's lock); the handler gets the tokens. */
    public void requestTokenAccess(app.auth.token.AccessResultHandler handler) {
        getSettings().initBiometricAuth(handler);
    }

    /** The stored TST token (the one the user unlocks with biometrics or the device's lock). */
    public app.auth.token.TstAccessController tokens() {
        return getSettings();
    }

    /** The stored login token (ST) that a reconnect of the session uses. */
    public StoredTokenAccessor ccpTokens() {
        return getLoginSteps();
    }

    /**
     * One cache per client object, created with it.
     */
    private final WebAppCache m_webAppCache = new WebAppCache();

    /** What the web apps keep on the device; a logout clears it. */
    public WebAppCache webAppCache() {
        return m_webAppCache;
    }

    /** The session's user is a real (not demo) user of the impact app, whose user information the backend keeps. */
    public boolean isImpactUser() {
        // No login processor or no credentials gives false, as do demo credentials.
        session.LoginSession login = loginSession();
        UserCredentials credentials = login != null ? login.credentials() : null;
        return credentials != null && !credentials.isDemo();
    }

    /** The app was opened by a link (AppStartupParamsMgr keeps its data) and this is the login it led to (not yet handled). */
    public boolean isDeepLinkLogin() {
        return atws.shared.app.AppStartupParamsMgr.getInstance().data() != null && !atws.shared.app.AppStartupParamsMgr.isHandled();
    }

    /** The client id the login reply gave the session, as text; null without one. */
    public String clientId() {
        Integer id = getControl().getClientId();
        // A null id gives null rather than the text "null".
        return id != null ? id.toString() : null;
    }

    /** The login of the session (its processor); null before the first login. */
    public session.LoginSession loginSession() {
        return getControl().getLoginProcessor();
    }

    /** The session's login is to the paper trading account. */
    public boolean isPaperLogin() {
        session.LoginSession login = loginSession();
        UserCredentials credentials = login != null ? login.credentials() : null;
        return credentials != null && credentials.isPaperTrading();
    }

    private final NewFeatureTracker m_newFeatureTracker = new NewFeatureTracker();

    public NewFeatureTracker getNewFeatureTracker() {
        return m_newFeatureTracker;
    }

    /** The one client (the same object as getInstance2()). */
    public static ConnectionClient instance() {
        return instance2;
    }

    public LoginSubscription getLoginSubscription() {
        return clientHandler;
    }

    public LoginSubscription loginSubscription() {
        return clientHandler;
    }

    public String userName() {
        return getUserName();
    }

    public boolean isConnected() {
        return isConnectedSession();
    }

    public boolean isOnline() {
        return isConnectedSession();
    }

    /** Opens the link through the user's session (signed in on the page), or else in the browser. */
    public boolean openUrl(String url, boolean withSession) {
        // With a session the link goes to LinksUtils.openUrl and true is returned without checking
        // its result; otherwise the one-argument openUrl decides.
        if (withSession) {
            LinksUtils.openUrl(url, null);
            return true;
        }
        return openUrl(url);
    }

    public boolean openLink(String url, boolean withSession) {
        return openUrl(url, withSession);
    }

    // ---------------------------------------------------------------- SessionAccess: what the
    // session offers under other names

    /**
     * The connection status handler's step once the connection (or its secure layer) is up: the session's login
     * starts on it (loginDefault). The user's logout goes through the session context (SessionContext.logout).
     */
    @Override
    public void logout() {
        loginDefault();
    }

    /** Keeps the user's credentials as the session of the next login, signed at authDate. */
    @Override
    public void saveCredentials(String username, String password, long authDate) {
        // The new session uses the current connection type, is not connected, and is installed
        // without notification.
        setUsername(username);
        setSession(new UserSession(new UserCredentials(username, password), authDate, false, getConnectionType(), false, false), false);
    }

    @Override
    public boolean isAuthenticated() {
        return isLoggedIn();
    }

    /** Another user may log in only where no session of another user is kept. */
    @Override
    public boolean isUserAllowed(String username) {
        // Null current user allows anyone; otherwise the names must match ignoring case, for
        // example "USER1" and "user1".
        String current = getUserName();
        return current == null || current.equalsIgnoreCase(username);
    }

    @Override
    public boolean isRunning() {
        return TwsPlatformImpl.isInitialized();
    }

    @Override
    public boolean isStarted() {
        // Both this and isInitialized return the static flag that the first continueLogin with a
        // LogManager sets; it never goes back to false.
        return initialized;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public AppHost getAppState() {
        return clientHandler;
    }

    @Override
    public void reset() {
        disconnectAndReset();
    }

    @Override
    public void setServerUrl(String providedServerUrl) {
        // An address that cannot be parsed as host:port ends in disconnectAndReset instead of a
        // redirect.
        redirect(providedServerUrl);
    }

    @Override
    public void disconnect() {
        // Keeps data, like clearLoginRunnable, but does not stop streams first.
        logoutAndDisconnect(new LogoutReason().setKeepData(true));
    }

    @Override
    public void clearState() {
        // Runs the whole logged-in sequence of clearSession, so a current session must exist.
        clearSession();
    }

    @Override
    public void restart() {
        restartConnection();
    }

    /** The session is locked while a login or logout is under way. */
    @Override
    public boolean isLocked() {
        // Returns isBusy, the same test that gates streaming, ordering and relogin.
        return isBusy();
    }

    @Override
    public void authenticate(UserCredentials userCredentials) {
        reloginWithCredentials(userCredentials);
    }

    @Override
    public void resumeSession() {
        reconnectSilently();
    }

    @Override
    public AppHost getCurrentHost() {
        return clientHandler;
    }

    /**
     * Volatile so a replacement is seen on every thread; each context gets terminateSession as its
     * end callback.
     */
    private volatile SessionContext m_sessionContext = new SessionContext(this::terminateSession);

    /** Ends the session: the client logs out and the next session gets a new context. */
    private void terminateSession() {
        // The context is replaced before logout runs, so context() after this returns the new one.
        m_sessionContext = new SessionContext(this::terminateSession);
        logout();
    }

    @Override
    public SessionContext context() {
        return m_sessionContext;
    }

    @Override
    public SessionContext getSession() {
        return m_sessionContext;
    }

    /** The home page can be shown: its web app is offered (hasHomepageWebApp). */
    public boolean isHomePageAllowed() {
        return hasHomepageWebApp();
    }

    /** A login stands behind the screens: a saved or live session the client can log in with. */
    @Override
    public boolean isBackgroundLogin() {
        return hasSavedOrLiveLogin();
    }

    /** The backend gave this login read-only access (no trading). */
    public boolean isReadOnly() {
        return ConnectionController.getInstance().getSubscriptionManager().isReadOnly();
    }

    /** The subscription carries the P&L feature. */
    public boolean isPnlEnabled() {
        return ConnectionController.getInstance().getSubscriptionManager().isPnlEnabled();
    }

    /** Positions show their values, the market value among them (SHOW_POSITION_VALUES). */
    public boolean showMarketValue() {
        return ConnectionController.getInstance().getSubscriptionManager().isShowPositionValuesEnabled();
    }

    /** Positions go without their data when the session sends no position values (showMarketValue). */
    public boolean isPositionDataHidden() {
        // The exact negation of showMarketValue.
        return !showMarketValue();
    }

    /** The session sends the daily P&L (the P&L feature); without it the unrealized P&L stands in. */
    public boolean showsDailyPnl() {
        return isPnlEnabled();
    }

    @Override
    public boolean isPnlAllowed() {
        return isPnlEnabled();
    }

    @Override
    public boolean shouldShowDataAvailabilityDialog() {
        // Read from the subscription manager's market data feature on each call.
        return ConnectionController.getInstance().getSubscriptionManager().isMarketDataFeatureEnabled();
    }

    /** The session serves the extended market data fields, the margin exchange fields among them. */
    public boolean supportsMarginExchange() {
        return ConnectionController.getInstance().getSubscriptionManager().isExtendedFieldsEnabled();
    }
}
