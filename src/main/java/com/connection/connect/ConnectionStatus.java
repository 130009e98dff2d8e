package com.connection.connect;

/**
 * Where the connection to the backend stands: DISCONNECTED (failed), CONNECTING or CONNECTED,
 * with the backend's or the client's message.
 */
public class ConnectionStatus {
    public static final int DISCONNECTED = 0;
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 2;

    private final int m_state;
    private final String m_message;

    public ConnectionStatus(int state, String message) {
        m_state = state;
        m_message = message;
    }

    public int state() {
        return m_state;
    }

    public boolean isFailed() {
        return m_state == DISCONNECTED;
    }

    public boolean hasMessage() {
        return m_message != null;
    }

    public String message() {
        return m_message;
    }
}
