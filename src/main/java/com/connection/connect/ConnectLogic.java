package com.connection.connect;

/**
 * How one kind of connection (the app's, the push channel's) finds its server and keeps it
 * checked.
 */
public interface ConnectLogic {
    /** The "host:port" to connect to for the servers of the type. */
    String currentHost(ConnectionType type);

    String getProductName();

    long getRetryDelay();

    boolean isAutoConnect();

    void start();

    void stop();
}
