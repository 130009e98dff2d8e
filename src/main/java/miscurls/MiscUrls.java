package miscurls;

import java.util.Map;

/** The misc URLs that the URL delivery service gives the app (sign up, password reset, ...), with the SSL property. */
public class MiscUrls {

    /**
     * Receives the answer of the URL delivery service. The updater delivers through onUrls,
     * onSuccess and onFailure; an SSL check names them onSslResponse, onDone and onTimeout.
     */
    public interface Callback {
        /** The delivered values by alias. */
        default void onUrls(Map params) {
            onSslResponse(params);
        }

        default void onSslResponse(Map params) {
        }

        default void onSuccess() {
            onDone();
        }

        default void onDone() {
        }

        default void onFailure() {
            onTimeout();
        }

        default void onTimeout() {
        }
    }
}
