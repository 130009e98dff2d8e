package com.connection.connect;

/**
 * Where the app connects and how its attempts went. The address is the redirect host the backend
 * gave, else the setting of DefaultHosts (this machine unless set otherwise).
 */
public class ConnectState implements ConnectionManager {
    public volatile String redirectHost;
    public int attempts;
    public String lastError;

    @Override
    public ConnectionParams createParams(ConnectionType serverType, String farm, boolean forApiClient) {
        String hostPort = redirectHost != null ? redirectHost : DefaultHosts.of(serverType).getHost();
        return ConnectionParams.forHostPort(farm, hostPort);
    }

    @Override
    public void setHost(String hostPort) {
        redirectHost = hostPort;
    }

    /**
     * Back to the configured address, attempts forgotten.
     */
    @Override
    public void reset() {
        redirectHost = null;
        clear();
    }

    /**
     * Forgets the attempts and the last error, after a successful login.
     */
    public void clear() {
        attempts = 0;
        lastError = null;
    }

    @Override
    public String toString() {
        return "ConnectState[" + (redirectHost != null ? redirectHost : "default") + " attempts=" + attempts
                + (lastError == null ? "" : " " + lastError) + "]";
    }
}
