package com.connection.connect;

import java.util.Map;

import text.LogMessage;

/**
 * Hears the login events of a connection: the backend's protocol header, auth messages (of the
 * session and of its services), tokens, redirects, the login reply. Each hearer takes the events it
 * cares for; the others pass.
 */
public interface ConnectionListener {
    /** The backend's protocol parameters (NS_AUTH_START); an empty seqId is the main session's. */
    default void onProtocolHeader(String protocolParamsHeader, Map protocolParams, String seqId, Integer farm) {
    }

    default void onServiceSeqId(String seqId) {
    }

    /** Auth bytes of a service's (farm's) exchange. */
    default void onServiceAuthMessage(String service, byte[] authMessage, Integer farmId, String resumeToken) {
    }

    default void onAuthFailed(LogMessage message) {
    }

    default void onProtocolFinished() {
    }

    default void sendToken(String token) {
    }

    default void onMarkerRequest(String message) {
    }

    default void onRestart() {
    }

    default void onComplete() {
    }

    default void onLoginAborted() {
    }

    default void onRedirect(String hostPort) {
    }

    /** False: the connection this listener heard went away; it acts on no more of its events until set active again. */
    default void setActive(boolean active) {
    }

    /** The days until the password expires (up to 14; -1: it has expired), from the auth header (LoginProcessor). */
    default void onReconnectDelay(long millis) {
    }
}
