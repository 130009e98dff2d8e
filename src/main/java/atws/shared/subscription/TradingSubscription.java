/*
 * Concrete DelegatingSubscription whose presenter is an AlertEditActivity2. That presenter must
 * also be an AbstractAlertActivity to pass the parent constructor's cast. The class also carries a
 * completion callback, which it only stores and returns.
 */
package atws.shared.subscription;

import alertedit.AlertSubscription;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ActivityHost;

import app.alerts2.AlertPresenter;
import app.alerts2.AlertEditActivity2;
import app.alerts2.ConditionCallbacks;

public class TradingSubscription extends DelegatingSubscription implements ConditionCallbacks, AlertSubscription {

    public Runnable completionCallback;

    public TradingSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    @Override
    public AlertPresenter createModel(ActivityHost host) {
        // Called during the parent constructor chain, before completionCallback can hold a value.
        return new AlertEditActivity2(host);
    }

    public Runnable getCompletionCallback() {
        return completionCallback;
    }

    public void setCompletionCallback(Runnable completionCallback) {
        this.completionCallback = completionCallback;
    }

}
