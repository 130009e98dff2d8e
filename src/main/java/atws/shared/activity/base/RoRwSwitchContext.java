/*
 * Describes what a screen supplies for an RO/RW switch and builds the intents that start one. Both
 * intent builders use the same action and an originator extra; createSwitchIntent also names the
 * activity class to return to, while createDialogIntent carries a dialog id instead.
 */
package atws.shared.activity.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import utils.Logger2;

/**
 * Provides data required to perform RO/RW switching
 */
public interface RoRwSwitchContext {

    BaseSubscription.SubscriptionKey createSubscriptionKey();

    Activity getActivity();

    RoRwSwitchLogic roRwSwitchLogic();

    ActivityStateMask states();

    /**
     * Extra keys that createSwitchIntent sets itself; caller extras may not reuse them, since
     * putExtras would overwrite the values already placed on the intent.
     */
    static List forbiddenExtraKeys = Collections.unmodifiableList(Arrays.asList(
            "atws.base.RO_RW.originator",
            "atws.base.RO_RW.activityclass",
            "atws.base.RO_RW.activitybundle",
            "atws.base.RO_RW.startForResultCode"));

    /**
     * The originator and activity class name are set on every call; the bundle, flags and result
     * code are added only when non-null. setFlags replaces any flags already on the intent rather
     * than adding to them.
     */
    static Intent createSwitchIntent(Class activityToSwitchBackTo, Bundle activityBundle, String originator,
                                             Integer intentFlags, Integer startForResultCode, Bundle extras) {
        Intent intent = new Intent("atws.RO_RW_UPGRADE_ACTION");
        intent.putExtra("atws.base.RO_RW.originator", originator);
        intent.putExtra("atws.base.RO_RW.activityclass", activityToSwitchBackTo.getName());
        if (activityBundle != null) {
            intent.putExtra("atws.base.RO_RW.activitybundle", activityBundle);
        }

        if (intentFlags != null) {
            intent.setFlags(intentFlags);
        }

        if (startForResultCode != null) {
            intent.putExtra("atws.base.RO_RW.startForResultCode", startForResultCode);
        }

        if (extras != null) {
            // extras carrying any reserved key are dropped as a whole
            for (String key: extras.keySet()) {
                if (forbiddenExtraKeys.contains(key)) {
                    Logger2.warning("IRoRwSwitchContextProvider.prepareIntentToStartActivity key = " + key + " is forbidden. Data bundle will not included into intent");
                    return intent;
                }
            }
            intent.putExtras(extras);
        }
        return intent;
    }

    /**
     * Carries only the originator and dialog id under the same action, with no activity class; the
     * dialog id key is not among the reserved keys.
     */
    static Intent createDialogIntent(String originator, int dialogId) {
      Intent intent = new Intent("atws.RO_RW_UPGRADE_ACTION");
      intent.putExtra("atws.base.RO_RW.originator", originator);
      intent.putExtra("atws.base.RO_RW.dialogId", dialogId);
      return intent;
    }
}
