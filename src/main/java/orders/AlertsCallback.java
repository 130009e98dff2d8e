package orders;

/**
 * Hears the alerts subscription of an account: a failed request. The alerts themselves are kept
 * by the subscription.
 */
public interface AlertsCallback {

    void onFail(String errorMessage);
}
