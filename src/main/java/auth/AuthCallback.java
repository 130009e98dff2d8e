package auth;

/**
 * A screen that asks the user for PIN or fingerprint authentication and hears the outcome. The
 * failure with a reason code comes to the message form unless the screen tells them apart.
 */
public interface AuthCallback extends callback.AuthCallback {

    @Override
    default void authFailed(int reason, String errorMsg, long callUid, boolean errorDiag) {
        authFailed(errorMsg, callUid, errorDiag);
    }
}
