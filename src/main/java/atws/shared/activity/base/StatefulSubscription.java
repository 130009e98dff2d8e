package atws.shared.activity.base;

/**
 * A subscription that keeps its screen's data (counters, pages) while it lives, and gets the data anew on request.
 */
public abstract class StatefulSubscription extends BaseSubscription {

    public StatefulSubscription(SubscriptionKey key) {
        super(key);
    }

    /** The data changed on the server side: a subscribed subscription subscribes again. */
    public void refreshSubscription() {
        if (isSubscribed()) {
            resubscribe();
        }
    }
}
