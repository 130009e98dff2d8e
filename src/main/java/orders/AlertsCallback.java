package orders;

import java.util.List;

import messages.BaseRequest;

/**
 * Hears the alerts subscription of an account: the alerts of each reply (the account's whole
 * list, empty when it has none) and a failed request. The alerts are also kept by the subscription.
 */
public interface AlertsCallback {

    void onFail(String errorMessage);

    void onAlerts(List<BaseRequest> alerts);
}
