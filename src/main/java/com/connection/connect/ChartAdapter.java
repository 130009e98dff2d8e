package com.connection.connect;

/**
 * The parameters of one connection to the backend: where to connect and for which farm.
 */
public class ChartAdapter {
    public final ConnectionType type;
    public final String host;
    public final String farmName;

    public ChartAdapter(ConnectionType type, String host, String farmName) {
        this.type = type;
        this.host = host;
        this.farmName = farmName;
    }

    /**
     * "host:port".
     */
    public String getHost() {
        return host;
    }

    public String getHostName() {
        int i = host.lastIndexOf(':');
        return i < 0 ? host : host.substring(0, i);
    }

    /**
     * The port after the last ':'; 4001 when none is given.
     */
    public int getPort() {
        int i = host.lastIndexOf(':');
        return i < 0 ? 4001 : Integer.parseInt(host.substring(i + 1));
    }

    public String getFarmName() {
        return farmName;
    }

    public ConnectionType getType() {
        return type;
    }

    @Override
    public String toString() {
        return "ChartAdapter[" + type + " " + host + " farm=" + farmName + "]";
    }
}
