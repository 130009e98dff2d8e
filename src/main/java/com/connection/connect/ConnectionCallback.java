package com.connection.connect;

import text.LogMessage;

/**
 * Hears the state of the backend connection (ConnectionController.setConnectionListener): up,
 * secure, down, and what the backend asks of the client (restart, redirect) or refuses.
 */
public interface ConnectionCallback {

    /** The connection is up; isLongPolling: it goes on to its secure form (ConnectionController.doSecureConnect). */
    void onConnected(long timestamp, boolean isLongPolling);

    /** The connection went secure. */
    void onSecureConnected();

    /** The connection is down; listener: the login that was under way on it (null without). */
    void onDisconnected(ConnectionListener listener, Connection connection);

    /** The login on the connection completed (ConnectionController.onLoginCompleted). */
    void onLoggedIn();

    /** The client wants the connection secure. */
    boolean isSecure();

    void onRestartRequested();

    /** The backend sends the client on to another host ("host:port"). */
    void onRedirect(String url);

    void onAuthError(LogMessage errorMsg);

    void log(String message);
}
