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

    static {
        // The portfolios ask through this connection.
        uportfolio.UPortfolio.setRequester(new PortfolioRequests(s_instance));
    }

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

    private volatile login.LoginStatusListener loginStatusListener;

    /** Hears that a login completed; null for none. */
    public void setLoginStatusListener(login.LoginStatusListener listener) {
        loginStatusListener = listener;
    }

    public login.LoginStatusListener getLoginStatusListener() {
        return loginStatusListener;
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

    public static boolean isExtLogEnabled() {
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

    /** Where the user's setting changes go to the server (the telemetry service, as getOrderCache). */
    public TelemetryService settingsSync() {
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

    /** The route of an FYI the screen was opened for; none (null) keeps the last one. */
    public void setRouteId(String routeId) {
        if (routeId != null) {
            lastRouteInfo = routeId;
        }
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
        navigationReady = false;
    }

    public void onLoginCompleted() {
        ready = true;
        // The connection's listener hears the login completed: its logged-in state runs the per-login setup.
        com.connection.connect.ConnectionCallback callback = connectionCallback;
        if (callback != null) {
            callback.onLoggedIn();
        }
        // The login listener hears it (an impact build's login collapses the screens; the CCP event is not sent: its condition is unknown).
        login.LoginStatusListener statusListener = loginStatusListener;
        if (statusListener != null) {
            statusListener.onLoginCompleted(AllowedFeatures.isImpactBuild(), false);
        }
    }

    public String getSessionName() {
        return sessionName;
    }

    /** The login's session id: also the route that the notifications come through (getLastRouteInfo). */
    public static void setSessionName(ConnectionController c, String name) {
        c.sessionName = name;
        c.lastRouteInfo = name;
    }

    /** A live orders subscription whose replies are bound to the view name (null: a plain one). */
    public orders.JaltaVioSubscription createOrderWithName(String viewName) {
        return new orders.JaltaVioSubscription(viewName);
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

    /**
     * The details of one execution ('TD': EXEC_ID, EXEC_SECONDARY_ID, FIELDS the wanted field tags); the reply's
     * JSON_PAYLOAD is the trade (keys as app.trades.state.Order reads them).
     */
    public String requestMarketRule(String execId, String secondaryId, app.marketdata.IntFlags fields, final tradedata.TradeDetailsCallback callback) {
        BaseRequest request = new BaseRequest("TD");
        request.add(FieldTags.EXEC_ID.of(execId));
        if (secondaryId != null) {
            request.add(FieldTags.EXEC_SECONDARY_ID.of(secondaryId));
        }
        request.add(FieldTags.FIELDS.of(commaJoined(fields.getValues())));
        return sendMessage(request, replyOrError(message -> {
            String json = FieldTags.JSON_PAYLOAD.getString(message.getFields());
            try {
                callback.onLoaded(new app.trades.state.Order(new JSONObject(json != null ? json : "")));
            } catch (org.json.JSONException e) {
                callback.onFailure("bad trade details: " + e.getMessage());
            }
        }, callback::onFailure));
    }

    /** Forgets the halted-contract messages the client kept (the halted alert then shows none). */
    public void clearHaltedContracts() {
        app.bridge.ConnectionClient.getInstance2().getHaltedList().clear();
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

    /** Sends the order subscription message (a cancel-all) as sendOrderCancel does. */
    public void sendRequest(orders.OrderSubscriptionMessage message, orders.OrderListener listener) {
        sendOrderCancel(message, listener);
    }

    /** The app's UI state that prompts, dialogs and feature intros wait for. */
    private final AppStateListener appListener = new AppStateListener();

    public StateCallback getAppListener() {
        return appListener;
    }

    /** The same UI state, under the name the login's end refreshes the feature intros by. */
    public StateCallback intros() {
        return appListener;
    }

    /** The login's notifications (LoginSubscription's), which the session's events go to. */
    private volatile notifications.NotificationManager2 notificationManager;

    public void setNotificationManager(notifications.NotificationManager2 manager) {
        notificationManager = manager;
    }

    /** The session's account is a live one: neither a demo nor a paper account. */
    public boolean hasLiveAccount() {
        return !userAccountType.isDemo() && !userAccountType.isProdLikePaper();
    }

    /**
     * Places the order: its fields go out in an order message ("d"); the replies (order updates,
     * failures) reach the sink until the request is ended.
     */
    public String sendOrderDelete(orders.Order order, orders.OrderMessageSink sink) {
        orders.MessageWriter writer = new orders.MessageWriter();
        order.writeTo(writer);
        return sendMessage(writer, new orders.OrderMessageHandler(sink));
    }

    /** Sends the change of an order (the record's fields); the replies reach the sink. */
    public String sendOrderModify(orders.OrderRecord record, orders.OrderMessageSink sink) {
        orders.MessageWriter writer = new orders.MessageWriter();
        record.writeTo(writer);
        return sendMessage(writer, new orders.OrderMessageHandler(sink));
    }

    /** The status subscription of the order with the id (subscribe it to hear the order). */
    public orders.OrderStatusSubscription createOrderById(Long orderId) {
        return new orders.OrderStatusSubscription(orderId);
    }

    public orders.OrderStatusSubscription createOrderById(String orderId) {
        return createOrderById(Long.valueOf(orderId));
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

    /** The cloud storage of the logged in user (watchlists, scanners); null before a login. */
    private volatile cloud.CloudStorage sessionState;

    public cloud.CloudStorage getSessionState() {
        return sessionState;
    }

    public static void setSessionState(ConnectionController c, cloud.CloudStorage storage) {
        c.sessionState = storage;
    }

    private ws.WebSocketConnection webSocket;

    /** The web socket of the session's streaming services; made on first use. */
    public synchronized ws.WebSocketConnection getOrCreateWebSocket() {
        if (webSocket == null) {
            webSocket = new ws.WebSocketConnection();
        }
        return webSocket;
    }

    /** The chart histories of the session's contracts. */
    private final history.TimeSeriesManager timeSeriesManager = new history.TimeSeriesManager();

    public history.TimeSeriesManager getTimeSeriesManager() {
        return timeSeriesManager;
    }

    /**
     * Asks for the order rules of a contract for the side ('B' buy, 'S' sell): "OR" with CONIDEX,
     * SIDE and the order preset as JSON_PAYLOAD; the reply reaches the callback as the parsed
     * rules. Returns the request's id (sendFyi of it ends the request).
     */
    /**
     * Searches contracts: "CS" with the text (QUERY), what it is matched against (SEARCH_BY), the
     * symbol it narrows to, the search type and the exchange and currency where given. The reply's
     * contract groups reach the listener; a reply with ERROR_TEXT, or a failure, its onMessage.
     */
    public String searchContract(String text, contract.ContractMessage.SearchBy by, String symbol, final app.contracts.OptionChainListener listener,
                                 contract.ContractMessage.SearchType type, String exchange, String currency) {
        BaseRequest request = new BaseRequest("CS");
        request.add(FieldTags.QUERY.create(text));
        if (by != null) {
            request.add(FieldTags.SEARCH_BY.create(by.code()));
        }
        if (type != null) {
            request.add(FieldTags.SEARCH_TYPE.create(type.code()));
        }
        if (symbol != null && !symbol.isEmpty()) {
            request.add(FieldTags.SYMBOL.create(symbol));
        }
        if (exchange != null && !exchange.isEmpty()) {
            request.add(FieldTags.EXCHANGE.create(exchange));
        }
        if (currency != null && !currency.isEmpty()) {
            request.add(FieldTags.CURRENCY.create(currency));
        }
        return sendMessage(request, replyOrError(message -> listener.onChains(app.contracts.ChainResponse.fromResponse(message)), listener::onMessage));
    }

    /**
     * Runs a scanner for a quotes page: "SS" with JSON_PAYLOAD {"scanner": the entry's definition};
     * each reply's contracts ({"ids": [conid@exchange, ...]}) reach the listener in order, a reply
     * with ERROR_TEXT or a failure as its errors. Returns the request's id (sendFyi ends it).
     */
    public String requestScannerParams(scannerdata.ScannerTypeEntry entry, final scanner.ScannerQuotesListener listener) {
        BaseRequest request = new BaseRequest("SS");
        JSONObject payload = new JSONObject();
        try {
            payload.put("scanner", entry.getDefinition());
        } catch (org.json.JSONException e) {
            listener.onErrors(new String[]{String.valueOf(e.getMessage())});
            return null;
        }
        request.add(FieldTags.JSON_PAYLOAD.create(payload.toString()));
        return sendMessage(request, replyOrError(message -> {
            java.util.List<app.contracts.ConidExchange> result = new java.util.ArrayList<app.contracts.ConidExchange>();
            try {
                org.json.JSONArray ids = new JSONObject(FieldTags.JSON_PAYLOAD.getString(message.getFields())).optJSONArray("ids");
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    result.add(new app.contracts.ConidExchange(ids.getString(i)));
                }
            } catch (org.json.JSONException | RuntimeException e) {
                listener.onErrors(new String[]{"bad scanner reply: " + e.getMessage()});
                return;
            }
            listener.onQuotes(result);
        }, reason -> listener.onErrors(new String[]{reason})));
    }

    /**
     * Asks for the contracts of a section ("MC" with the builder's fields); each reply is one
     * section for the listener, a reply with ERROR_TEXT or a failure goes to its onMessage.
     */
    public String requestMassContracts(app.contracts.RequestBuilder builder, final app.contracts.ContractListener listener) {
        BaseRequest request = new BaseRequest("MC");
        StringBuffer fields = new StringBuffer();
        builder.appendTo(fields);
        for (Object field : new FixMessage(fields.toString()).getFields().getFields()) {
            request.add(field);
        }
        return sendMessage(request, replyOrError(message -> listener.onContract(new contract.TypeGroupSection(message)), listener::onMessage));
    }

    public String sendOrderJson(String conidEx, char side, org.json.JSONObject preset, final orders.OrderRulesCallback callback) {
        return sendOrderWithConfig(conidEx, side, preset, callback, null, false);
    }

    /**
     * The order rules request ('OR') of the order entry: as sendOrderJson, with the cost fields wanted in the reply
     * (FIELDS, when any) and ENABLED when closing orders are enabled.
     */
    public String sendOrderWithConfig(String conidEx, char side, org.json.JSONObject preset, orders.OrderRulesCallback callback,
                                      app.marketdata.IntFlags costOptions, boolean enabled) {
        BaseRequest request = new BaseRequest("OR");
        request.add(app.tagging.FieldTags.CONIDEX.create(conidEx));
        request.add(app.tagging.FieldTags.SIDE.createFrom(side));
        if (preset != null) {
            request.add(app.tagging.FieldTags.JSON_PAYLOAD.create(preset.toString()));
        }
        if (costOptions != null && !costOptions.flags().isEmpty()) {
            request.add(FieldTags.FIELDS.of(commaJoined(costOptions.flags())));
        }
        if (enabled) {
            request.add(FieldTags.ENABLED.of(true));
        }
        return sendMessage(request, new HeartbeatCallback() {
            @Override
            public void onMessage(FixMessage message) {
                callback.onResponse(orders.OrderRulesResponse.parse(message));
            }

            @Override
            public void onFail(String reason) {
                callback.onError(reason);
            }
        });
    }

    /** The field tags as the FIELDS value: "3,7". */
    private static String commaJoined(Iterable<Integer> fields) {
        StringBuilder list = new StringBuilder();
        for (Integer field : fields) {
            list.append(list.length() > 0 ? "," : "").append(field);
        }
        return list.toString();
    }

    public String sendOrderJson(int conid, char side, org.json.JSONObject preset, orders.OrderRulesCallback callback) {
        return sendOrderJson(String.valueOf(conid), side, preset, callback);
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
        int portOverride = port;
        if (portOverride > 0 && params.port != portOverride) {
            ConnectionParams onPort = new ConnectionParams(params.farmName, params.host, portOverride, params.option, params.ssl);
            onPort.userName = params.userName;
            onPort.password = params.password;
            params = onPort;
        }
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
            // not to be retried at once: the reconnect of the client (ConnectionClient.onDisconnected) would connect again
            onDisconnected(new DisconnectError("connect", params + ": " + e, false));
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

    /** The port the following connects go to (the SSL port once the user chose SSL); 0: the parameters' own. */
    private volatile int port;

    public void setPort(int port) {
        this.port = port;
    }

    /** Drops the connection for the reason and starts the login over on a new one with the same parameters. */
    public void reconnect(String reason, boolean notify) {
        Connection c = connection;
        dropConnection(reason, notify);
        if (c != null) {
            connect(c.params);
        }
    }

    /** The session is connected and its login went through (the login processor marks it authorized). */
    public boolean isSessionValid() {
        return isConnected() && authorized;
    }

    public Connection getConnection() {
        return connection;
    }

    public Connection getConnectionValue() {
        return connection;
    }

    /** The settings screens of the session, built on first use after each login (they depend on its login type). */
    private atws.shared.activity.config.SettingsBuilder settingsBuilder;

    public synchronized atws.shared.activity.config.SettingsBuilder getSettingsBuilder() {
        if (settingsBuilder == null) {
            settingsBuilder = new atws.shared.activity.config.SettingsBuilder();
        }
        return settingsBuilder;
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
            boolean open = c.isOpen();
            c.close();
            // Connection.close tells no one: the app's state of the connection (ConnectionStatusHandler) hears it here
            com.connection.connect.ConnectionCallback callback = connectionCallback;
            if (open && callback != null) {
                callback.onDisconnected(null, c);
            }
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
            settingsBuilder = null;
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

    /** The interval (ms) of the session's heartbeat (getPingInterval); a snapshot older than it is expired. */
    public int getHeartbeatInterval() {
        return heartbeatInterval;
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

    /**
     * Asks for read-only (PST) access: "RP"; the reply's AUTH_DATA is the pc (decimal) that the client makes the
     * permanent token from (the callback's retry), ERROR_TEXT or a failure goes to onError2; it waits the callback's
     * timeout.
     */
    public String sendLoginRequest(final login.LoginCallback callback) {
        BaseRequest request = new BaseRequest("RP");
        request.setTimeout(callback.getTimeoutMs());
        return sendMessage(request, replyOrError(message -> callback.retry(FieldTags.AUTH_DATA.getString(message.getFields())), callback::onError2));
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
    public static int getIdleTimeout(ConnectionController c) {
        return c.idleTimeout;
    }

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

    /** The device tag of the login (setDeviceTag), null before it. */
    public String getDeviceTag() {
        return deviceTag;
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

    /** The credentials the session logs in as: those of the login under way, else the given ones. */
    public static login.UserCredentials resolveLoginTarget(ConnectionController c, login.UserCredentials credentials) {
        ControlLoginHandler processor = c.loginProcessor;
        return processor != null ? processor.credentials : credentials;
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

    /** Sends a message that is no request (an answer: no reply comes); without a connection the callback fails. */
    public String sendMessage(OutgoingMessage message, HeartbeatCallback callback) {
        if (message instanceof BaseRequest) {
            return sendMessage((BaseRequest) message, callback);
        }
        if (!sendMessage(message) && callback != null) {
            callback.onFail("not connected");
        }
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

    /**
     * Asks the probability of each price being reached before the expiry time ("PB": JSON_PAYLOAD {"ticker", "expires" ms,
     * "prices": [..]}); the reply's JSON_PAYLOAD {"probabilities": [{"price": p, "text": "35%"} or null, ...]}, in the prices'
     * order, reaches the processor as ChartLines; an ERROR_TEXT or failure its fail.
     */
    public String sendAlertRequest(final app.study.IPriceProbabilityProcessor processor, String ticker, long expires, List<String> prices) {
        BaseRequest request = new BaseRequest("PB");
        try {
            request.add(FieldTags.JSON_PAYLOAD.create(new JSONObject().put("ticker", ticker).put("expires", expires)
                    .put("prices", new JSONArray(prices)).toString()));
        } catch (JSONException e) {
            processor.fail(String.valueOf(e.getMessage()));
            return null;
        }
        return sendMessage(request, replyOrError(message -> {
            List<app.study.ChartLine> lines = new ArrayList<>();
            try {
                JSONArray list = new JSONObject(FieldTags.JSON_PAYLOAD.getString(message.getFields())).optJSONArray("probabilities");
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject line = list.optJSONObject(i);
                    lines.add(line == null ? null : new app.study.ChartLine(line.getDouble("price"), line.optString("text")));
                }
            } catch (JSONException | RuntimeException e) {
                processor.fail("bad probability reply: " + e.getMessage());
                return;
            }
            processor.onProbabilities(lines);
        }, processor::fail));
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

    private volatile String m_countersId;

    /**
     * Subscribes the trade launchpad's counters for the listener ("RC"; each reply holds COUNTER_NAME/COUNTER_VALUE
     * groups, which RecentQuotesCounters reads), handed on through the dispatcher's thread; the subscription before
     * ends first. A null listener only ends it.
     */
    public void requestPortfolio(portfolio.PortfolioListener listener, utils.AlertManager dispatcher) {
        sendFyi(m_countersId);
        m_countersId = null;
        if (listener == null) {
            return;
        }
        final portfolio.RecentQuotesCounters counters = new portfolio.RecentQuotesCounters(listener);
        m_countersId = sendMessage(new BaseRequest("RC"), new HeartbeatCallback() {
            @Override
            public void onMessage(FixMessage message) {
                utils.AlertManager.post(() -> counters.onMessage(message));
            }

            @Override
            public void onFail(String reason) {
                utils.AlertManager.post(() -> counters.onFinish(reason));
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
                    // The reply's other fields are the order's, which the status subscription reads (ORD_STATUS, SIZE, ...).
                    orders.OrderStatusMessage status = new orders.OrderStatusMessage(message);
                    for (messages.FixField f : message.getFields().getFields()) {
                        app.tagging.FieldTags.FieldTagType tag = app.tagging.FieldTags.byTag(f.getTag());
                        if (tag != null && status.findField(f.getTag()) == null) {
                            status.addField(new app.tagging.ContractParser(tag, f.getValue()));
                        }
                    }
                    listener.onOrderStatus(status);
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
     * Asks the estimated price range of the contract at the given time ("ER": JSON_PAYLOAD {"conidEx", "time" ms}); the
     * reply's JSON_PAYLOAD {"min", "max"} (formatted prices) reaches the processor's success, an ERROR_TEXT or failure its fail.
     */
    public String requestEstimatedPriceRange(final study.IEstimatedPriceRangeProcessor processor, String conidEx, long time) {
        BaseRequest request = new BaseRequest("ER");
        try {
            request.add(FieldTags.JSON_PAYLOAD.create(new JSONObject().put("conidEx", conidEx).put("time", time).toString()));
        } catch (JSONException e) {
            processor.fail(String.valueOf(e.getMessage()));
            return null;
        }
        return sendMessage(request, replyOrError(message -> {
            try {
                JSONObject range = new JSONObject(FieldTags.JSON_PAYLOAD.getString(message.getFields()));
                processor.success(range.getString("min"), range.getString("max"));
            } catch (JSONException | RuntimeException e) {
                processor.fail("bad price range reply: " + e.getMessage());
            }
        }, processor::fail));
    }

    /**
     * Asks for the future spreads of the contract (request FS, JSON_PAYLOAD {"conidEx"}); the reply's
     * JSON_PAYLOAD holds the groups (spreads.SpreadElement.parseGroups), an ERROR_TEXT reply fails.
     * Gives the request's id (what sendFyi ends).
     */
    public String requestFutureSpreads(String conidEx, final callbacks.FutureSpreadListener listener) {
        BaseRequest request = new BaseRequest("FS");
        try {
            request.add(FieldTags.JSON_PAYLOAD.create(new JSONObject().put("conidEx", conidEx).toString()));
        } catch (JSONException e) {
            listener.onError(String.valueOf(e.getMessage()));
            return null;
        }
        return sendMessage(request, replyOrError(message -> {
            try {
                listener.onSpreads(spreads.SpreadElement.parseGroups(FieldTags.JSON_PAYLOAD.getString(message.getFields())));
            } catch (JSONException | RuntimeException e) {
                listener.onError("bad future spreads reply: " + e.getMessage());
            }
        }, listener::onError));
    }

    /**
     * Has the backend sign the strings of cloud storage requests: "DC" with JSON_PAYLOAD {"requests": [{"string",
     * "encrypted"}, ...]} (the blocks' dc.SignRequest); the reply's JSON_PAYLOAD {"responses": [{"signature", "expires",
     * "error"}, ...]} comes back as dc.SignResponse blocks in the same order; ERROR_TEXT fails.
     */
    public String sendDcRequest(utils.DelimitedVector blocks, final dc.SignCallback callback) {
        BaseRequest request = new BaseRequest("DC");
        try {
            JSONArray requests = new JSONArray();
            for (int i = 0; i < blocks.size(); i++) {
                requests.put(((dc.SignRequest) blocks.get(i)).toJson());
            }
            request.add(FieldTags.JSON_PAYLOAD.create(new JSONObject().put("requests", requests).toString()));
        } catch (JSONException e) {
            callback.onError(String.valueOf(e.getMessage()));
            return null;
        }
        return sendMessage(request, replyOrError(message -> {
            try {
                JSONArray responses = new JSONObject(FieldTags.JSON_PAYLOAD.getString(message.getFields())).getJSONArray("responses");
                utils.DelimitedVector result = new utils.DelimitedVector(responses.length());
                for (int i = 0; i < responses.length(); i++) {
                    result.add(dc.SignResponse.fromJson(responses.getJSONObject(i)));
                }
                callback.onResponse(result);
            } catch (JSONException | RuntimeException e) {
                callback.onError("bad sign reply: " + e.getMessage());
            }
        }, callback::onError));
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

        /** The order status screen may follow a submitted order (the allowed features' post order screen). */
        public boolean allowsOrderStatus() {
            return allowedFeatures.allowPostOrderScreen();
        }
    }

    private final SessionInfo sessionInfo = new SessionInfo();

    public SessionInfo sessionInfo() {
        return sessionInfo;
    }

    public SessionInfo session() {
        return sessionInfo;
    }

    /** The portfolio of that type that the app subscribes to. */
    public uportfolio.UPortfolio getPortfolio(uportfolio.UPortfolioType type) {
        return uportfolio.UPortfolio.forType(type);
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
        // the waiting requests fail first: the login command of a session that logged in fails no login (onFail)
        failAll(error.toString());
        authorized = false;
        secureSession = false;
        notifyConnectionListeners();
        com.connection.connect.ConnectionCallback callback = connectionCallback;
        if (callback != null) {
            callback.onDisconnected(null, connection);
        }
        atws.shared.app.BaseClient client = atws.shared.app.BaseClient.getInstance();
        if (client != null) {
            client.onDisconnected(error);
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

    private volatile login.ReadOnlyModeListener loginListener;

    /** Hears the read-only / read-write switches that a login reply brings; null for none. */
    public void setLoginListener(login.ReadOnlyModeListener listener) {
        loginListener = listener;
    }

    public static login.ReadOnlyModeListener getLoginListener(ConnectionController c) {
        return c.loginListener;
    }

    /** The login under way: its processor (ControlLoginHandler) takes the backend's login messages; null before one. */
    private volatile ControlLoginHandler loginProcessor;

    public ControlLoginHandler getLoginProcessor() {
        return loginProcessor;
    }

    /**
     * Starts the login of the user on the open connection: a login processor for the credentials takes over the
     * session's login, and the login's opening message goes out (its replies go to the processor).
     */
    public void startLogin(login.UserCredentials credentials, long timestamp, boolean compete, boolean firstTimeUser,
            String farm, boolean pendingLogin, boolean disableRedirect, atws.shared.app.AppWorkerThread worker,
            app.marketdata.MarketDataFlags flags, boolean flushTokens, int tokenLifetimeMinutes, db.ClientInfo clientInfo,
            boolean directDemo) {
        final ControlLoginHandler before = loginProcessor;
        final ControlLoginHandler processor = new ControlLoginHandler(this, credentials);
        // The login's auth parameters: the protocol header ("NS") fills them, the auth bytes go out as they say.
        processor.setAuthParams(new com.connection.auth2.MobileAuthParams());
        loginProcessor = processor;
        setUsername(this, credentials.getUserName());
        Logger2.log("ConnectionController.startLogin user=" + credentials.getUserName() + " farm=" + farm + " compete=" + compete
                + " pending=" + pendingLogin + " flush=" + flushTokens, true);
        keepAlive = compete;
        connectTime = System.currentTimeMillis();
        final login.LoginResponseHandler loginReplies = new login.LoginResponseHandler(processor);
        activeLoginCommand = new HeartbeatCallback() {
            /**
             * The login's messages come under its request id: "NS" the protocol parameters (NS_AUTH_START, AUTH = the
             * header), "XA" auth bytes (AUTH_DATA = Base64 of the message without its frame), "A" the login reply
             * (success, notice, warning or failure); the others (the account lists) are the login's allocation data.
             */
            @Override
            public void onMessage(FixMessage message) {
                if ("NS".equals(message.getType())) {
                    processor.onProtocolHeader(FieldTags.AUTH.getString(message.getFields()), new java.util.HashMap(), null, null);
                } else if ("XA".equals(message.getType())) {
                    processor.onMobileAuthMessage(utils.Base64Codec.decode(FieldTags.AUTH_DATA.getString(message.getFields())),
                            com.connection.auth2.MobileAuthParams.XYZAuthMessageType.KSMAG_ENCODED);
                } else if ("A".equals(message.getType())) {
                    // A reply that is neither the success nor a notice or warning refuses the login, and so does a notice
                    // of a competing session where the login doesn't compete (keepAlive, ControlLoginHandler.onNotice): its
                    // command stops waiting, so that the drop of the connection that follows doesn't fail the login a
                    // second time.
                    if (!FieldTags.LOGIN_SUCCEEDED.isSet(message.getFields()) && (!FieldTags.HAS_NOTICE.isSet(message.getFields()) || !keepAlive)
                            && FieldTags.WARNING_TEXT.get(message.getFields()) == null) {
                        callbacks.values().remove(this);
                    }
                    loginReplies.onMessage(message);
                } else {
                    processor.onLoginResponse(message);
                }
            }

            /** The connection dropped: the login fails, unless it is done (the drop of a logout, after the login). */
            @Override
            public void onFail(String reason) {
                if (!authorized) {
                    processor.onLoginFailure(new LoginFailureReason(reason));
                }
            }
        };
        if (!flushTokens && (com.connection.auth2.AuthenticationHandler.currentSessionToken() != null
                || credentials.hasTokenData() && credentials.getLoadedTokenDataList().getStTokenData() != null)) {
            // the session token of the login before is kept (a login from the login screen resets it), or the login
            // comes with the stored soft token (a new start, BaseMainLoginActivity.checkLogoutWithKeepTokens): the login
            // of a reconnect (ControlLoginHandler.onReconnect) resumes with it; its message goes out before the new
            // header, so it reads the parameters (the token mask, whose tokens it hashes) of the login before
            if (before != null && before.getMobileAuthParams() != null) {
                processor.setAuthParams(before.getMobileAuthParams());
            }
            processor.onReconnect();
        } else {
            sendMessage(login.LoginMessage.createInitMessage(), activeLoginCommand);
        }
    }

    /** The per-account data subscriptions of the session (orders.AccountRelatedDataManager). */
    public orders.AccountRelatedDataManager getAccountSubscriptions() {
        return orders.AccountRelatedDataManager.INSTANCE;
    }

    private volatile app.marketdata.DataSink rolloverProcessor;

    /**
     * Takes the backend's contract rolls of the session ("RL": one per rolled contract, CONIDEX_OLD -> CONIDEX; one
     * without CONIDEX ends the batch); null: they are dropped.
     */
    public void setRolloverProcessor(app.marketdata.DataSink sink) {
        rolloverProcessor = sink;
    }

    /** Sets the login processor that hears the session's login messages; null detaches it, as at logout. */
    public void setSessionCallback(ControlLoginHandler processor) {
        loginProcessor = processor;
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
     * the JSON in JSON_PAYLOAD. One command per id: a new one replaces the command of the same id.
     */
    public void setCommand(melneno.WebDrivenCommand command) {
        if (command != null) {
            for (Object c : commands) {
                if (java.util.Objects.equals(((melneno.WebDrivenCommand) c).id(), command.id())) {
                    commands.remove(c);
                }
            }
            commands.add(command);
        }
    }

    public void unsetCommand(Object command) {
        commands.remove(command);
    }

    /** The names the web app subscriptions register their command under (setCommand / unsetCommand). */
    public void addWebDrivenCommand(melneno.WebDrivenCommand command) {
        setCommand(command);
    }

    public void removeWebDrivenCommand(Object command) {
        unsetCommand(command);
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
            record.delegate.setSecurityTypeCode(secType.getCode());
        }
        return record;
    }

    /** The record of the selected contract (createRecord of its contract). */
    public Record createRecordFromParams(app.contract.select.ContractSelectedParcelable params) {
        return createRecord(params.getContract());
    }

    /** The session of the app's client, or null without one. */
    public account.session.UserSession getSessionOrNull() {
        atws.shared.app.BaseClient client = atws.shared.app.BaseClient.getInstance();
        return client != null ? client.getTokenManager() : null;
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

    /** The record of the contract (conid or conidex), made if there is none (findRecord). */
    public Record getRecord(String conidEx) {
        return createRecordForConid(conidEx);
    }

    /** The record of the contract under the name (a session or position suffix; null for the plain one). */
    public Record getRecord(ConidExchange contract, String name) {
        return createRecordWithName(contract, name);
    }

    /** The record of the contract for the session, made if there is none (createRecordWithSession). */
    public Record getRecord(ConidExchange contract, app.contracts.SecType secType, String session) {
        return createRecordWithSession(contract, secType, session);
    }

    /** The store of the real time records: this controller's records (getRecord). */
    public ConnectionController getMbuRealTimeOrders() {
        return this;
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
        record.snapshotInProgress().set(true);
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

    /**
     * Ends the contract's earlier market data (requestSnapshotById) before an order entry asks for it
     * anew; its record is marked outdated, so the next snapshot goes out.
     */
    public void cancelOrder(String conidEx) {
        requestSnapshotById(conidEx);
    }

    /** Ends the contract's market data when the order entry goes away (as cancelOrder). */
    public void cancelOrderByWrapper(String conidEx) {
        requestSnapshotById(conidEx);
    }

    /**
     * The order entry's order details of the contract: its record is subscribed with the short
     * order details field (ORDER_DETAILS_SHORT) until unsubscribeOrderDetails.
     */
    public void subscribeOrderDetails(String conidEx) {
        Record record = createRecordForConid(conidEx);
        recordsByServerId.put(record.getServerId(), record);
        BaseRequest msg = recordMessage(record, "S");
        msg.add(FieldTags.FIELDS.of(String.valueOf(FieldTags.ORDER_DETAILS_SHORT.getId())));
        sendMessage(msg);
    }

    /** Ends the subscription of subscribeOrderDetails; nothing when the contract has no record. */
    public void unsubscribeOrderDetails(String conidEx) {
        requestSnapshotById(conidEx);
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
     * Asks for the companies that the user holds and may swap ("SW", the swap holdings screen). The reply's
     * JSON_PAYLOAD is {"contracts": [{"conidEx", "symbol", "description", "secType"}]}; none (empty) reaches the
     * listener as the no-details message, a failure as its text.
     */
    public void sendRequest(final app.contracts.ContractDetailsCallbacks.Listener listener) {
        final app.contracts.ContractDetailsCallbacks callbacks = new app.contracts.ContractDetailsCallbacks(listener);
        sendMessage(new BaseRequest("SW"), new HeartbeatCallback() {
            @Override
            public void onMessage(FixMessage message) {
                String error = FieldTags.ERROR_TEXT.getString(message.getFields());
                if (error != null) {
                    callbacks.onStatus(error);
                    return;
                }
                try {
                    String json = FieldTags.JSON_PAYLOAD.getString(message.getFields());
                    callbacks.deliver(json == null ? null : new JSONObject(json), message);
                } catch (JSONException e) {
                    callbacks.onStatus("bad reply: " + e.getMessage());
                }
            }

            @Override
            public void onFail(String reason) {
                callbacks.onStatus(reason);
            }
        });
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

    /** The app runs as the standalone PDF app (its login screen is PdfContractActivity, and it never navigates); this build does not. */
    private static volatile boolean pdfMode;

    public static boolean isPdfMode() {
        return pdfMode;
    }

    /** The login event goes to the analytics (with the user name obfuscated); off unless switched on. */
    private volatile boolean analyticsEnabled;

    public boolean isAnalyticsEnabled() {
        return analyticsEnabled;
    }

    /** The screens the login opened are up (the last step before the login's finish). */
    private volatile boolean navigationReady;

    public void onNavigationReady() {
        navigationReady = true;
        Logger2.log("ConnectionController: navigation ready after login", true);
    }

    /** The session's cloud keeping of the user's lists (its restrictions' cloud flag). */
    public SessionRestrictions fenleMex() {
        return restrictions;
    }
}
