package com.connection.connect;

/**
 * Which backend a session connects to: the paid (live or paper) servers or the demo ones.
 * DEFAULT, MAIN, PRIMARY and SECONDARY are the app's names for the paid servers.
 */
public enum ConnectionType {
    DEFAULT, MAIN, PRIMARY, SECONDARY, PAID, DEMO;

    /**
     * The servers that serve the type: DEMO for the demo, PAID for all others.
     */
    public static ConnectionType toServerType(ConnectionType type) {
        return type == DEMO ? DEMO : PAID;
    }
}
