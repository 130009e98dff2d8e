/*
 * Base for subscriptions that own one AlertPresenter. The constructor calls the abstract
 * createModel with this instance and keeps the result in a final field. The other methods forward
 * to that presenter. Because createModel runs before any subclass constructor body, subclass
 * fields are still unassigned when it is called.
 */
package atws.shared.subscription;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ActivityHost;

import app.alerts2.AlertPresenter;

public abstract class ModelSubscription extends ActivityHost {

    public final AlertPresenter dataModel;

    public ModelSubscription(BaseSubscription.SubscriptionKey key) {
        this(key, true);
    }

    public ModelSubscription(BaseSubscription.SubscriptionKey key, boolean subscribeTwsEvents) {
        super(key, subscribeTwsEvents);
        // Runs before the subclass constructor body, so an overriding createModel sees only
        // default values in the subclass's fields.
        dataModel = createModel(this);
    }

    public abstract AlertPresenter createModel(ActivityHost host);

    public AlertPresenter getModel() {
        return dataModel;
    }

    public void onSubmit(Long accountId, boolean active, boolean sync) {
        dataModel.setAlertActive(accountId, active, sync);
    }

    public AlertPresenter.DeleteConfirmation getOrderDetails() {
        return dataModel.getConfirmation();
    }

    public void setCaption(String caption) {
        dataModel.showMessageThen(caption, null);
    }

    public ActivityHost.MessageAction getPriceRules() {
        return dataModel.getStatusTask();
    }
}
