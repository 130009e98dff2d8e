package com.connection.connect;

/**
 * The backend address of each kind of server, as "host:port". It is a setting: the system
 * property "backend.paid" or "backend.demo", else "backend", else this machine (127.0.0.1:4001),
 * where the backend stand-in listens.
 */
public enum DefaultHosts {
    PAID, DEMO;

    public static final String LOCAL = "127.0.0.1:4001";

    public String getHost() {
        return System.getProperty("backend." + name().toLowerCase(), System.getProperty("backend", LOCAL));
    }

    public static DefaultHosts of(ConnectionType type) {
        return ConnectionType.toServerType(type) == ConnectionType.DEMO ? DEMO : PAID;
    }
}
