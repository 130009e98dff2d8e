/*
 * Runnable that builds an alert for the given email and account and sends it as a new alert.
 * AlertCreateCallback receives the saver and a fresh status setter, so it can activate the saved
 * alert by its id and report errors from either step.
 */
package app.alerts2;

import android.app.Activity;

import account.Account;

import app.alerts.Alert;
import app.alerts.AlertSaver;
import app.alerts.AlertStatusSetter;

class CreateAlertTask implements Runnable {
    private final String email;
    private final Account account;
    final Activity activity;

    CreateAlertTask(String email, Account account, Activity activity) {
        this.email = email;
        this.account = account;
        this.activity = activity;
    }

    @Override
    public void run() {
        Alert alert = Alert.create(email, account);
        AlertStatusSetter alertStatusSetter = new AlertStatusSetter();
        AlertSaver alertSaver = new AlertSaver();
        alertSaver.sendAlert(true, alert, new AlertCreateCallback(this, alertSaver, alertStatusSetter));
    }
}
