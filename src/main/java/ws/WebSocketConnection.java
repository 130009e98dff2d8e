/*
 * Keeps one WebSocket link open and routes each incoming frame to a registered service chosen by
 * its x-target header. Connecting is a chain of steps on a single-threaded executor:
 * startConnecting moves DISCONNECTED to CONNECTING, authenticateAndConnect gets an SSO user id and
 * token, requestRestApi resolves the host from cached links, and connectSocket opens the socket
 * with OkHttp. Listener callbacks arrive on OkHttp threads and are handed to the executor through
 * runTask, so state changes, message dispatch and writes run one at a time in order. After a
 * disconnect, services are told, the HTTP client is released and a reconnect thread retries after
 * a growing delay, but only while the control connection is up and some service has commands.
 */
package ws;

import com.connection.connect.DisconnectError;

import control.ConnectionController;
import control.LinksCache;

import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.text.ParseException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import app.links.LinkItem;
import app.links.LinksCallback;
import app.wsmessage.ConnectionCallback;
import app.wsmessage.ParsedMessage;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import ssoserver.ServerRequest;
import ssoserver.SsoCallback;

import text.StringUtils;

import utils.AlertManager;
import utils.ListenerList;
import utils.TaggedLogger;

import ws.services.BaseWebSocketService;

public class WebSocketConnection {

    public final TaggedLogger logger = new TaggedLogger("WS-Connection");

    /**
     * Set by connectSocket and nulled by dropConnection; readers copy it to a local first because
     * another thread may null it between the check and the use.
     */
    public WebSocket webSocket;
    /**
     * Created lazily by ensureExecutor; creation, shutdown and task submission all hold lock.
     * While it is null, runTask logs an error and drops the task.
     */
    public ExecutorService executor = null;
    public final Object lock = new Object();

    /**
     * Client that opened webSocket, kept so shutdownHttpClient can stop its dispatcher threads.
     */
    public OkHttpClient okHttpClient;

    /**
     * Receives a ConnectionCallback each time setState actually changes the state.
     */
    public final ListenerList eventQueue = new ListenerList();

    public interface StateListener {
        void onStateChanged(State newState);
    }

    public WebSocketConnection(){

    }

    /**
     * Keyed by service name, and onSocketMessage looks services up by the frame's x-target, so a
     * service only gets messages whose x-target equals its name.
     */
    public final Map<String, BaseWebSocketService> services = new ConcurrentHashMap();

    public void addService(BaseWebSocketService service) {
        String name = service.getServiceName();

        if (ConnectionController.isExtLogEnabled()) {
            logger.log(".addServiceIfNeeded name=" + name + "; service=" + service);
        }

        // putIfAbsent keeps the first service registered under a name; a later one with the same
        // name is not stored.
        BaseWebSocketService exists = services.putIfAbsent(name, service);

        if (ConnectionController.isExtLogEnabled()) {
            if (exists == null) {
                logger.log(".addServiceIfNeeded service with name=" + name + " added");
            } else {
                logger.log(".addServiceIfNeeded service with name=" + name + " already exist");
            }
        }
    }



    public enum State {
        CONNECTING, CONNECTED, DISCONNECTED,ERROR
    }
    public State state = State.DISCONNECTED;

    public State getState() {
        return state;
    }

    /**
     * Returns true only on a real change, which callers use to start follow-up work once; setting
     * the current state again dispatches nothing.
     */
    public final boolean setState(State newState){
        logger.log(".setState: currentState="+state+" -> state="+newState);

        if(state != newState){
            state = newState;
            eventQueue.dispatch(new ConnectionCallback(this));
            return true;
        }else{
            return false;
        }
    }

    public static void notifyListenerOf(WebSocketConnection connection, StateListener aStateListener) {
        connection.notifyListener(aStateListener);
    }

    public final void notifyListener(StateListener aStateListener) {
        aStateListener.onStateChanged(state);
    }

    public static final AtomicInteger threadCounter = new AtomicInteger();//for ReconnectThread naming

