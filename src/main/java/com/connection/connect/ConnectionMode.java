package com.connection.connect;

/**
 * How a login connects: the standard way (a new login), or the alternate way (a reconnect with the
 * credentials given then).
 */
public enum ConnectionMode {
    STANDARD, ALTERNATE
}
