/*
 * Wraps an alerts table model in a subscription. The constructor registers the instance with
 * SubscriptionKeys and keeps the model. subscribe and unsubscribe forward to the model and log the
 * change. The fragment hooks refresh alerts before attaching, and bind or unbind the fragment's
 * table around the base class's own binding. createModel gives the base ModelSubscription a plain
 * AlertPresenter.
 */
package atws.shared.subscription;

import app.bridge.SubscriptionKeys;

import atws.activity.alerts.AlertsListFragment;
import atws.activity.base.BaseFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ActivityHost;

import app.alerts2.AlertPresenter;
import app.alerts2.AlertsTableModel;
import app.alerts2.OrderSubscription;

import utils.Logger2;

public class AlertsSubscription extends ModelSubscription implements OrderSubscription {

    public AlertsTableModel alertsModel;

    public AlertsSubscription(AlertsTableModel alertsTableModel, final BaseSubscription.SubscriptionKey key) {
        super(key);
        SubscriptionKeys.register(this);
        this.alertsModel = alertsTableModel;
    }

    /**
     * ModelSubscription calls this from inside super(key), before alertsModel is assigned, so it
     * must not read alertsModel.
     */
    @Override
    public AlertPresenter createModel(ActivityHost host) {
        return new AlertPresenter(host);
    }

    public AlertsTableModel getAlertsModel() {
        return alertsModel;
    }

    @Override
    public void bindFragment(atws.activity.base.ActivityHost fragment) {
        // The base binding runs first, then the host is cast to AlertsListFragment; any other host
        // type throws ClassCastException.
        super.bindFragment(fragment);
        ((AlertsListFragment) fragment).bindTable();
    }

    @Override
    public void attachFragment(atws.activity.base.ActivityHost fragment) {
        // Alerts are refreshed before the base attach runs, so the fragment is attached to a model
        // that has just reloaded.
        alertsModel.refreshAlerts();
        super.attachFragment(fragment);
    }

    @Override
    public void subscribe() {
        alertsModel.subscribe();
        Logger2.log("Alerts subscribed", true);
    }

    @Override
    public void unsubscribe() {
        alertsModel.unsubscribe();
        Logger2.log("Alerts unsubscribed", true);
    }

    @Override
    public void unbindFragment(atws.activity.base.ActivityHost fragment) {
        ((AlertsListFragment) fragment).unbindTable();
        // The table is unbound before the base unbind, the reverse of the order in bindFragment.
        super.unbindFragment(fragment);
    }
}
