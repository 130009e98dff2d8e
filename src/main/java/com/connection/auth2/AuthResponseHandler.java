package com.connection.auth2;

import text.LogMessage;

/**
 * Hears how a login's authentication goes, for the one who shows it: status, failures, the step
 * of the exchange, the end.
 */
public interface AuthResponseHandler {
    void onFailureMessage(String reason);

    void onFailure(LogMessage message);

    void onErrorCode(AuthenticationProtocol.AuthenticationErrorCode code);

    /** Forget what the failed exchange showed. */
    void clear();

    void onRestart();

    void onComplete();

    void onCompetingState(int competing);

    void onRetry();

    default void showError(LogMessage message) {
        onFailure(message);
    }

    default void onAuthFailed() {
        onFailure(new LogMessage("Authentication failed", "auth:failed"));
    }

    default void showStatus(String status) {
    }

    default void onAuthStarted() {
    }

    /** The step of the exchange (the id of the last message). */
    default void setState(int state) {
    }

    default void onMessageProcessed() {
    }
}
