package navigation2;

import java.util.Properties;

/**
 * Takes the SSO parameters the backend returned for a request (URL, session id, ...).
 */
public interface SsoParamsReceiver {
    void onParamsReceived(SsoAuthRequest request, Properties params);
}
