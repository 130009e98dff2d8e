package monitor;

import android.os.Looper;

import utils.Logger2;

/**
 * Checks that subscriptions are created on the main thread, where their screens use them.
 */
public class SubscriptionMonitor {

    public static void check(Object subscription) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger2.warning("SubscriptionMonitor: " + subscription.getClass().getSimpleName() + " created on "
                    + Thread.currentThread().getName() + ", not on the main thread");
        }
    }
}
