package atws.shared.activity.base;

/**
 * A subscription with no server data of its own: it only keeps what its screen hands it across the screen's
 * re-creation.
 */
public abstract class BaseStatelessSubscription extends BaseSubscription {

    public BaseStatelessSubscription(SubscriptionKey key) {
        super(key);
    }
}
