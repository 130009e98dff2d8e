/*
 * Backs an alert edit screen with its own AlertStore and fixed title and error string ids, and
 * passes load, reset and submit events on to the hosting OrderConditionsView.
 */
package app.alerts2;

import android.app.Activity;

import atws.shared.activity.base.ActivityHost;

import app.alerts.Alert;
import alerts.AlertStore;

import resources.StringIds;

public class AlertEditActivity2 extends AbstractAlertActivity {

    /**
     * Created with the instance and handed out by getAlertStore, so this screen always works on
     * this one store.
     */
    public final AlertStore alertModel = new AlertStore();

    public AlertEditActivity2(ActivityHost host) {
        super(host);
    }

    @Override
    public AlertStore getAlertStore() {
        return alertModel;
    }

    @Override
    public int getTitleId() {
        return 59;
    }

    @Override
    public int getErrorMessageId() {
        return StringIds.alerts_error;
    }

    /** A reset or a plain save shows the loaded alert again, without the dropped edits. */
    @Override
    public void onNewAlert() {
        onAlertLoaded(getLoadedAlert());
    }

    @Override
    public void onAlertSubmitted() {
        ((OrderConditionsView) getActivity()).alertSubmitted();
    }

    @Override
    public void onAlertLoaded(Alert alert) {
        Activity activity = getActivity();
        // A null host, or one that is not an OrderConditionsView, gets no update and the loaded
        // alert is not shown.
        if (activity != null && activity instanceof OrderConditionsView) {
            ((OrderConditionsView) activity).updateFromAlertInfo(alert);
        }
    }
}
