/*
 * Declares what a host screen offers: starting activities, optionally for a result, its Context, a
 * subscription key, read-only/read-write switch logic, state flags and toggling child navigation.
 */
package atws.activity.contractdetails;

import android.content.Context;
import android.content.Intent;

import atws.shared.activity.base.ActivityStateMask;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.RoRwSwitchLogic2;

public interface ActivityHost {
    void startActivityForResult(Intent intent, int requestCode);
    void startActivity(Intent intent);
    Context getContext();

    BaseSubscription.SubscriptionKey createSubscriptionKey();
    RoRwSwitchLogic2 roRwSwitchLogic();
    ActivityStateMask states();
    void childNavigation(boolean isEnabled);
}
