package ssoserver;

/**
 * Gets the single-sign-on parameters for a web service: the user id and the token, or an error.
 */
public interface SsoCallback {
    void onReceived(String userId, String token);

    void onError(String message);

    default void onSuccess(String userId, String token) {
        onReceived(userId, token);
    }
}
