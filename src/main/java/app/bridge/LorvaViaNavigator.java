/*
 * Implements FeatureNavigator by mapping each navigation request onto a LorvaVia activity:
 * direct-debit screens, the enable-user screen and two recovery flows. It holds no state; each
 * method either builds an intent or starts one activity class.
 */
package app.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.navigation.FeatureNavigator;

import atws.activity.lorvavia.directdebit.LorvaViaDdActivity;
import atws.activity.lorvavia.enableuser.LorvaViaEnableUserActivity;
import atws.activity.lorvavia.enableuser.LorvaViaRecoveryActivity;
import atws.activity.lorvavia.enableuser.LorvaViaUuidRecoveryActivity;

import atws.shared.util.DirectDebitUtils;

public class LorvaViaNavigator implements FeatureNavigator {

    public LorvaViaNavigator() {
        super();
    }

    @Override
    public Intent createIntent(Context context) {
        // Builds the direct-debit intent with the fixed arguments 1 and false.
        return LorvaViaDdActivity.createStartIntent(context, 1, false);
    }

    @Override
    public void setFragmentVisible(Fragment fragment, boolean flag) {
        LorvaViaEnableUserActivity.startLorvaViaEnableUserActivity(fragment, flag);
    }

    @Override
    public Intent createIntentFor(Context context, DirectDebitUtils.DirectDebitTransactionData data) {
        return LorvaViaDdActivity.createStartIntent(context, data);
    }

    @Override
    public boolean canShowFrom(Activity activity) {
        // showFrom relies on this check before casting the activity.
        return activity instanceof LorvaViaDdActivity;
    }

    /**
     * Does nothing unless the activity is an LorvaViaDdActivity.
     */
    @Override
    public void showFrom(Activity activity, DirectDebitUtils.DirectDebitTransactionData data) {
        if(this.canShowFrom(activity)) {
            ((LorvaViaDdActivity)activity).handleIncomeTransData(data);
        }
    }

    @Override
    public void applySettings(Context context, boolean flag, boolean flag1) {
        // flag wins over flag1. UUID recovery runs when flag is true, plain recovery when only
        // flag1 is true, and otherwise the enable-user screen opens with false.
        if(flag) {
            LorvaViaUuidRecoveryActivity.startLorvaViaUuidRecoveryActivity(context, true);
        }
        else if(flag1) {
            LorvaViaRecoveryActivity.startLorvaViaRecoveryActivity(context, true);
        }
        else {
            LorvaViaEnableUserActivity.startLorvaViaEnableUserActivity(context, false);
        }
    }
}
