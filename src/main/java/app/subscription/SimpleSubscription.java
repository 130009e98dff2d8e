/*
 * Subscription with no state that only holds an arbitrary object set through setData; its resume
 * and pause steps do nothing.
 */
package app.subscription;

import atws.shared.activity.base.BaseStatelessSubscription;
import atws.shared.activity.base.BaseSubscription;

public final class SimpleSubscription extends BaseStatelessSubscription {

    public Object m_data;

    public SimpleSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    @Override
    public void onResume() {
        // nothing
    }

    public final void setData(Object data) {
        m_data = data;
    }

    @Override
    public void onPause() {
        // nothing
    }
}
