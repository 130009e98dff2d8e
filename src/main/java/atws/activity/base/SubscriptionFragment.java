package atws.activity.base;

/**
 * A fragment that its activity tells about storage permission changes.
 */
public interface SubscriptionFragment extends SubscriptionOwner {
}
