package com.connection.auth2;

/**
 * The authentication exchange of a login: its error codes and the callback that hears its steps.
 */
public class AuthenticationProtocol {

    /** Why an authentication failed, as the backend or the exchange reports it. */
    public enum AuthenticationErrorCode {
        SILENT,
        INTERNAL_ERROR,
        INCORRECT_SECURITY_CODE,
        INCORRECT_MOBILE_AUTH_APP_CODE,
        SECURE_CODE_CARD_HAS_EXPIRED,
        DISCONNECTED_BY_CONCURRENT,
        READ_ONLY_LOGIN_FAILED,
        TST_LOGIN_FAILED
    }

    /**
     * Hears the steps of the exchange: the messages to send, the challenges the user must answer,
     * the outcome. Each hearer takes the steps it cares for.
     */
    public interface AuthCallback {
        /** A message to send to the backend; null when a step sends nothing. */
        default void sendMessage(AuthenticationMessage message) {
        }

        default void onMessage(AuthenticationMessage message) {
            sendMessage(message);
        }

        /** The backend asks for a token (soft token, key): the processor takes the answer. */
        default void onTokenChallenge(AuthProcessor processor) {
        }

        /** The backend asks for a security code: the processor takes the answer. */
        default void onCodeChallenge(AuthProcessor processor) {
            onTokenChallenge(processor);
        }

        default void onTokenReceived(AuthProcessor processor) {
        }

        default void onStarted() {
        }

        default void onAuthStarted() {
            onStarted();
        }

        default void onFinished() {
        }

        default void onCancelled() {
        }

        default void onAuthReset() {
        }

        default void showStatus(String status) {
        }

        default void onAuthFailed(AuthenticationErrorCode code) {
            onErrorCode(code);
        }

        default void onAuthFailed() {
        }

        default void onErrorCode(AuthenticationErrorCode code) {
        }

        default void onError(String text) {
            onAuthError(text);
        }

        default void onAuthError(String text) {
        }

        default void reportError(String text) {
        }
    }
}
