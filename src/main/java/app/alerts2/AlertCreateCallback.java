/*
 * Listener for the save of a new alert, passed to AlertSaver.sendAlert by CreateAlertTask. On
 * success it suppresses dialog 25 and asks the status setter to make the saved alert active by its
 * id, with AlertActivationCallback reporting that second step. On failure it logs the saver's
 * error and shows it as a toast.
 */
package app.alerts2;

import app.alerts.AlertListener;
import app.alerts.AlertSaver;
import app.alerts.AlertStatusSetter;

import atws.shared.app.BaseTwsPlatform;

import ui.dialog.DialogSuppressionStore;

import utils.Logger2;

class AlertCreateCallback implements AlertListener {
    final CreateAlertTask task;
    final AlertSaver alertSaver;
    final AlertStatusSetter statusSetter;

    AlertCreateCallback(CreateAlertTask task, AlertSaver alertSaver, AlertStatusSetter statusSetter) {
        this.task = task;
        this.alertSaver = alertSaver;
        this.statusSetter = statusSetter;
    }

    public void onFailure() {
        Logger2.error("New alert creation failed:" + alertSaver.getErrorMessage());
        showToast(alertSaver.getErrorMessage());
    }

    public void onSuccess() {
        if (Logger2.isDebugEnabled()) {
            Logger2.log("New alert creation success");
        }
        // Suppressing dialog 25 here makes showFirstTradeAlertsDialog skip that prompt from now
        // on.
        DialogSuppressionStore.suppress(25);
        // activate alert
        statusSetter.setAlertActive(alertSaver.getAlertId(), true, new AlertActivationCallback(this));
    }

    public final void showToast(final String aMessage) {
        // The toast is not shown directly: ShowToastRunnable is posted through runOnMainThread,
        // and both callbacks use this method.
        BaseTwsPlatform.runOnMainThread(new ShowToastRunnable(this, aMessage));
    }
}
