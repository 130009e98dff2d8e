package login;

/**
 * Hears how a request of the login's read-only access went: the errors to show, a competing
 * session, a failure; and says how long to wait for the answer (-1: the default).
 */
public interface DebugFlags {
    void showErrorMessage(String errorMsg);

    void showUnrecognizedMessage(String message);

    long getTimeout();

    void onError(String error);

    void onCompetingSession();

    void onFailure(String error);
}
