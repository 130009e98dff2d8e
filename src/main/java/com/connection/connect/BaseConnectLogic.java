package com.connection.connect;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import common.HostPort;
import text.Logger;
import text.PingParams;

/**
 * How a connection finds its backend: the redirect hosts it may keep in the settings, the
 * connect state the app shares, and the ping that checks that the server can be reached. The
 * app's own connection uses the plain logic (getInstance); other channels subclass it.
 */
public class BaseConnectLogic implements ConnectLogic {
    private static final ConnectState CONNECT_STATE = new ConnectState();
    private static BaseConnectLogic s_instance;

    /** A setting that keeps the redirect host of one kind of server. */
    public static class RedirectHost {
        public final ConnectionType type;
        public final String key;
        public final String defaultHost;

        public RedirectHost(ConnectionType type, String key, String defaultHost) {
            this.type = type;
            this.key = key;
            this.defaultHost = defaultHost;
        }

        public String key() {
            return key;
        }
    }

    /** The redirect hosts of the app's own connection. */
    public static final RedirectHost[] REDIRECT_HOSTS = new RedirectHost[]{
            new RedirectHost(ConnectionType.PAID, "REDIRECT_HOST_FOR_PAID", DefaultHosts.PAID.getHost()),
            new RedirectHost(ConnectionType.DEMO, "REDIRECT_HOST_FOR_DEMO", DefaultHosts.DEMO.getHost())
    };

    public final boolean allowHotbackup;
    public final boolean accessExtraRegion;
    public final Logger logger;
    private volatile String redirectHost;
    private volatile String proxyHost;
    private ScheduledExecutorService pinger;
    private ScheduledFuture pingTask;
    private int pings;

    public BaseConnectLogic(boolean allowHotbackup, boolean accessExtraRegion, Logger logger) {
        this.allowHotbackup = allowHotbackup;
        this.accessExtraRegion = accessExtraRegion;
        this.logger = logger;
    }

    public static ConnectState connectState() {
        return CONNECT_STATE;
    }

    /** The logic of the app's own connection. */
    public static synchronized BaseConnectLogic getInstance() {
        if (s_instance == null) {
            s_instance = new BaseConnectLogic(false, false, text.Log2.getLogger());
        }
        return s_instance;
    }

    public static BaseConnectLogic instance() {
        return getInstance();
    }

    /**
     * "host:port" or "host" (port 4001); null for empty text, an exception for a bad port.
     */
    public static HostPort parseHostPort(String hostPort) {
        if (hostPort == null || hostPort.trim().length() == 0) {
            return null;
        }
        ConnectionParams p = ConnectionParams.forHostPort(null, hostPort.trim());
        if (p.host.length() == 0 || p.port <= 0 || p.port > 65535) {
            throw new IllegalArgumentException("bad host:port '" + hostPort + "'");
        }
        return new HostPort(p.host, p.port);
    }

    /** Ping settings are usable only when valid; the outcome is logged under the tag. */
    public static boolean validatePingParams(String tag, PingParams params, boolean demoMode) {
        boolean ok = params != null && params.isValid();
        text.Log2.getLogger().log(tag + (demoMode ? " (demo)" : "") + ": " + params + (ok ? "" : " invalid"));
        return ok;
    }

    public String getTagPrefix() {
        return "CONNECT-";
    }

    public RedirectHost[] getRedirectHosts() {
        return REDIRECT_HOSTS;
    }

    /** A setting kept by the app; the plain logic keeps none. */
    public String getPersistedValue(String key) {
        return null;
    }

    @Override
    public String getProductName() {
        return "tws";
    }

    /**
     * The redirect host set for the servers of the type (this run's, else the persisted one), else
     * the backend setting of DefaultHosts, resolved.
     */
    @Override
    public String currentHost(ConnectionType type) {
        ConnectionType serverType = ConnectionType.toServerType(withConnectionParams(type));
        String host = isRedirectEnabled() ? redirectHost : null;
        for (RedirectHost rh : getRedirectHosts()) {
            if (rh.type == serverType && host == null) {
                host = getPersistedValue(rh.key);
            }
        }
        // the default is read now: the setting may have changed since the hosts were listed
        return resolveHost(host != null && host.length() > 0 ? host : DefaultHosts.of(serverType).getHost(), serverType);
    }

