package atws.shared.activity.base;

/**
 * A subscription that listens to a data source while it is subscribed: it registers its listener
 * as the subscription starts and removes it as the subscription stops.
 */
public abstract class ListenerSubscription extends BaseSubscription {

    public ListenerSubscription(SubscriptionKey key) {
        super(key);
    }

    public abstract void registerListener();

    public abstract void unregisterListener();

    @Override
    public void onSubscribe() {
        super.onSubscribe();
        registerListener();
    }

    @Override
    public void onUnsubscribe() {
        unregisterListener();
        super.onUnsubscribe();
    }
}
