package atws.shared.activity.base;

/**
 * A subscription that keeps its screen's data (counters, pages) while it lives, and gets the data anew on request.
 */
public abstract class StatefulSubscription extends BaseSubscription {

    public StatefulSubscription(SubscriptionKey key) {
        super(key);
    }

    /** The bound fragment, or null (chart subscriptions name their chart state so, hence not on BaseSubscription). */
    public atws.activity.base.ActivityHost getActivityHost() {
        return fragment();
    }

    /** The data changed on the server side: a subscribed subscription subscribes again. */
    public void refreshSubscription() {
        if (isSubscribed()) {
            resubscribe();
        }
    }
}
