package login;

/**
 * Hears how a read-only login request (ConnectionController.sendLoginRequest) ends besides its token
 * (app.auth.token.TokenAccessor.TokenCallback): cancelled, failed, or to be tried again.
 */
public interface LoginCallback {

    void onCancel();

    void onError2(String message);

    /** The backend asks to try again, with this value. */
    void retry(String retry);

    /** How long (ms) the request may wait for its answer. */
    long getTimeoutMs();
}
