package control;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import account.Account;
import account.AccountListener;
import account.AccountSelectionListener;
import account.AllocationDataHolder;
import app.contracts.ConidExchange;
import app.links.LinkItem;
import app.tagging.FieldTags;
import com.connection.connect.BaseConnectLogic;
import com.connection.connect.ConnectionParams;
import com.connection.connect.Connection;
import com.connection.connect.DisconnectError;
import com.connection.connect.OutgoingMessage;
import dividends.ContractAdjustment;
import messages.BaseRequest;
import messages.FixMessage;
import messaging.HeartbeatCallback;
import privatelabel.PrivateLabelCallback;
import utils.Logger2;

/**
 * The app's link to its backend: one connection (see com.connection.connect.Connection for the
 * frames, messages.FixMessage for the messages), the replies routed to the callbacks of their
 * requests, the market data routed to the records, and the session's accounts and allowed
 * features.
 */
public class ConnectionController implements Connection.Listener {
    /** In banner mode the login sends device data in TOKEN_INFO (see login.LoginMessage). */
    public static boolean sShowBanner = false;
    /** Extended logging, switched on from the debug settings. */
    public static volatile boolean s_extLog = false;

    private static final ConnectionController s_instance = new ConnectionController();

    private final AllowedFeatures allowedFeatures = AllowedFeatures.instance();
    private final AllocationDataHolder allocationDataHolder = new AllocationDataHolder();
    private final TelemetryService telemetryService = new TelemetryService(this);
    private final Map callbacks = new ConcurrentHashMap();
    /** Named lists of codes and their names as the backend gave them (e.g. the exchanges of a BBO key), by key. */
    private final Map<String, Map<String, String>> cachedLinks = new ConcurrentHashMap<String, Map<String, String>>();
    private final Map recordsByServerId = new ConcurrentHashMap();
    private final List accountListeners = new CopyOnWriteArrayList();
    private final List selectionListeners = new CopyOnWriteArrayList();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ConnectionController-timer");
        t.setDaemon(true);
        return t;
    });
    private final storage.BookTraderStorage cacheStore = new storage.BookTraderStorage("booktrader");
    private final List alertListeners = new CopyOnWriteArrayList();
    private final List commands = new CopyOnWriteArrayList();
    private volatile Account previousAccount;
    private static volatile String mobileBrand;
    private volatile String mobileServer;
    private volatile boolean masterLogin = true;
    private volatile String username;
    private volatile boolean readOnlyMode;
    private volatile String lastRouteInfo;
    private volatile boolean secureSession;
    private volatile int maxSubscriptions;
    private volatile Connection connection;
    private volatile Account currentAccount;
    private volatile boolean authorized;
    private volatile boolean switchingAccount;
    private volatile boolean roSwitchPending;

    public static ConnectionController getInstance() {
        return s_instance;
    }

    public static ConnectionController instance() {
        return s_instance;
    }

    /** The timings of the logins: how long the authentication step took. */
    public static class LoginStats {
        private final com.connection.connect.Connection.LoginTimer authTimer = new com.connection.connect.Connection.LoginTimer();

        public com.connection.connect.Connection.LoginTimer authTimer() {
            return authTimer;
        }
    }

    private final LoginStats loginStats = new LoginStats();

    public LoginStats loginStats() {
        return loginStats;
    }

    public static ConnectionController controller() {
        return s_instance;
    }

    public static ConnectionController getController() {
        return s_instance;
    }

    private utils.LogWorker postLoginTask;

    /** The worker for work after login and for table sorts off the UI thread; started on first use. */
    public synchronized utils.LogWorker getPostLoginTaskInstance() {
        if (postLoginTask == null) {
            postLoginTask = new utils.LogWorker("PostLoginTask") { };
            postLoginTask.startWorker();
        }
        return postLoginTask;
    }

    public static utils.LogWorker getPostLoginTask(ConnectionController controller) {
        return controller == null ? null : controller.getPostLoginTaskInstance();
    }

    public static boolean isSecureReconnect() {
        return s_extLog;
    }

    /**
     * A developer build, chosen with the system property "debugBuild".
     */
    public static boolean isDebugBuild() {
        return Boolean.getBoolean("debugBuild");
    }

    private static final String KEY_CONSTANT = newKey();
    private final byte[] encryptionKey = new java.security.SecureRandom().generateSeed(32);

    private static String newKey() {
        byte[] b = new byte[16];
        new java.security.SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    /** The key of this run that session data is encrypted with in memory; it never leaves the process. */
    public static String getKeyConstant() {
        return KEY_CONSTANT;
    }

    public byte[] getEncryptionKey() {
        return encryptionKey;
    }

    /** The key that the logins of this run are kept encrypted with. */
    public byte[] getLoginKey() {
        return encryptionKey;
    }

    public static text.Logger getLogger(ConnectionController c) {
        return text.Log2.getLogger();
    }

    public TelemetryService telemetryService() {
        return telemetryService;
    }

    public TelemetryService getOrderCache() {
        return telemetryService;
    }

    // ---------- session

    /** The book trader rows of the source the screen sets. */
    public storage.BookTraderStorage getCacheStore() {
        return cacheStore;
    }

    /** The brand the backend gave this app at login ("" for the broker's own), null before. */
    public static String getMobileBrand() {
        return mobileBrand;
    }

    public static void setMobileBrand(String brand) {
        mobileBrand = brand;
    }

    /** The server the session runs on, as the login reply names it. */
    public String getMobileServer() {
        return mobileServer;
    }

    public static void setMobileServer(ConnectionController c, String server) {
        c.mobileServer = server;
    }

    /** The user name of the session's login, null before a login. */
    public String getUsername() {
        return username;
    }

    public static void setUsername(ConnectionController c, String name) {
        c.username = name;
    }

    /** The id of the backend session the notifications came through (sent back as its session id). */
    public String getLastRouteInfo() {
        return lastRouteInfo;
    }

    public void setRouteId(String routeId) {
        lastRouteInfo = routeId;
    }

    /** The app runs in its simplified mode (the impact build's). */
    public static boolean isSimplifiedMode() {
        return AllowedFeatures.isImpactBuild();
    }

    /**
     * A service's (farm's) auth bytes, as a login message ("A") of the service: SEQ_NUM, SERVICE,
     * SERVICE_SEQ_ID = the kind ("c" = challenge login, "xyz" = the XYZ exchange), AUTH_DATA
     * (Base64), FARM_ID.
     */
    public void sendServiceAuthMessage(String service, byte[] bytes, String kind, Integer farmId) {
        BaseRequest m = new BaseRequest("A");
        m.add(FieldTags.SEQ_NUM.create(nextServiceSeqNum()));
        m.add(FieldTags.SERVICE.create(service));
        m.add(FieldTags.SERVICE_SEQ_ID.create(kind));
        m.add(FieldTags.AUTH_DATA.create(text.ByteEncoder.encode(bytes)));
        if (farmId != null) {
            m.add(FieldTags.FARM_ID.createOptional(farmId));
        }
        sendMessage(m);
    }

    private final java.util.concurrent.atomic.AtomicLong serviceSeqNum = new java.util.concurrent.atomic.AtomicLong();

    private long nextServiceSeqNum() {
        return serviceSeqNum.incrementAndGet();
    }

    public void onServiceAuthStarted(String service, int running) {
        Logger2.log("service login started: " + service + ", running " + running, true);
    }

    public void onServiceAuthCompleted(String service, int running) {
        Logger2.log("service login completed: " + service + ", running " + running, true);
    }

    /** Closes the connection for the reason; notify: the reason is logged as an error. */
    public void dropConnection(String reason, boolean notify) {
        if (notify) {
            Logger2.err("dropping connection: " + reason);
        }
        dropConnection();
    }

    /** The login completed and the session is ready for the app's requests. */
    private volatile boolean ready;
    /** The session's name (the login reply's; the watchlists are kept under it). */
    private volatile String sessionName;

    public boolean isReady() {
        return ready;
    }

    public static boolean isReadyOf(ConnectionController c) {
        return c.ready;
    }

    /** Before a session connects: it is not ready until its login completes. */
    public void clearReady() {
        ready = false;
    }

    public void onLoginCompleted() {
        ready = true;
    }

    public String getSessionName() {
        return sessionName;
    }

    public static void setSessionName(ConnectionController c, String name) {
        c.sessionName = name;
    }

    /** The records of the session's contracts, by contract (the main market data registry). */
    public MarketDataRegistry getOrCreateOrdersManager() {
        return Application2.instance().marketDataRegistry();
    }

    /** Hears the texts of halted contracts (one per halt that an orders update reports). */
    private volatile app.contracts.ResultListener dataListener;

    public void setDataListener(app.contracts.ResultListener listener) {
        dataListener = listener;
    }

    /** Trading in the contract is halted: the data listener hears the reason. */
    public void haltContract(int conid, String reason) {
        app.contracts.ResultListener listener = dataListener;
        if (listener != null && reason != null) {
            listener.onMessage(reason);
        }
    }


    /** Trading in the contract is halted; the text is its symbol. */
    public void haltContract(int conid, app.contracts.ContractDetails details) {
        haltContract(conid, details != null ? details.getSymbol() : null);
    }

    /** Asks the backend to clarify a symbol ("cc"); the result or the failure goes to the handler. */
    public void requestContract(String symbol, crypto.ContractClarificationOrigin origin, long timestamp, Side side,
            orders.OrderRule orderRule, ConidExchange routeTo, orders.TimeInForce timeInForce,
            app.clarification.ClarificationHandler handler) {
        sendMessage(app.clarification.ClarificationRequest.create(symbol, origin, timestamp, side, orderRule, routeTo, timeInForce),
                new app.clarification.ClarificationCallbackAdapter(handler));
    }

    /**
     * Sends an order cancel (the message names the order); the reply reaches the listener as an
     * order update, a failure as the rejection of that order.
     */
    public void sendOrderCancel(final orders.OrderSubscriptionMessage message, final orders.OrderListener listener) {
        sendMessage(message, new HeartbeatCallback() {
            @Override
            public void onMessage(FixMessage reply) {
                orders.OrderSubscriptionMessage answer = new orders.OrderSubscriptionMessage(reply);
                ui.dialog.OrderCancelResult.onAnswer(answer);
                listener.onOrderUpdate(answer);
            }

            @Override
            public void onFail(String reason) {
                listener.onRejected(app.tagging.FieldTags.CONID.readFrom(message));
            }
        });
    }

    /** The session's account is a live one: neither a demo nor a paper account. */
    public boolean hasLiveAccount() {
        return !userAccountType.isDemo() && !userAccountType.isProdLikePaper();
    }

    private app.alerts.AlertsSubscription alertsSubscription;

    /** The alerts of the session (kept by their ids; subscribe it for an account); made on first use. */
    public synchronized app.alerts.AlertsSubscription alertsSubscription() {
        if (alertsSubscription == null) {
            alertsSubscription = new app.alerts.AlertsSubscription();
        }
        return alertsSubscription;
    }

    /** A paid user: the account traits of the login are not a demo's. */
    public boolean isPaidUser() {
        return !userAccountType.isDemo();
    }

    /**
     * Asks for the algos of a contract: "AC" with CONIDEX and JSON_PAYLOAD {"ids": the algo ids
     * (none: all of the contract), "refresh": the backend's cached answer is not enough,
     * "params": the algos come with their parameters}. The reply's ALGO_CONFIG_JSON reaches the
     * handler parsed; ERROR_TEXT or a failure its onError.
     */
    public String sendOrderRequestE(app.contracts.ConidExchange conid, java.util.List<String> algoIds, boolean refresh, boolean withParams,
                                    final orders.ResultHandler handler) {
        BaseRequest request = new BaseRequest("AC");
        request.add(FieldTags.CONIDEX.create(conid.getConidEx()));
        JSONObject payload = new JSONObject();
        try {
            payload.put("ids", new org.json.JSONArray(algoIds != null ? algoIds : new java.util.ArrayList<String>()));
            payload.put("refresh", refresh);
            payload.put("params", withParams);
        } catch (org.json.JSONException e) {
            handler.onError(String.valueOf(e.getMessage()));
            return null;
        }
        request.add(FieldTags.JSON_PAYLOAD.create(payload.toString()));
        return sendMessage(request, replyOrError(message -> handler.onResult(orders.AlgoConfigResponse.fromResponse(message)), handler::onError));
    }


    private volatile String positionInfoRequestId;

    /**
     * The position (or cash) and order commission texts of the contract in the account ('PI'; reply POSITION_TEXT,
     * ORDER_COMMISSIONS, ACCOUNT_CODE). Each call ends the last one's replies; a null listener only ends them.
     */
    public void requestPositionInfo(String conidEx, account.Account account, final orders.PositionInfoListener listener) {
        sendFyi(positionInfoRequestId);
        positionInfoRequestId = null;
        if (listener == null) {
            return;
        }
        BaseRequest request = new BaseRequest("PI");
        request.add(app.tagging.FieldTags.CONIDEX.create(conidEx));
        if (account != null) {
            request.add(app.tagging.FieldTags.ACCOUNT_CODE.create(account.accountCode()));
        }
        positionInfoRequestId = sendMessage(request, replyOrError(message -> listener.onData(app.tagging.FieldTags.POSITION_TEXT.getString(message.getFields()),
                app.tagging.FieldTags.ORDER_COMMISSIONS.getString(message.getFields()), app.tagging.FieldTags.ACCOUNT_CODE.getString(message.getFields())), listener::onFail));
    }

    /** What the login reply names: the server, its label and the last error text it gave. */
    private volatile String serverName;
    private volatile String serverLabel;
    private volatile String lastErrorText;
    /** The MTA range the login reply gives, or null. */
    private volatile mta.MtaSettings mtaSettings;

    public mta.MtaSettings getMtaSettings() {
        return mtaSettings;
    }

    public static void setMtaSettings(ConnectionController c, mta.MtaSettings settings) {
        c.mtaSettings = settings;
    }

    /** Keeps the alert as the user's MTA alert template (the session's MTA alert that the MTA screen loads). */
    public void applyConfig(app.alerts.Alert alert) {
        alerts.AlertsCache.instance().setMtaAlert(alert);
    }

    /** The time zone ids the user may choose, as the login reply gave them (ALLOWED_TIME_ZONES); null before. */
    private volatile utils.StringList logBuffer;

    public utils.StringList getLogBuffer() {
        return logBuffer;
    }

    /** Keeps the ';'-separated time zone ids of the login reply; none (null or empty) clears them. */
    public static void setLogBuffer(ConnectionController c, String timeZones) {
        utils.StringList list = null;
        if (timeZones != null && !timeZones.isEmpty()) {
            list = new utils.StringList();
            for (String zone : timeZones.split(";")) {
                if (!zone.trim().isEmpty()) {
                    list.add(zone.trim());
                }
            }
        }
        c.logBuffer = list;
    }

    public String getServerName() {
        return serverName;
    }

    public static void setServerName(ConnectionController c, String name) {
        c.serverName = name;
    }

    public String getServerLabel() {
        return serverLabel;
    }

    public static void setServerLabel(ConnectionController c, String label) {
        c.serverLabel = label;
    }

    public String getLastErrorText() {
        return lastErrorText;
    }

    public static void setLastErrorText(ConnectionController c, String text) {
        c.lastErrorText = text;
    }

    /** The client announces its optional features at login (CLIENT_FEATURE). */
    private volatile boolean clientFeatureEnabled;

    public boolean isClientFeatureEnabled() {
        return clientFeatureEnabled;
    }

    /** The traits of the user's account (flags of the login reply). */
    private final UserAccountType userAccountType = new UserAccountType();

    public UserAccountType getServerEventsInstance() {
        return userAccountType;
    }

    /** A switch between read-only and read-write access waits to be done. */
    public boolean isRoSwitchPending() {
        return roSwitchPending;
    }

    public void setRoSwitchPending(boolean pending) {
        roSwitchPending = pending;
    }

    /** The session was opened over the secure (SSL) connection. */
    public boolean isSecureSession() {
        return secureSession;
    }

    public static void setSecureSession(ConnectionController c, boolean secure) {
        c.secureSession = secure;
    }

    /** The most market data subscriptions the login allows (0: no limit given). */
    public int getMaxSubscriptions() {
        return maxSubscriptions;
    }

    public static void setMaxSubscriptions(ConnectionController c, int max) {
        c.maxSubscriptions = max;
    }

    public AllowedFeatures featureFlags() {
        return allowedFeatures;
    }

    /** The login state of the session (isLoggedIn). */
    public ConnectionController getLoginSettings() {
        return this;
    }

    /** The user logged in as the master user of the accounts, not as a sub-user. */
    public boolean isMasterLogin() {
        return masterLogin;
    }

    public static void setMasterLogin(ConnectionController c, boolean master) {
        c.masterLogin = master;
    }

    /** The session runs with the legacy menu. */
    public static boolean isLegacyMode() {
        return AllowedFeatures.allowLegacyMenu();
    }

    /** The account chooser offers the allocations first. */
    public boolean isPrimaryChooserMode() {
        return allowedFeatures.isAllocationEnabled();
    }

    public AllowedFeatures getFeatures() {
        return allowedFeatures;
    }

    // ---------- features

    public AllowedFeatures getSubscriptionManager() {
        return allowedFeatures;
    }

    public AllowedFeatures getAllowedFeatures() {
        return allowedFeatures;
    }

    public AllowedFeatures allowedFeatures() {
        return allowedFeatures;
    }

    // ---------- the connection

    /**
     * Opens the connection to the backend the parameters name, dropping the one before. When the
     * backend can't be reached, that is reported as a disconnect.
     */
    public void connect(ConnectionParams params) {
        dropConnection();
        Connection c = new Connection(params, this);
        connection = c;
        try {
            c.open();
            Logger2.log("ConnectionController connected to " + params, true);
            notifyConnectionListeners();
            com.connection.connect.ConnectionCallback callback = connectionCallback;
            if (callback != null) {
                callback.onConnected(System.currentTimeMillis(), callback.isSecure());
            }
        } catch (IOException e) {
            onDisconnected(new DisconnectError("connect", params + ": " + e, true));
        }
    }

    /**
     * The user wants the second factor on another device: the login starts over on a new
     * connection with the same parameters, where the choice of device comes again.
     */
    public void changeDevice() {
        Connection c = connection;
        if (c != null) {
            connect(c.params);
        }
    }

    public boolean isConnected() {
        Connection c = connection;
        return c != null && c.isConnected();
    }

    public Connection getConnection() {
        return connection;
    }

    public Connection getConnectionValue() {
        return connection;
    }

    private volatile boolean whiteLabeled;
    private volatile String whiteLabelLogoUrl;
    private volatile boolean whiteLabelLogoCached;

    /** The login's white label (partner brand) and where its logo is; a new logo address is to be loaded again. */
    public void setWhiteLabel(boolean whiteLabeled, String logoUrl) {
        this.whiteLabeled = whiteLabeled;
        if (!java.util.Objects.equals(logoUrl, whiteLabelLogoUrl)) {
            whiteLabelLogoCached = false;
        }
        whiteLabelLogoUrl = logoUrl;
    }

    public static boolean isWhiteLabeled() {
        return instance().whiteLabeled;
    }

    public String whiteLabelLogoUrl() {
        return whiteLabelLogoUrl;
    }

    public static boolean isWhiteLabelLogoCached() {
        return instance().whiteLabelLogoCached;
    }

    public void setWhiteLabelLogoCached(boolean cached) {
        whiteLabelLogoCached = cached;
    }

    /** The option of the current connection's parameters (null without a connection). */
    public Object getConnectionOption() {
        Connection c = connection;
        return c == null ? null : c.params.option;
    }

    private volatile String serverAddress;
    private volatile String secondaryServer;

    /** The server the session runs on, as the login reply gives it (the login info shows it first). */
    public void setServerAddress(String address) {
        serverAddress = address;
    }

    public String getPrimaryServer() {
        return serverAddress;
    }

    /** The farm of the current connection (shown after the server); null without a connection. */
    public String getFallbackServer() {
        Connection c = connection;
        return c == null ? null : c.params.getFarmName();
    }

    /** The host that the current connection goes to; null without a connection. */
    public String getAltServer() {
        Connection c = connection;
        return c == null ? null : c.params.getHost();
    }

    /** The second server of the login reply (the settings keep it). */
    public void setSecondaryServer(String server) {
        secondaryServer = server;
    }

    public String getSecondaryServer() {
        return secondaryServer;
    }

    /**
     * Closes the connection; the waiting requests fail.
     */
    public void dropConnection() {
        Connection c = connection;
        connection = null;
        if (c != null) {
            c.close();
        }
        failAll("disconnected");
    }

    /**
     * Ends the session: a logout ("LO") goes out while connected, then the connection closes.
     * Unless the data is kept, the accounts, records and allowed features of the session are
     * dropped (and the account listeners told, when the reason notifies). Unless a redirect
     * follows, the connect state goes back to the configured address.
     */
    public void logoutAndDisconnect(LogoutReason reason) {
        if (isConnected()) {
            sendMessage(new BaseRequest("LO"));
        }
        dropConnection();
        authorized = false;
        if (!reason.isKeepData()) {
            currentAccount = null;
            allocationDataHolder.setAllocationData(new AllocationDataHolder());
            recordsByServerId.clear();
            allowedFeatures.reset();
            if (reason.isNotify()) {
                refreshListeners(this);
            }
        }
        if (reason.isReset() && !reason.isRedirect()) {
            BaseConnectLogic.connectState().reset();
        }
    }

    public boolean isAuthorizedFlag() {
        return authorized;
    }

    public boolean isLoggedIn() {
        return authorized && isConnected();
    }

    public static void setAuthorized(ConnectionController c, boolean authorized) {
        c.authorized = authorized;
    }

    public static boolean isAuthorizedOf(ConnectionController c) {
        return c.authorized;
    }

    /** A line for the backend's log of this client ("LM": MESSAGE, SEVERITY). */
    public void sendLog(String message, notify.LoggingMessage.Severity severity) {
        sendMessage(notify.LoggingMessage.create(message, null, null, severity));
    }

    /** The login's state: competing sessions allowed (keep-alive), ping interval, its callback, its pending SDSA challenge. */
    private volatile boolean keepAlive;
    private volatile int heartbeatInterval;
    private volatile HeartbeatCallback activeLoginCommand;
    private volatile long connectTime;
    private volatile String lastSdsaChallenge;
    private volatile long lastSdsaChallengeTime;

    /** The login lets another session compete with this one: a competing session's notice is only shown. */
    public static boolean isKeepAlive(ConnectionController c) {
        return c.keepAlive;
    }

    /** The interval (ms) of the session's heartbeat, as the login reply set it; 0 before a login. */
    public static int getPingInterval() {
        return getInstance().heartbeatInterval;
    }

    public static void setHeartbeatInterval(ConnectionController c, int millis) {
        c.heartbeatInterval = millis;
    }

    /** The callback that takes the replies of the running login (startLogin's); a reconnect's login message goes to it too. */
    public static HeartbeatCallback getActiveLoginCommand(ConnectionController c) {
        return c.activeLoginCommand;
    }

    /** When the connect of the login began (ms); 0 once the backend answered. */
    public static void setConnectTime(ConnectionController c, long time) {
        c.connectTime = time;
    }

    /** The SDSA challenge of the login that waits for its answer (null: none), and when it came. */
    public static void setLastStatus(ConnectionController c, String challenge) {
        c.lastSdsaChallenge = challenge;
    }

    public static void setLastDisconnect(ConnectionController c, long time) {
        c.lastSdsaChallengeTime = time;
    }


    /** What the login reply tells of the session (ControlLoginHandler.completeLogin). */
    private volatile long loginTimestamp;
    private volatile long lastHeartbeat;
    private volatile int idleTimeout;
    private volatile String deviceTag;
    private volatile String accountLabel;
    private volatile boolean forceReconnect;
    private volatile String clientToken;
    private volatile String clientVersion;
    private volatile boolean activeFlag;
    private volatile boolean allowNoSwitch;
    private volatile String pendingAccountId;
    private volatile String sessionNote;
    private volatile String pendingRoute;
    private volatile java.util.concurrent.ScheduledFuture<?> pinging;

    /** When the session's login was taken (ms); 0 before one. */
    public static long getLoginTimestamp(ConnectionController c) {
        return c.loginTimestamp;
    }

    public static void setLoginTimestamp(ConnectionController c, long time) {
        c.loginTimestamp = time;
    }

    /** When the last heartbeat went out (ms); 0 before one. */
    public static long getLastHeartbeat(ConnectionController c) {
        return c.lastHeartbeat;
    }

    /** How long (ms) the session may stay idle. */
    public static void setIdleTimeout(ConnectionController c, int millis) {
        c.idleTimeout = millis;
    }

    private volatile int snapshotTimeout;

    public static void setSnapshotTimeout(ConnectionController c, int millis) {
        c.snapshotTimeout = millis;
    }

    /** How long (ms) a market data snapshot stays valid, as the login reply gives it. */
    public int snapshotTimeout() {
        return snapshotTimeout;
    }

    public static void setDeviceTag(ConnectionController c, String tag) {
        c.deviceTag = tag;
    }

    /** The company (broker) name that the login reply brings for the branding; null for none. */
    public static String getAccountLabel(ConnectionController c) {
        return c.accountLabel;
    }

    public static void setAccountLabel(ConnectionController c, String label) {
        c.accountLabel = label;
    }

    public static void setForceReconnect(ConnectionController c, boolean force) {
        c.forceReconnect = force;
    }

    /** The token of the branding of that company. */
    public static String getClientToken(ConnectionController c) {
        return c.clientToken;
    }

    public static void setClientToken(ConnectionController c, String token) {
        c.clientToken = token;
    }

    public static void setClientVersion(ConnectionController c, String version) {
        c.clientVersion = version;
    }

    public static void setActiveFlag(ConnectionController c, boolean active) {
        c.activeFlag = active;
    }

    public static void setAllowNoSwitch(ConnectionController c, boolean allow) {
        c.allowNoSwitch = allow;
    }

    public static void setPendingAccountId(ConnectionController c, String accountId) {
        c.pendingAccountId = accountId;
    }

    public static void setSessionNote(ConnectionController c, String note) {
        c.sessionNote = note;
    }

    public static void setPendingRoute(ConnectionController c, String route) {
        c.pendingRoute = route;
    }

    /** The session's restrictions (read-only access, cloud sync), as the login reply gives them. */
    private final SessionRestrictions restrictions = new SessionRestrictions();
    /** What a logged-in connection that ended leaves for the next login: asking again for the records' data. */
    private volatile Runnable disconnectTask;

    public static SessionRestrictions getContractHalts(ConnectionController c) {
        return c.restrictions;
    }

    /** The task the last lost session left (taken once; null for none). */
    public static Runnable getDisconnectTask(ConnectionController c) {
        Runnable task = c.disconnectTask;
        c.disconnectTask = null;
        return task;
    }

    /** A warning of the login (the reply's WARNING_TEXT): it goes to the log (null: the login completed). */
    public static void setLoginOverride(ConnectionController c, String warning) {
        if (warning != null) {
            Logger2.warning("login warning: " + warning);
        }
    }

    /** The login completed: the message (warning) that its attempt showed is cleared. */
    public void clearSettings() {
        setLoginOverride(this, null);
    }

    /** The app runs under a brand the backend gave it. */
    public static boolean isMobileBrandFlag() {
        return mobileBrand != null && !mobileBrand.isEmpty();
    }

    /**
     * Sends the heartbeat (a request of that type) every ping interval while the connection is up, the first one an
     * interval after the later of the login and the last heartbeat; a new call replaces the pinging before.
     */
    public static void startPinging(ConnectionController c, long loginTime, long lastHeartbeat, String type, boolean secure) {
        java.util.concurrent.ScheduledFuture<?> before = c.pinging;
        if (before != null) {
            before.cancel(false);
        }
        final long interval = c.heartbeatInterval;
        if (interval <= 0) {
            return;
        }
        long delay = Math.max(0L, interval - (System.currentTimeMillis() - Math.max(loginTime, lastHeartbeat)));
        c.pinging = c.timer.scheduleAtFixedRate(() -> {
            if (c.isConnected()) {
                c.lastHeartbeat = System.currentTimeMillis();
                c.sendMessage(new BaseRequest(type));
            }
        }, Math.min(delay, interval), interval, TimeUnit.MILLISECONDS);
    }

    // ---------- sending

    /**
     * Sends the message; false when there is no connection.
     */
    public boolean sendMessage(OutgoingMessage message) {
        Connection c = connection;
        return c != null && c.send(message);
    }

    /**
     * Sends the request; each reply that repeats its id goes to the callback until the connection
     * drops. With a timeout set, a request without a reply by then times out. Without a connection
     * the callback fails at once. Gives the request's id (what sendFyi ends), null without a callback.
     */
    public String sendMessage(BaseRequest request, HeartbeatCallback callback) {
        if (callback != null) {
            request.initialize();
            final Long id = request.getRequestId();
            callbacks.put(id, callback);
            if (request.getTimeout() > 0) {
                timer.schedule(() -> {
                    HeartbeatCallback waiting = (HeartbeatCallback) callbacks.remove(id);
                    if (waiting != null) {
                        waiting.onTimeout();
                    }
                }, request.getTimeout(), TimeUnit.MILLISECONDS);
            }
            if (!sendMessage((OutgoingMessage) request)) {
                callbacks.remove(id);
                callback.onFail("not connected");
            }
            return String.valueOf(id);
        }
        sendMessage((OutgoingMessage) request);
        return null;
    }

    /**
     * Asks the strikes of a month's contracts ("SK": RAW_KEY = the month's record key, SEC_TYPE, STRIKE_LEG); the reply's
     * STRIKE_LIST and STRIKE_SYMBOLS (';'-separated, in the same order) reach the listener, an ERROR_TEXT or failure its onMessage.
     */
    public String sendPriceRequest(String key, app.contracts.SecType secType, String leg, final app.contracts.PairListener listener) {
        BaseRequest request = new BaseRequest("SK");
        request.add(FieldTags.RAW_KEY.create(key));
        if (secType != null) {
            request.add(FieldTags.SEC_TYPE.create(secType.getCode()));
        }
        if (leg != null) {
            request.add(FieldTags.STRIKE_LEG.create(leg));
        }
        return sendMessage(request, replyOrError(message -> listener.onPair(splitList(FieldTags.STRIKE_LIST.getString(message.getFields())),
                splitList(FieldTags.STRIKE_SYMBOLS.getString(message.getFields()))), listener::onMessage));
    }

    private static utils.DelimitedVector<String> splitList(String text) {
        return text == null || text.isEmpty() ? new utils.DelimitedVector<String>() : new utils.DelimitedVector<String>(text.split(";", -1));
    }

    /** A request's reply callback: a reply with ERROR_TEXT, or a failure, goes to onError, any other reply to onReply. */
    private static HeartbeatCallback replyOrError(final java.util.function.Consumer<FixMessage> onReply,
                                                  final java.util.function.Consumer<String> onError) {
        return new HeartbeatCallback() {
            @Override
            public void onMessage(FixMessage message) {
                String error = FieldTags.ERROR_TEXT.getString(message.getFields());
                if (error != null && !error.isEmpty()) {
                    onError.accept(error);
                } else {
                    onReply.accept(message);
                }
            }

            @Override
            public void onFail(String reason) {
                onError.accept(reason);
            }
        };
    }

    public void sendRequest(BaseRequest request, HeartbeatCallback callback) {
        sendMessage(request, callback);
    }

    public String sendWithCallback(BaseRequest request, HeartbeatCallback callback) {
        return sendMessage(request, callback);
    }

    /** Sends a performance request (performance.PerformanceRequest "PD") with its reply callback; returns the request's id. */
    public String requestPerformanceBasicData(BaseRequest request, HeartbeatCallback callback) {
        return sendMessage(request, callback);
    }

    /** The cached list of the key (code to name), or null when none is cached. */
    public Map<String, String> getCachedLinks(String key) {
        return key != null ? cachedLinks.get(key) : null;
    }

    public static Map<String, Map<String, String>> getCachedLinksOf(ConnectionController c) {
        return c.cachedLinks;
    }

    /**
     * Subscribes the account's trades ("TR"; JSON_PAYLOAD {"account", "flags", "conid", "secType", "underConid",
     * "date"}, the filters of the list: 0, null and Long.MAX_VALUE filter nothing; flags UNSUBSCRIBE ends the trades
     * subscription). Each reply's JSON_PAYLOAD {"trades": [trade], "full": true when it replaces the list} goes to the
     * listener; an ERROR_TEXT reply fails. Gives the request's id (what sendFyi ends).
     */
    public String requestPnl(String accountId, app.marketdata.MarketDataFlags flags, int conidFilter, String secTypeFilter,
            String underConidFilter, long dateFilter, app.trades.state.TradesResponseListener listener) {
        BaseRequest request = new BaseRequest("TR");
        try {
            org.json.JSONObject payload = new org.json.JSONObject()
                    .put("account", accountId)
                    .put("flags", app.marketdata.MarketDataFlags.toWireString(flags))
                    .put("conid", conidFilter)
                    .put("secType", secTypeFilter)
                    .put("underConid", underConidFilter)
                    .put("date", dateFilter);
            request.add(app.tagging.FieldTags.JSON_PAYLOAD.create(payload.toString()));
        } catch (org.json.JSONException e) {
            listener.onFailure(e.getMessage());
            return null;
        }
        return sendMessage(request, new HeartbeatCallback() {
            @Override
            public void onMessage(FixMessage message) {
                String error = app.tagging.FieldTags.ERROR_TEXT.getString(message.getFields());
                if (error != null) {
                    listener.onFailure(error);
                    return;
                }
                try {
                    String text = app.tagging.FieldTags.JSON_PAYLOAD.getString(message.getFields());
                    org.json.JSONObject reply = new org.json.JSONObject(text != null ? text : "{}");
                    java.util.List<app.trades.state.Order> trades = new java.util.ArrayList<>();
                    org.json.JSONArray list = reply.optJSONArray("trades");
                    for (int i = 0; list != null && i < list.length(); i++) {
                        trades.add(new app.trades.state.Order(list.getJSONObject(i)));
                    }
                    listener.onSuccess(new app.trades.state.TradesResponse(trades, reply.optBoolean("full")));
                } catch (org.json.JSONException e) {
                    listener.onFailure("bad trades reply: " + e.getMessage());
                }
            }

            @Override
            public void onFail(String reason) {
                listener.onFailure(reason);
            }

            @Override
            public void onTimeout() {
                listener.onFailure("timeout");
            }
        });
    }

    /**
     * Asks the backend for the status of the order (watch: it goes on sending the order's changes, until sendFyi of
     * the id given back ends them). Each reply is the order's status message (an ERROR_TEXT reply fails); without one
     * within timeoutMs (0: no limit) the listener times out.
     */
    public String sendOrderFill(Long orderId, boolean watch, long timeoutMs, orders.OrderStatusListener listener) {
        orders.OrderStatusMessage request = orders.OrderStatusMessage.create(orderId, watch, BaseRequest.nextRequestId.getAndIncrement());
        request.setTimeout(timeoutMs);
        return sendMessage(request, new HeartbeatCallback() {
            @Override
            public void onMessage(FixMessage message) {
                String error = app.tagging.FieldTags.ERROR_TEXT.getString(message.getFields());
                if (error != null) {
                    listener.onError(error);
                } else {
                    listener.onOrderStatus(new orders.OrderStatusMessage(message));
                }
            }

            @Override
            public void onFail(String reason) {
                listener.onError(reason);
            }

            @Override
            public void onTimeout() {
                listener.onTimeout();
            }
        });
    }

    /** Runs the scanner with the filter options (requests.InstrumentsRequest); gives the request id (sendFyi ends it). */
    public String sendStreamRequest(String scannerId, String[] filters, final requests.InstrumentsRequest.InstrumentsListener listener) {
        return sendMessage(new requests.InstrumentsRequest(scannerId, filters), new HeartbeatCallback() {
            @Override
            public void onMessage(FixMessage message) {
                requests.InstrumentsRequest.deliver(message, listener);
            }

            @Override
            public void onFail(String reason) {
                listener.onFailure(reason);
            }
        });
    }

    /** Asks for the scanner's filters (requests.FiltersRequest); gives the request id (sendFyi ends it). */
    public String sendLinkRequest(String scannerId, final requests.FiltersRequest.FilterListener listener) {
        return sendMessage(new requests.FiltersRequest(scannerId), new HeartbeatCallback() {
            @Override
            public void onMessage(FixMessage message) {
                requests.FiltersRequest.deliver(message, listener);
            }

            @Override
            public void onFail(String reason) {
                listener.onFailure(reason);
            }
        });
    }

    /**
     * Sends an option chain request ("OC", wire in request.ComboRequest); each reply under its id goes to the
     * callback's method of the request's kind, until sendFyi of the id ends it. Gives the id.
     */
    public String requestQuote(final request.ComboRequest request, final request.ResponseCallback callback) {
        return sendMessage(request, new HeartbeatCallback() {
            @Override
            public void onMessage(FixMessage message) {
                request.deliver(message, callback);
            }

            @Override
            public void onFail(String reason) {
                callback.fail(reason, 0);
            }

            @Override
            public void onTimeout() {
                callback.fail("timeout", 0);
            }
        });
    }




    /**
     * Ends a running request or subscription by its id: its replies stop coming ("CX" with the id
     * in the request id tag) and are no longer routed. Null does nothing.
     */
    public void sendFyi(String requestId) {
        if (requestId == null) {
            return;
        }
        try {
            Object ended = callbacks.remove(Long.valueOf(requestId));
            if (ended instanceof x9.Subscriber) {
                ((x9.Subscriber) ended).onClose();
            }
        } catch (NumberFormatException e) {
            // an id that isn't a number has no callback here
        }
        BaseRequest cancel = new BaseRequest("CX");
        cancel.add(new messages.FixField(FixMessage.REQUEST_ID_TAG, requestId));
        sendMessage(cancel);
    }

    /** Asks again for the market data of every record that has listeners. */
    public void requestAllRecords() {
        List active = new ArrayList();
        for (Object r : recordsByServerId.values()) {
            if (!((Record) r).listeners.isEmpty()) {
                active.add(r);
            }
        }
        sendRecordList(active);
    }

    /** The session runs read-only (a read-only login) or may trade. */
    public void applyReadOnlyMode(boolean readOnly) {
        readOnlyMode = readOnly;
    }

    /** Orders may go out: the session is logged in and not in read-only mode. */
    public boolean canTransmitOrders() {
        return isLoggedIn() && !readOnlyMode;
    }

    public boolean isReadOnlyMode() {
        return readOnlyMode;
    }

    /** What the running session allows. */
    public final class SessionInfo {
        /** The session has read-only access until a full (read-write) authentication. */
        public boolean isReadOnlyAccess() {
            return readOnlyMode;
        }
    }

    private final SessionInfo sessionInfo = new SessionInfo();

    public SessionInfo sessionInfo() {
        return sessionInfo;
    }

    /** The portfolio request under way (the portfolio asked for last; null before any). */
    public uportfolio.UPortfolio getPortfolioRequest() {
        return uportfolio.UPortfolio.current();
    }

    /**
     * Stops routing the replies of a request.
     */
    public void removeCallback(Long requestId) {
        callbacks.remove(requestId);
    }

    // ---------- receiving

    /**
     * A reply goes to the callback of its request. Other messages carry allowed features or the
     * market data of records (by SERVER_ID, one group per record).
     */
    @Override
    public void onMessage(FixMessage message) {
        Long id = message.getRequestId();
        HeartbeatCallback callback = id == null ? null : (HeartbeatCallback) callbacks.get(id);
        if (callback instanceof x9.Subscriber && FieldTags.ERROR_TEXT.isSet(message.getFields())) {
            ((x9.Subscriber) callback).onFailure(FieldTags.ERROR_TEXT.getString(message.getFields()), message);
            return;
        }
        if (callback != null) {
            callback.onMessage(message);
            return;
        }
        if ("AL".equals(message.getType())) {
            notifyAlert(message);
            return;
        }
        if ("WD".equals(message.getType())) {
            deliverCommand(message);
            return;
        }
        if ("RL".equals(message.getType())) {
            app.marketdata.DataSink sink = rolloverProcessor;
            if (sink != null) {
                if (FieldTags.CONIDEX.isSet(message.getFields())) {
                    sink.onData(new app.contracts.ContractRollReply(message));
                } else {
                    sink.onEnd();
                }
            }
            return;
        }
        if (FieldTags.ALLOWED_FEATURES.isSet(message.getFields())) {
            AllowedFeaturesHandler.publishAllowedFeatures(message);
        }
        BaseRequest update = new BaseRequest(message.getType());
        for (Object f : message.getRawFields()) {
            update.add(f);
        }
        for (Object o : messages.FieldDataFactory.subMessages(FieldTags.SERVER_ID.getTag(), update)) {
            BaseRequest part = (BaseRequest) o;
            Record record = (Record) recordsByServerId.get(FieldTags.SERVER_ID.getString(part));
            if (record != null) {
                record.processUpdate(part, new MktDataChangesSet());
            }
        }
    }

    @Override
    public void onDisconnected(DisconnectError error) {
        Logger2.log("ConnectionController disconnected: " + error, true);
        if (authorized) {
            lastSnapshotTime = System.currentTimeMillis();
            disconnectTask = this::requestAllRecords;
        }
        authorized = false;
        secureSession = false;
        failAll(error.toString());
        notifyConnectionListeners();
        com.connection.connect.ConnectionCallback callback = connectionCallback;
        if (callback != null) {
            callback.onDisconnected(null, connection);
        }
    }

    // ---------- the app's side of the connection and the login

    private volatile com.connection.connect.ConnectionCallback connectionCallback;
    private volatile login.LoginSessionListener loginHandler;
    private volatile boolean appInBackground;
    private volatile long lastSnapshotTime;

    /** Hears the connection's state (up, secure, down) and what the backend asks (redirect, auth error). */
    public void setConnectionListener(com.connection.connect.ConnectionCallback callback) {
        connectionCallback = callback;
    }

    /** The app's side of the login (LoginSubscription): the login processor hands it the login's events. */
    public void setLoginHandler(login.LoginSessionListener handler) {
        loginHandler = handler;
    }

    public static login.LoginSessionListener getLoginHandler(ConnectionController c) {
        return c.loginHandler;
    }

    public void setAppInBackground(boolean inBackground) {
        appInBackground = inBackground;
    }

    public boolean isAppInBackground() {
        return appInBackground;
    }

    private volatile Integer clientId;
    private volatile boolean reconnectPending;

    /** The version of the read-only (PST) access the backend serves, from the login reply's client id; null before a login. */
    public Integer getClientId() {
        return clientId;
    }

    public static void setClientId(ConnectionController c, String clientId) {
        c.clientId = clientId != null && clientId.trim().matches("\\d{1,9}") ? Integer.valueOf(clientId.trim()) : null;
    }

    /** Sends one heartbeat ("HB", as the login's pinging does) at once while logged in, so a connection lost in the background shows. */
    public void trySendPingMessage() {
        if (isConnected() && isAuthorizedFlag()) {
            sendMessage((OutgoingMessage) new BaseRequest("HB"));
        }
    }

    /** After a login, a lost connection is to be reconnected (the login's setup marks it). */
    public void setReconnectPending(boolean pending) {
        reconnectPending = pending;
    }

    public boolean isReconnectPending() {
        return reconnectPending;
    }

    /** What the backend tells of the impact user (may finish the account application, region); null until it answered. */
    private volatile UserInfo userInfo;

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /** A new login starts from the configured backend: the redirect of the login before is dropped. */
    public void clearLoginOverride() {
        BaseConnectLogic.connectState().reset();
    }

    /** When the last logged-in connection ended (ms); 0 when none did since the last login. */
    public long getLastSnapshotTime() {
        return lastSnapshotTime;
    }

    public void resetLastSnapshotTime() {
        lastSnapshotTime = 0;
    }



    private volatile app.marketdata.DataSink rolloverProcessor;

    /**
     * Takes the backend's contract rolls of the session ("RL": one per rolled contract, CONIDEX_OLD -> CONIDEX; one
     * without CONIDEX ends the batch); null: they are dropped.
     */
    public void setRolloverProcessor(app.marketdata.DataSink sink) {
        rolloverProcessor = sink;
    }

    /** The connection is taken as secure from now on; the connection listener hears it. */
    public void doSecureConnect() {
        secureSession = true;
        com.connection.connect.ConnectionCallback callback = connectionCallback;
        if (callback != null) {
            callback.onSecureConnected();
        }
    }

    /** The backend sends the client to another host ("host:port"): the next connect goes there. */
    public void handleRedirect(String hostPort) {
        BaseConnectLogic.getInstance().setRedirectHost(hostPort);
        dropConnection();
    }

    /** The backend refused the authentication: its text is the last error, the connection closes. */
    public void handleAuthError(text.LogMessage error) {
        lastErrorText = error != null ? error.getMessage() : null;
        logoutAndDisconnect(new LogoutReason().setKeepData(false));
    }

    private final List connectionListeners = new CopyOnWriteArrayList();

    /** The listener hears each connect and disconnect (isConnected() tells which). */
    public void addListener(atws.shared.util.ConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void removeListener(atws.shared.util.ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    private void notifyConnectionListeners() {
        for (Object l : connectionListeners) {
            ((atws.shared.util.ConnectionListener) l).onConnectionChanged();
        }
    }

    private void failAll(String reason) {
        for (Iterator i = new ArrayList(callbacks.values()).iterator(); i.hasNext();) {
            ((HeartbeatCallback) i.next()).onFail(reason);
        }
        callbacks.clear();
    }

    // ---------- web driven commands

    /**
     * A web app's command hears the backend's "WD" messages of its type and id (TYPE, ID), with
     * the JSON in JSON_PAYLOAD.
     */
    public void setCommand(melneno.WebDrivenCommand command) {
        if (command != null) {
            commands.add(command);
        }
    }

    public void unsetCommand(Object command) {
        commands.remove(command);
    }

    private void deliverCommand(FixMessage message) {
        String json = FieldTags.JSON_PAYLOAD.getString(message.getFields());
        try {
            JSONObject payload = new JSONObject(json == null ? "{}" : json);
            for (Object c : commands) {
                ((melneno.WebDrivenCommand) c).deliver(FieldTags.TYPE.getString(message.getFields()),
                        FieldTags.ID.getString(message.getFields()), payload);
            }
        } catch (JSONException e) {
            Logger2.logError("ConnectionController: bad web driven message " + message, e);
        }
    }

    /**
     * Sends a web-driven request ("WD"); the reply's JSON_PAYLOAD reaches the callback as JSON, a
     * reply with ERROR_TEXT, a failure or JSON that does not parse its onError.
     */
    public String sendWebDrivenCommand(melneno.WebDrivenRequest request, final json.JsonCallback callback) {
        return sendMessage(request, replyOrError(message -> {
            String json = FieldTags.JSON_PAYLOAD.getString(message.getFields());
            try {
                callback.onJson(new JSONObject(json == null ? "{}" : json), new net.ResponseInfo(200, "OK"));
            } catch (JSONException e) {
                callback.onError("bad web driven reply: " + e.getMessage());
            }
        }, callback::onError));
    }

    // ---------- alerts

    /** Hears the alerts the backend sends ("AL" messages), each as its fields by tag. */
    public void addAlertListener(callbacks.AlertCallback listener) {
        alertListeners.add(listener);
    }

    public void removeAlertListener(callbacks.AlertCallback listener) {
        alertListeners.remove(listener);
    }

    private void notifyAlert(FixMessage message) {
        Map fields = new java.util.LinkedHashMap();
        for (Object f : message.getRawFields()) {
            fields.put(((messages.FixField) f).getTag(), ((messages.FixField) f).getValue());
        }
        for (Object l : alertListeners) {
            ((callbacks.AlertCallback) l).onResult(fields);
        }
    }

    // ---------- records

    /**
     * The record of the contract for the session (the request suffix), made if there is none; a
     * record that doesn't know its security type yet takes the given one.
     */
    public Record createRecordWithSession(ConidExchange contract, app.contracts.SecType secType, String session) {
        Record record = null;
        String key = contract.getKey() + (session == null || session.isEmpty() ? "" : ":" + session);
        for (Object r : recordsByServerId.values()) {
            if (key.equals(((Record) r).getRecordKey())) {
                record = (Record) r;
                break;
            }
        }
        if (record == null) {
            record = createRecord(contract);
            record.setRequestSuffix(session);
        }
        if (secType != null && app.contracts.SecType.isNullOrUnknown(record.delegate.getSecurityType())) {
            record.delegate.setSymbol(secType.getCode());
        }
        return record;
    }

    public Record createRecord(ConidExchange contract) {
        Record record = new Record(contract);
        recordsByServerId.put(record.getServerId(), record);
        return record;
    }

    /** The record of the contract under the name (a session suffix; "0" or null for the plain one). */
    public Record createRecordWithName(ConidExchange contract, String name) {
        return createRecordWithSession(contract, null, name);
    }

    /** The record of the contract (conid, or conid@exchange), made if there is none. */
    public Record findRecord(String conid) {
        return createRecordForConid(conid);
    }

    /** The record of a sub-position: the contract's record for its parent and short sale kind. */
    public Record findSubRecord(String conid, String parentConid, String shortSaleInfo) {
        return createRecordWithSession(new ConidExchange(conid), null,
                parentConid + (shortSaleInfo == null || shortSaleInfo.isEmpty() ? "" : "/" + shortSaleInfo));
    }

    /** The session's chart settings, which position charts start from. */
    public app.study.ChartSettings getSettingsStore() {
        return Application2.instance().getChartSettings();
    }

    /** The session may trade every position, whatever a position says (TRADING_ALWAYS_ALLOWED). */
    public boolean isTradingAlwaysAllowed() {
        return allowedFeatures.has(AllowedFeatures.TRADING_ALWAYS_ALLOWED);
    }

    public Record createRecordForConid(String conidEx) {
        Record record = getRecordByConid(conidEx);
        return record != null ? record : createRecord(new ConidExchange(conidEx));
    }

    /** The market data record of the symbol's contract (made on first use). */
    public Record getMarketData(app.contracts.SymbolInfo symbol) {
        return createRecordForConid(symbol.getConidEx().toString());
    }

    /**
     * A record made here for the contract, or null.
     */
    public Record getRecordByConid(String conidEx) {
        if (conidEx == null) {
            return null;
        }
        String key = new ConidExchange(conidEx).getKey();
        for (Object r : recordsByServerId.values()) {
            if (key.equals(((Record) r).getContract().getKey())) {
                return (Record) r;
            }
        }
        return null;
    }

    /**
     * Asks for the record's market data: a "v" message with its SERVER_ID and CONIDEX.
     */
    public void sendRecordUpdate(Record record) {
        recordsByServerId.put(record.getServerId(), record);
        sendMessage(recordMessage(record, "S"));
    }

    public void sendRecordCancel(Record record) {
        record.snapshotTimeOutdated().set(true);
        sendMessage(recordMessage(record, "U"));
    }

    /** One snapshot of the contract's market data of that availability (SNAPSHOT, MARKET_DATA_AVAILABILITY); the listener hears it. */
    public void requestSnapshot(String conidEx, RecordListener listener, MktDataAvailability availability) {
        Record record = createRecordForConid(conidEx);
        record.addListener(listener, false);
        recordsByServerId.put(record.getServerId(), record);
        BaseRequest msg = recordMessage(record, "S");
        msg.add(FieldTags.SNAPSHOT.of(true));
        msg.add(FieldTags.MARKET_DATA_AVAILABILITY.of(availability.code));
        sendMessage(msg);
    }

    /** Ends the snapshot data of the contract asked with requestSnapshot. */
    public void requestSnapshotById(String conidEx) {
        Record record = getRecordByConid(conidEx);
        if (record != null) {
            sendRecordCancel(record);
        }
    }

    public void sendRecordList(List records) {
        for (Object r : records) {
            sendRecordUpdate((Record) r);
        }
    }

    /**
     * The record's listeners changed: its subscription goes out anew with the portfolio fields
     * they want (FIELDS), or ends when none is left.
     */
    public void updateRecordSubscription(Record record) {
        updateAccountRecordSubscription(record, null);
    }

    /** As updateRecordSubscription, for the portfolio figures of the account (ACCOUNT; null: none). */
    public void updateAccountRecordSubscription(Record record, String account) {
        if (record.listeners.isEmpty()) {
            sendRecordCancel(record);
            return;
        }
        recordsByServerId.put(record.getServerId(), record);
        BaseRequest msg = recordMessage(record, "S");
        StringBuilder fields = new StringBuilder();
        for (Integer field : record.getPortfolioColumns().getValues()) {
            fields.append(fields.length() > 0 ? "," : "").append(field);
        }
        if (fields.length() > 0) {
            msg.add(FieldTags.FIELDS.of(fields.toString()));
        }
        if (account != null) {
            msg.add(FieldTags.ACCOUNT.of(account));
        }
        sendMessage(msg);
    }

    /** The record's columns listeners changed: its subscription asks for their fields. */
    public void updateColumnsSubscription(Record record) {
        updateRecordSubscription(record);
    }

    private static BaseRequest recordMessage(Record record, String mode) {
        SubscriptionMessage msg = SubscriptionMessage.empty();
        msg.add(FieldTags.SUBSCRIPTION_MODE.of(mode));
        msg.add(FieldTags.SERVER_ID.of(record.getServerId()));
        msg.add(FieldTags.CONIDEX.of(record.getContract().getKey()));
        return msg;
    }

    // ---------- JSON replies

    /**
     * Asks for the corporate actions of the contract ("DV" with CONIDEX). The reply's JSON_PAYLOAD
     * is a JSON array of {"type": "CASH"|"STOCK", "amount", "caption", "declaration", "ex",
     * "record", "payment"}; the callback gets them as one batch. A reply that can't be read is
     * logged and dropped.
     */
    public void requestNews(String conidEx, final Consumer<List<ContractAdjustment>> callback) {
        BaseRequest request = new BaseRequest("DV");
        request.add(FieldTags.CONIDEX.create(conidEx));
        sendMessage(request, message -> {
            try {
                JSONArray array = new JSONArray(FieldTags.JSON_PAYLOAD.getString(message.getFields()));
                List<ContractAdjustment> list = new ArrayList<ContractAdjustment>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    list.add(new ContractAdjustment(ContractAdjustment.AdjustmentType.valueOf(o.getString("type")),
                            o.optString("amount", null), o.optString("caption", null), o.optString("declaration", null),
                            o.optString("ex", null), o.optString("record", null), o.optString("payment", null)));
                }
                callback.accept(list);
            } catch (JSONException | RuntimeException e) {
                Logger2.logError("ConnectionController.requestNews: bad reply " + message, e);
            }
        });
    }

    /**
     * Asks for the industries that the search offers ("IL"). The reply's JSON_PAYLOAD is
     * {"industries": [{"id", "name", "icon"}]}; the callback gets it, or the failure text.
     */
    public void callbackRequestRecords(app.contracts.CallbackAdapter.Callback callback) {
        sendMessage(new BaseRequest("IL"), new app.contracts.CallbackAdapter(callback));
    }

    /**
     * Asks for the private label links ("PL"). The reply's JSON_PAYLOAD is {"links": [...],
     * "phones": [...]}, each item {"label", "text", "url"}; phones become phone link items.
     */
    public void requestWatchlistSnapshot(final PrivateLabelCallback callback) {
        sendMessage(new BaseRequest("PL"), new HeartbeatCallback() {
            @Override
            public void onMessage(FixMessage message) {
                try {
                    JSONObject o = new JSONObject(FieldTags.JSON_PAYLOAD.getString(message.getFields()));
                    callback.onSuccess(linkItems(o.optJSONArray("links"), false), linkItems(o.optJSONArray("phones"), true));
                } catch (JSONException | RuntimeException e) {
                    callback.onError("bad reply: " + e.getMessage());
                }
            }

            @Override
            public void onFail(String reason) {
                callback.onError(reason);
            }
        });
    }

    private static List linkItems(JSONArray array, boolean phones) throws JSONException {
        List items = new ArrayList();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            String label = item.optString("label", null);
            String text = item.optString("text", null);
            String url = item.optString("url", null);
            items.add(phones ? LinkItem.phone(label, text, url, "private_label") : LinkItem.webUrl(label, text, url, "private_label"));
        }
        return items;
    }

    // ---------- accounts

    public AllocationDataHolder getAllocationDataHolder() {
        return allocationDataHolder;
    }

    /** The settings of the session's allocations (whether it lists accounts only): its allocation data. */
    public AllocationDataHolder getAllocationSettings() {
        return allocationDataHolder;
    }

    public static AllocationDataHolder getAllocationData(ConnectionController c) {
        return c.allocationDataHolder;
    }

    public Account getCurrentAccount() {
        return currentAccount;
    }

    public Account currentAccount() {
        return currentAccount;
    }

    public static Account getCurrentAccountOf(ConnectionController c) {
        return c.currentAccount;
    }

    /**
     * Selects the account and tells the selection listeners.
     */
    public static void setSelectedAccount(ConnectionController c, Account account) {
        c.currentAccount = account;
        notifyAccountSelected(c, account);
    }

    public static void notifyAccountSelected(ConnectionController c, Account account) {
        for (Object l : c.selectionListeners) {
            ((AccountSelectionListener) l).accountSelected(account);
        }
        for (Object l : c.accountListeners) {
            ((AccountListener) l).accountSelected(account);
        }
    }

    /**
     * Tells the account listeners that the accounts changed.
     */
    public static void refreshListeners(ConnectionController c) {
        for (Object l : c.accountListeners) {
            ((AccountListener) l).onAccountChanged();
        }
    }

    /** The account chosen before the current one, to go back to. */
    public Account getPreviousAccount() {
        return previousAccount;
    }

    public void setPreviousAccount(Account account) {
        previousAccount = account;
    }

    public boolean isAccountUnselected() {
        return currentAccount == null;
    }

    /**
     * Set while the user moves to another account, until the login for it completes.
     */
    public void setSwitchingAccount(boolean switching) {
        switchingAccount = switching;
    }

    public boolean isSwitchingAccount() {
        return switchingAccount;
    }

    public boolean isAccountChanging() {
        return switchingAccount;
    }

    public static void setAccountChanging(ConnectionController c, boolean changing) {
        c.switchingAccount = changing;
    }

    public void addAccountListener(AccountListener listener) {
        accountListeners.add(listener);
    }

    public void removeAccountListener(AccountListener listener) {
        accountListeners.remove(listener);
    }

    public void addAccountListener(AccountSelectionListener listener) {
        selectionListeners.add(listener);
    }

    public void removeAccountListener(AccountSelectionListener listener) {
        selectionListeners.remove(listener);
    }
}