    /**
     * The executor is stopped first so no queued task runs during teardown, and eventQueue is
     * cleared before setState, so the final DISCONNECTED change reaches no listener.
     */
    public void cleanup() {
        logger.log(".cleanup");

        if (executor != null) {
            synchronized (lock) {
                executor.shutdownNow();
                executor = null;
            }
        }

        eventQueue.clear();

        shutdownHttpClient();
        setState(State.DISCONNECTED);

        // Checked again under the same monitor scheduleReconnect uses, so a thread it starts
        // concurrently is either stopped here or not yet assigned.
        if (reconnectThread != null) {
            synchronized (ReconnectThread.class) {
                if (reconnectThread != null) {
                    reconnectThread.stopThread();
                    reconnectThread = null;
                }
            }
        }

        for(BaseWebSocketService service : services.values()){
            service.cleanup();
        }
        services.clear();
    }

    public TaggedLogger getLogger() {
        return logger;
    }

    /**
     * One-shot switch: connectSocket appends a character to the next token it sends and then
     * clears this flag.
     */
    public static boolean debugInvalidToken = false;

    /**
     * Synchronized so two callers cannot both pass the DISCONNECTED check; ensureExecutor runs
     * first because runTask drops tasks while no executor exists, as after cleanup.
     */
    public synchronized void startConnecting() {
        logger.log(".startConnecting: m_state="+state);
        ensureExecutor();

        if (state == State.DISCONNECTED) {
            if (setState(State.CONNECTING)) {
                runTask(this::authenticateAndConnect);
            }
        } else {
            logger.log(".startConnecting ignored since m_state=" + state);
        }
    }

    public final void authenticateAndConnect() {
        logger.log(".startConnection2: m_state="+state+"; m_renewToken="+renewToken);
        SsoCallback ssoCallback = new SsoCallback() {

            // Guards against the SSO layer calling back more than once: only the first token is
            // used, and later callbacks are logged and ignored.
            public boolean active = true;

            @Override
            public void onError(String aMessage) {
                logger.err(".startConnection2.onSsoError: error="+aMessage+"; m_active="+active);

                if(active) {
                    // ERROR is a state of its own, so the scheduled onSocketDisconnected still
                    // sees a change to DISCONNECTED and can schedule a reconnect.
                    if (setState(State.ERROR)) {
                        runTask(WebSocketConnection.this::onSocketDisconnected);
                    }
                }else{
                    logger.log(".startConnection2.onSsoError: inactive - ignore duplicate onSSOError call");
                }
            }

            @Override
            public void onReceived(String aXyzAbUserId, String aXyzAbToken) {
                logger.log(".startConnection2 onSSOReceived: userId="+aXyzAbUserId+" xyzabToken="+(aXyzAbToken == null ? null : "***")+"; m_active="+active);
                if(active) {
                    active = false;
                    // Cleared once a token arrives, so a forced renewal after a 401 happens for
                    // one attempt only.
                    renewToken = false;
                    // The socket is opened from a separate executor task rather than on the thread
                    // that delivered the SSO result.
                    runTask(()->connectWith(aXyzAbUserId, aXyzAbToken));
                }else{
                    logger.log(".startConnection2.onSSOReceived: inactive - ignore duplicate onSSOReceived call");
                }
            }

            public final void connectWith(String aXyzAbUserId, String aXyzAbToken) {
                requestRestApi(aXyzAbUserId, aXyzAbToken);
            }
        };
        AlertManager.requestSso(ssoCallback, renewToken);
    }

    /**
     * Both the error callback and an empty resolved link fall back to DEF_HOST, so a link lookup
     * failure never stops the connection attempt.
     */
    public final void requestRestApi(String aXyzAbUserId, String aXyzAbToken) {
        logger.log(".startConnection3 request REST_API...");
        LinksCache.getInstance().requestLinks("rest_api", new LinksCallback() {
            @Override
            public void onError(String s) {
                reportError(".startConnection3 error requesting REST_API links: " + s + "; fallback to def url: " + DEF_HOST );
            }

            public final void reportError(String s) {
                logger.err(s);
                connectSocket(aXyzAbUserId, aXyzAbToken, DEF_HOST);
            }

            @Override
            public void deliver(Map map) {
                LinkItem linkItem = LinksCache.firstLink("rest_api", map);
                String resolvedUrl = linkItem != null ? linkItem.getResolvedUrl() : null;
                logger.log(".startConnection3.requestLinks requestLinks="+linkItem+"; url="+resolvedUrl);
                if (StringUtils.isNotEmpty(resolvedUrl)) {
                    connectSocket(aXyzAbUserId, aXyzAbToken, resolvedUrl);
                } else {
                    reportError(".startConnection3 error:  provided link does not contain REST_API link; fallback to def url: " + DEF_HOST);
                }
            }
        });
    }

