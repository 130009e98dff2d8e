package atws.shared.activity.base;

/**
 * The states a data subscription goes through: idle when no data is awaited.
 */
public final class SubscriptionStates {

    private SubscriptionStates() {
    }

    /** A state of a subscription. */
    public abstract static class SubscriptionState {
    }

    /** Nothing is asked: no data is awaited. */
    public static class IdleState extends SubscriptionState {
    }
}
