/*
 * Adapts an alert-editing presenter to the ConditionSubscription interface. ModelSubscription
 * builds the presenter through the subclass's createModel. This constructor then casts that
 * presenter to AbstractAlertActivity and keeps it in model. Nearly every method forwards to that
 * field. subscribe reloads the alert and unsubscribe cancels the pending request.
 */
package atws.shared.subscription;

import atws.shared.activity.base.BaseSubscription;

import java.util.List;

import app.alerts2.AbstractAlertActivity;
import app.alerts2.ConditionSubscription;
import app.alerts2.OrderFormPanel;

import app.alerts.Alert;

public abstract class DelegatingSubscription extends ModelSubscription implements ConditionSubscription {

    public AbstractAlertActivity model;

    public DelegatingSubscription(BaseSubscription.SubscriptionKey key) {
        // subscribeTwsEvents defaults to true.
        this(key, true);
    }

    public DelegatingSubscription(final BaseSubscription.SubscriptionKey key, boolean subscribeTwsEvents) {
        super(key, subscribeTwsEvents);
        // createModel has already run inside super, so this cast throws ClassCastException unless
        // the subclass returns an AbstractAlertActivity.
        model = (AbstractAlertActivity) getModel();
    }

    public void setTimestamp(Long timestamp) {
        model.setAlertId(timestamp);
    }

    @Override
    public void setListener(OrderFormPanel listener) {
        model.restoreState(listener);
    }

    @Override
    public Alert getOrder() {
        return model.getLoadedAlert();
    }

    @Override
    public boolean isPersistent() {
        // Fixed to false for every instance, whatever the model holds.
        return false;
    }

    @Override
    public void refresh() {
        model.clear();
    }

    @Override
    public boolean[] getChecked() {
        return model.getSelectedDays();
    }

    public void showError(String error) {
        model.showConditionEditor(error);
    }

    @Override
    public Alert getOrderCopy() {
        return model.getAlert();
    }

    public Alert getAlert() {
        return model.getAlert();
    }

    public void updateOrder(boolean atLeaseOnePercentFilled,
                            Alert order,
                            boolean preview,
                            Boolean transmit,
                            Runnable onErrorPrevewTimedOut) {
        model.saveAlert(atLeaseOnePercentFilled,
                order,
                preview,
                transmit,
                onErrorPrevewTimedOut);
    }

    @Override
    public void subscribe() {
        model.reloadAlert();
    }

    @Override
    public void unsubscribe() {
        model.cancelRequest();
    }

    @Override
    public List getRows() {
        return model.getConditions();
    }
}
