package com.connection.connect;

/**
 * The connection settings of one connection type: the address ("host:port") its servers are
 * reached at now (the redirect host, else the backend setting), which is also its key.
 */
public class ConnectionEntry {
    private final ConnectionType type;

    public ConnectionEntry(ConnectionType type) {
        this.type = type;
    }

    public String getAddress() {
        return BaseConnectLogic.getInstance().currentHost(type);
    }

    public String getKey() {
        return getAddress();
    }
}