    private static final String DEF_HOST = "https://api.trading.example";
    /**
     * Only host and port are taken from baseUrl; scheme and path are replaced. For an https base
     * with no explicit port, getPort returns -1, getDefaultPort gives 443, and the endpoint
     * becomes wss, the host, port 443 and /tws.proxy/ws.
     */
    public final void connectSocket(String aXyzAbUserId, String aXyzAbToken, String baseUrl) {
        logger.log(".startConnection4. baseUrl: "+baseUrl);
        String host;
        int port;
        try {
            URL baseFixedUrl = new URL(baseUrl);
            host = baseFixedUrl.getHost();
            port = baseFixedUrl.getPort();
            if (port == -1) {
                port = baseFixedUrl.getDefaultPort();
            }
        } catch (MalformedURLException e) {
            // Drops the scheme prefix from DEF_HOST to get a bare host name, with port fixed at
            // 443.
            host = DEF_HOST.substring(DEF_HOST.indexOf("://") + 3);
            port = 443;
            logger.err(".startConnection4. error parsing baseUrl="+baseUrl+", fallback to def parameters: host="+host+"; port="+port);
        }

        String baseUrl2 = "wss://" + host + ":" + port + "/tws.proxy/ws";
        logger.log(".startConnection4. endpointUrl: "+baseUrl2);

        // A new client per attempt; it is stored in okHttpClient only after the socket is
        // requested, so shutdownHttpClient releases the one in use.
        OkHttpClient client = new OkHttpClient();
        String xyzabToken = aXyzAbToken;

        if(debugInvalidToken){
            logger.log(" debug using invalid xyzabToken");
            xyzabToken += "?";
            debugInvalidToken = false;
        }

        // Authentication rides on handshake headers: the configured service name, the SSO user id
        // and the token.
        Request.Builder requestBuilder = new Request.Builder()
                .url(baseUrl2)
                .header("X-SERVICE", ServerRequest.config.getService())
                .header("X-USERID", aXyzAbUserId)
                .header("X-XYZAB", xyzabToken);

        String userAgentstr = System.getProperty("http.agent");

        if(ConnectionController.isExtLogEnabled()){
            logger.log(" System[http.agent]="+ userAgentstr);
        }

        // Sets User-Agent only when the system property is non-empty; otherwise OkHttp sends its
        // own default.
        if(StringUtils.isNotEmpty(userAgentstr)) {
            requestBuilder.header("User-Agent", userAgentstr);
        }

        Request request = requestBuilder.build();

        WebSocketListener webSocketListener = new IntOkHttpWebSocketListener();
        // Returns at once; whether the socket opens is reported later through onOpen or onFailure
        // on the listener.
        webSocket = client.newWebSocket(request, webSocketListener);
        okHttpClient = client;
    }

    /**
     * Only cancels the socket; it does not change the state directly.
     */
    public void onControlDisconnected(DisconnectError connectionError) {
        logger.log(".onControlDisconnected error="+connectionError);
        dropConnection();
    }

    public void onUserLoggedIn() {
        logger.log(".onUserLoggedIn");
        // Avoids opening a socket no service would use.
        if (hasActiveCommands()) {
            startConnecting();
        } else {
            logger.log(".onUserLoggedIn no active commands - skipped connecting");
        }
    }

    /** Runs the task on the connection's single-threaded executor. */
    public final void runTask(final Runnable aRunnable) {
        // Holding lock keeps submission from racing cleanup, which shuts the executor down and
        // nulls it under the same lock.
        synchronized (lock) {
            if (executor != null) {
                executor.execute(aRunnable);
            } else {
                logger.err(".scheduleTaskExec can't execute task. Executor is null.");
            }
        }
    }

