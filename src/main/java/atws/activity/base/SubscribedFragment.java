package atws.activity.base;

/**
 * A fragment handed to a subscription's bindFragment.
 */
public interface SubscribedFragment extends SubscriptionOwner {
}
