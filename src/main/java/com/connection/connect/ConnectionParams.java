package com.connection.connect;

/**
 * The parameters of one connection to the backend: host, port and the farm to log in to.
 */
public class ConnectionParams {
    public final String farmName;
    public final String host;
    public final int port;
    public final Object option;
    public final boolean ssl;
    /** The user and password of a farm's own login (auth2.SimpleAuthHandler); null when none. */
    public String userName;
    public String password;

    public ConnectionParams(String farmName, String host, int port, Object option, boolean ssl) {
        this.farmName = farmName;
        this.host = host;
        this.port = port;
        this.option = option;
        this.ssl = ssl;
    }

    /**
     * Parameters for "host:port" text; without a port, 4001.
     */
    public static ConnectionParams forHostPort(String farmName, String hostPort) {
        int i = hostPort.lastIndexOf(':');
        return i < 0 ? new ConnectionParams(farmName, hostPort, 4001, null, false)
                : new ConnectionParams(farmName, hostPort.substring(0, i), Integer.parseInt(hostPort.substring(i + 1)), null, false);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int port() {
        return port;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getFarmName() {
        return farmName;
    }

    @Override
    public String toString() {
        return "ConnectionParams[" + host + ":" + port + " farm=" + farmName + "]";
    }
}