    public class IntOkHttpWebSocketListener extends WebSocketListener {

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            logger.log("IntOkHttpWebSocketListener.onClosed: code=" + code + "; reason=" + reason);
            // Skipped after cleanup, when no executor exists, so a late close neither logs a
            // dropped task nor triggers reconnect handling.
            if(executor != null) {
                runTask(WebSocketConnection.this::onSocketDisconnected);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            logger.log("IntOkHttpWebSocketListener.onClosing: code=" + code + "; reason=" + reason);
            // Answers the peer's close with normal closure code 1000 to finish the closing
            // handshake.
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {//error or disconnection
            // Socket errors are logged briefly; a ProtocolException with a 401 response sets
            // renewToken so the next authenticateAndConnect asks the SSO layer for a fresh token;
            // anything else is logged with its stack trace.
            if(t instanceof SocketException){
                logger.log("IntOkHttpWebSocketListener.onFailure: response=" + response + "; t=" + t );
            }else if(t instanceof ProtocolException){
                logger.log("IntOkHttpWebSocketListener.onFailure: response=" + response + "; t=" + t);
                if(response != null && response.code() == 401){
                    logger.log("401 Unauthorized response; will renew sso Token on reconnect");
                    renewToken = true;
                }
            }else{
                logger.err("IntOkHttpWebSocketListener.onFailure: response=" + response + "; t=" + t ,t);
            }

            if(executor != null) {
                runTask(WebSocketConnection.this::onSocketDisconnected);
            }

            // Every failure is recorded with the socket's URL, plus status code and message, both
            // null when no HTTP response arrived.
            ConnectionController.getInstance().getOrderCache()
                    .recordConnectionFailure(webSocket.request().url().toString()
                    ,response == null ? null : Integer.toString(response.code())
                    ,response != null ? response.message() : null);

        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {//message
            logger.log("IntOkHttpWebSocketListener.onMessage: text=" + text);
            // Dispatch happens on the executor, keeping messages in arrival order with the state
            // changes queued there.
            runTask(()-> dispatchMessage(text));
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {//opened
            if(ConnectionController.isExtLogEnabled()) {
                logger.log("IntOkHttpWebSocketListener.onOpen: ");
                logger.log(" webSocket=" + webSocket);
                logger.log(" response=" + response);
            }

            runTask(WebSocketConnection.this::onSocketConnected);
        }

        public final void dispatchMessage(String s) {
            onSocketMessage(s);
        }

    }


    //SSO

    public boolean renewToken = false;

    /** Can be called from any thread */
    public void sendMessage(final StompRequest stompRequest) {
        logger.log(".sendMessage message="+stompRequest);

        // Checked now to fail early; writeMessage checks again because the socket may be dropped
        // before the queued task runs.
        WebSocket ws = webSocket;
        if (ws != null) {
            runTask(()-> writeMessage(stompRequest));
        } else {
            logger.err(".sendMessage: unable to sent message - null webSocket");
        }
    }

    public BaseWebSocketService getService(String aServiceName) {
        return services.get(aServiceName);
    }


    /**
     * One-shot thread: it sleeps reconnectDelay, then calls startConnecting only if it was not
     * stopped and the control connection is up. stopThread interrupts the sleep, so a stopped
     * thread logs the interruption and ends.
     */
    public class ReconnectThread extends Thread {
        public boolean active = true;

        public ReconnectThread() {
            super("WsSocketReconnectionThread-" + threadCounter.getAndIncrement());
            if(ConnectionController.isExtLogEnabled()){
                logger.log(" "+getName()+" created");
            }
        }

        public void stopThread() {
            logger.log(" " + getName() + " stopThread() m_active=" + active);
            if (active) {
                active = false;
                interrupt();
            }
        }

        @Override
        public void run() {
            try {
                logger.log(" " + getName() + " run()  sleep "+ (reconnectDelay)+"ms...");
                Thread.sleep(reconnectDelay);
                if (active) {
                    if (ConnectionController.getInstance().isConnected()) {
                        // startConnecting ignores the call unless the state is DISCONNECTED, so a
                        // stale retry after a successful connect does nothing.
                        startConnecting();
                    } else {
                        logger.log(" do nothing - Control is not connected");
                    }
                } else {
                    logger.log(" do nothing - WsSocketReconnectionThread is inactive");
                }
                active = false;
            } catch (InterruptedException e) {
                logger.err(" " + getName() + " interrupted");
            }

        }
    }



    public ReconnectThread reconnectThread;
    /**
     * Grows by scheduleReconnect and is reset to 0 by onSocketConnected.
     */
    public long reconnectDelay = 0;

    /**
     * Each call adds one second up to a 30-second cap: from 0 the first retry waits 1000 ms, the
     * second 2000 ms, and from the thirtieth on 30000 ms. Any pending thread is stopped first, so
     * at most one retry is waiting.
     */
    public final void scheduleReconnect() {
        long newReconnectTimeout = reconnectDelay + 1000;
        if (newReconnectTimeout > 30_000) {
            newReconnectTimeout = 30_000;
        }
        logger.log(" reconnectTimeout: " + reconnectDelay + " -> " + newReconnectTimeout);
        reconnectDelay = newReconnectTimeout;

        synchronized (ReconnectThread.class) {
            if (reconnectThread != null) {
                reconnectThread.stopThread();
            }
            reconnectThread = new ReconnectThread();
            reconnectThread.start();
        }
    }

    /**
     * Double-checked under lock so concurrent callers create only one executor.
     */
    public final void ensureExecutor() {
        if (executor == null ) {
            synchronized (lock) {
                if (executor == null) {
                    executor = Executors.newSingleThreadExecutor();
                }
            }
        }
    }

    /**
     * Cancels any open socket first, then calls shutdown rather than shutdownNow on the
     * dispatcher, so queued work is not interrupted but no new calls are accepted.
     */
    public final void shutdownHttpClient() {
        if(okHttpClient != null) {
            if(ConnectionController.isExtLogEnabled()) {
                logger.log(".shutdownHttpClient shutdown old OkHttpClient");
            }
            if(webSocket != null) {
                dropConnection();
            }

            ExecutorService exec = okHttpClient.dispatcher().executorService();

            exec.shutdown();
            okHttpClient = null;
        }
    }

    public final void onSocketConnected() {
        logger.log(".onSocketConnected");
        // Resets the backoff so the next outage starts again at one second.
        reconnectDelay = 0;
        setState(State.CONNECTED);
        for(BaseWebSocketService service : services.values()) {
            service.onSocketConnected();
        }
    }

    /**
     * Runs on the executor. Services learn of the loss before the client is released, and the
     * reconnect decision comes last.
     */
    public final void onSocketDisconnected() {
        logger.log(".onSocketDisconnected");
        setState(State.DISCONNECTED);
        for(BaseWebSocketService service : services.values()) {
            service.onSocketDisconnected();
        }

        shutdownHttpClient();

        // No reconnect while the control connection is down or no service has commands.
        if(ConnectionController.getInstance().isConnected()){
            if (hasActiveCommands()) {
                scheduleReconnect();
            } else {
                logger.log(".onSocketDisconnected skipped reconnecting since no active ws commands");
            }
        }else{
            logger.log(".onSocketDisconnected skipped reconnecting since Control is not connected");
        }
    }

    /**
     * Stops at the first service with commands; with no services it returns false.
     */
    public final boolean hasActiveCommands() {
        for (BaseWebSocketService service : services.values()) {
            if (service.hasCommands()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nulling the field makes sendMessage and writeMessage log instead of sending until
     * connectSocket sets a new socket.
     */
    public void dropConnection() {
        WebSocket ws = webSocket;
        if (ws != null) {
            logger.log(".dropConnection() cancelling webSocket...");
            ws.cancel();
            webSocket = null;
        } else {
            logger.log(".dropConnection() do nothing: state=" + getState() + "; m_webSocket=" + ws);
        }
    }


    public final void writeMessage(StompRequest aMessage) {
        // Framing happens on the executor thread, just before the send.
        String request = aMessage.toFrame();
        logger.log(".sendMessage str=" + request);
        WebSocket ws = webSocket;
        if (ws != null) {
            ws.send(request);
        } else {
            logger.err(".writeMessage: unable to send message - null webSocket; message=" + request);
        }
    }

    /**
     * Frames that fail to parse, lack x-target or name an unregistered target are logged and
     * dropped; none reach a service.
     */
    public final void onSocketMessage(String stompFrame) {

        if(ConnectionController.isExtLogEnabled()){
            logger.log(".onSocketMessage");
        }

        ParsedMessage msg;
        try {
            msg = new ParsedMessage(stompFrame);
        } catch (ParseException e1) {
            logger.err(".onSocketMessage StompMessage parse error: " + e1.getMessage() + "; for text: " + stompFrame, e1);
            return;
        }

        String xTarget = msg.getHeader(StompRequest.HEADER_TARGET);

        if(ConnectionController.isExtLogEnabled()) logger.log(" topic="+xTarget);

        if (StringUtils.isNotEmpty(xTarget)) {
            BaseWebSocketService service = services.get(xTarget);
            if (service != null) {
                service.onMessage(msg);
            } else {
                logger.err(".onSocketMessage StompMessage for unknown x-target: " + xTarget + "; for text: " + stompFrame);
            }
        }else{
            logger.err(".onSocketMessage StompMessage has no x-target header: " + stompFrame);
        }
    }
}
