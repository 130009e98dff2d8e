package com.ibpush.service;

/**
 * What the app asks of the push channel.
 */
public enum PushEvent {
    /** Connect unless connected. */
    START,
    /** Drop the connection and connect again at once. */
    RECONNECT,
    /** Drop the connection. */
    STOP
}
