/*
 * Interface with one accessor for the host's BaseSubscription.
 */
package atws.activity.base;

import atws.shared.activity.base.BaseSubscription;

public interface SubscriptionHost {

    BaseSubscription getSubscription();
}
