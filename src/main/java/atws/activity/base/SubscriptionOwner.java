package atws.activity.base;

/**
 * A fragment that a subscription attaches itself to.
 */
public interface SubscriptionOwner extends FragmentHost {
}
