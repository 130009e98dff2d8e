package atws.activity.base;

/**
 * A fragment that a subscription hands its results to.
 */
public interface ResultHost extends IBaseFragment, SubscriptionHost {
}
