package hooks;

import registry.SubscriptionRegistry;

/**
 * Runs when a subscription is created: it joins the session's subscription registry.
 */
public class SubscriptionHooks {

    public static void onSubscriptionCreated(Object subscription) {
        SubscriptionRegistry.register(subscription);
    }
}
