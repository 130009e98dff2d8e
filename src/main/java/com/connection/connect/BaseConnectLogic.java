package com.connection.connect;

/**
 * How a connection finds its backend: the redirect hosts it may keep in the settings, and the
 * connect state the app shares.
 */
public abstract class BaseConnectLogic {
    private static final ConnectState CONNECT_STATE = new ConnectState();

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

    public static ConnectState connectState() {
        return CONNECT_STATE;
    }
}
