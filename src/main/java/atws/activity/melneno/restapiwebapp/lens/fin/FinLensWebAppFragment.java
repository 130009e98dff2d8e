/*
 * Financial lens page that reuses the impact lens fragment's behaviour. It subscribes with a
 * FinLensSubscription bound to the account that is current when the subscription is created. Its
 * title is the fin lens string, or empty when the feature flags hide lens titles.
 */
package atws.activity.melneno.restapiwebapp.lens.fin;

import android.os.Bundle;

import atws.activity.melneno.restapiwebapp.lens.impact.ImpLensWebAppFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import app.resources2.ResourceStrings;

import control.AllowedFeatures;
import control.ConnectionController;

import webapp.finlens.FinLensSubscription;

public class FinLensWebAppFragment extends ImpLensWebAppFragment<FinLensSubscription> {

    /**
     * The given extras become the fragment arguments as they are.
     */
    public static FinLensWebAppFragment getFinLensFragmentInstance(Bundle bundleExtras) {
        FinLensWebAppFragment fragment = new FinLensWebAppFragment();
        fragment.setArguments(bundleExtras);
        return fragment;
    }

    @Override
    public FinLensSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppParams initData) {
        // The account is read when each subscription is created, not when the fragment is made.
        return  new FinLensSubscription(key, initData, ConnectionController.getInstance().getCurrentAccount());
    }

    @Override
    public String getTitle() {
        return AllowedFeatures.hideLensTitle() ? ""  : ResourceStrings.getString(R.string.FIN_LENS);
    }

    @Override
    public String loggerName() {
        return "FinLensWebAppFragment";
    }
}
