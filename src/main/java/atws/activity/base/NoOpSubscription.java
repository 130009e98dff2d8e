/*
 * A BaseSubscription whose subscribe, unsubscribe, bind and unbind hooks all do nothing. It lets a
 * host supply a subscription object with a given key that performs no work.
 */
package atws.activity.base;

import android.app.Activity;

import atws.shared.activity.base.BaseSubscription;

public class NoOpSubscription extends BaseSubscription {
    public NoOpSubscription(BaseSubscription.SubscriptionKey uiHostKey) {
        super(uiHostKey, true);
    }

    @Override
    public void onSubscribe() {
    }

    @Override
    public void onUnsubscribe() {
    }

    @Override
    public void onBindActivity(Activity activity) {

    }

    @Override
    public void onUnbindActivity(Activity activity) {

    }
}
