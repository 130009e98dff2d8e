package navigation2;

import java.util.Properties;

/**
 * Takes the SSO parameters the backend returned for a request (URL, session id, ...).
 */
public interface SsoParamsReceiver {
    void onParamsReceived(SsoAuthRequest request, Properties params);

    /** The parameters of a sign-on made with the session token (fresh or from the cache). */
    default void onSsoResult(SsoAuthRequest request, Properties params, com.connection.auth2.XYZSessionToken token) {
        onParamsReceived(request, params);
    }
}
