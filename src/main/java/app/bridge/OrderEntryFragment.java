package app.bridge;

import java.lang.ref.WeakReference;

import contractdetails.ContractDetailsSubscription;

/**
 * The order entry's link to the contract details it is opened from: each contract details subscription registers here
 * when it is created, and the latest one is the order entry's source.
 */
public final class OrderEntryFragment {
    private static volatile WeakReference<ContractDetailsSubscription> s_subscription = new WeakReference<>(null);

    private OrderEntryFragment() {
    }

    /** The latest contract details subscription (held weakly: it goes with its screen). */
    public static void attachSubscription(ContractDetailsSubscription subscription) {
        s_subscription = new WeakReference<>(subscription);
    }
}
