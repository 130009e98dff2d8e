package atws.shared.activity.base;

/**
 * A subscription that keeps its screen's data (counters, pages) while it lives, and gets the data anew on request.
 */
public abstract class StatefulSubscription extends ActivityHost {

    public StatefulSubscription(SubscriptionKey key) {
        super(key);
    }

    /** The bound fragment, or null (chart subscriptions name their chart state so, hence not on BaseSubscription). */
    public atws.activity.base.ActivityHost getActivityHost() {
        return fragment();
    }

    /** The state of the screen's table: a load or action error is shown to the user as a message. */
    public class TableState extends MessageAction {
        public void showError(String text) {
            showMessage(text);
        }
    }

    /** The state of the table's selected row and its pending action; reset() drops it. */
    public class SelectionState extends SubscriptionState {
    }

    /** The data changed on the server side: a subscribed subscription subscribes again. */
    public void refreshSubscription() {
        if (isSubscribed()) {
            resubscribe();
        }
    }
}