    /** Called when the backend reports the session; the plain logic keeps nothing of it. */
    public void onSessionChanged(String farm, String sessionId, long lastBulletinTs) {
    }

    @Override
    public long getRetryDelay() {
        return 5000L;
    }

    public boolean isRedirectEnabled() {
        return true;
    }

    public void applyHost(String host) {
        setRedirectHost(host);
    }

    public void applyHostPair(String hostConnection, String hostHealthCheck) {
        applyHost(hostConnection);
    }

    @Override
    public boolean isAutoConnect() {
        return false;
    }

    public boolean isTradingAllowed() {
        return true;
    }

    public boolean isProxyRequired(String hostPort) {
        return proxyHost != null;
    }

    public boolean allowsRedirect() {
        return true;
    }

    public ConnectionType withConnectionParams(ConnectionType type) {
        return type;
    }

    public boolean isAccountActive() {
        return true;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public boolean isDemoMode() {
        return false;
    }

    public void setProxyHost(String host) {
        proxyHost = host;
    }

    /** Connects to this host from now on, as the backend redirected. */
    public void setRedirectHost(String host) {
        redirectHost = host;
        if (this == s_instance) {
            CONNECT_STATE.setHost(host);
        }
        logger.log(getTagPrefix() + "redirect host=" + host, true);
    }

    public String resolveHost(String imdgHost, ConnectionType ct) {
        return imdgHost;
    }

    public boolean isPingEnabled() {
        return false;
    }

    public long getPingDelay() {
        return 60000L;
    }

    public void onPingCompleted() {
    }

    public boolean checkPingParams(PingParams params) {
        return validatePingParams(getTagPrefix() + "PingParams", params, isDemoMode());
    }

    public boolean isHostValid(String host) {
        try {
            return parseHostPort(host) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Forgets this run's redirect host: the setting or the default counts again. */
    public void refresh() {
        redirectHost = null;
    }

    /**
     * Starts the ping where it is enabled: every interval a socket is opened to the current host
     * and closed; each success is reported through onPingCompleted.
     */
    @Override
    public synchronized void start() {
        if (!isPingEnabled() || pingTask != null) {
            return;
        }
        HostPort hp = parseHostPort(currentHost(ConnectionType.PAID));
        long delay = getPingDelay() > 0 ? getPingDelay() : 60000L;
        final PingParams params = new PingParams(hp.getHost(), hp.getPort(), delay);
        if (!checkPingParams(params)) {
            return;
        }
        pinger = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, getTagPrefix() + "ping");
            t.setDaemon(true);
            return t;
        });
        pingTask = pinger.scheduleWithFixedDelay(() -> ping(params), 0, delay, TimeUnit.MILLISECONDS);
    }

    public boolean ping(PingParams params) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(params.getHost(), params.getPort()), Connection.CONNECT_TIMEOUT);
            synchronized (this) {
                pings++;
            }
            onPingCompleted();
            return true;
        } catch (IOException e) {
            logger.log(getTagPrefix() + "ping failed: " + e.getMessage());
            return false;
        }
    }

    @Override
    public synchronized void stop() {
        if (pingTask != null) {
            pingTask.cancel(false);
            pinger.shutdown();
            pingTask = null;
            pinger = null;
        }
    }

    /** A login is under way: one more attempt. */
    public void onLoginStarted() {
        CONNECT_STATE.attempts++;
    }

    /** Logged in: the attempts and the last error are forgotten. */
    public void onLogin() {
        CONNECT_STATE.clear();
    }

    public void logState() {
        logger.log(getTagPrefix() + "state: " + CONNECT_STATE + " host=" + currentHost(ConnectionType.PAID) + " pings=" + pings, true);
    }
}
