/*
 * Listener for the request that makes a newly created alert active. On failure it logs the alert
 * id and the status setter's error and shows that error as a toast through the owning create
 * callback. On success it only logs, and only when debug logging is on.
 */
package app.alerts2;

import app.alerts.AlertListener;

import utils.Logger2;

class AlertActivationCallback implements AlertListener {
    final AlertCreateCallback callback;

    AlertActivationCallback(AlertCreateCallback callback) {
        this.callback = callback;
    }

    public void onFailure() {
        Logger2.error("[alertId=" + callback.alertSaver.getAlertId()
                + ";active=true failed:" + callback.statusSetter.getErrorMessage());
        callback.showToast("Activation/Deactivation failed:" + callback.statusSetter.getErrorMessage());
    }

    public void onSuccess() {
        if (Logger2.isDebugEnabled()) {
            Logger2.log("[alertId=" + callback.alertSaver.getAlertId() + "] Alert status set to active=true");
        }
    }
}
