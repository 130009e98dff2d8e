package com.connection.connect;

/**
 * Why the connection to the backend ended (a failed status), and whether a reconnect may follow.
 */
public class DisconnectError extends ConnectionStatus {
    public final String source;
    public final String message;
    public final boolean reconnect;

    public DisconnectError(String source, String message, boolean reconnect) {
        super(DISCONNECTED, message);
        this.source = source;
        this.message = message;
        this.reconnect = reconnect;
    }

    public String getSource() {
        return source;
    }

    public String getMessage() {
        return message;
    }

    public boolean canReconnect() {
        return reconnect;
    }

    @Override
    public String toString() {
        return source + ": " + message + (reconnect ? "" : " (no reconnect)");
    }
}
