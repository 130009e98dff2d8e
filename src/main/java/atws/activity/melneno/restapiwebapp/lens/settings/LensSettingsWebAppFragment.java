/*
 * Concrete lens settings fragment that picks its subscription type from the current lens.
 */
package atws.activity.melneno.restapiwebapp.lens.settings;

import android.os.Bundle;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.Lens;
import atws.shared.web.WebAppParams;

import webapp.finlens.WebAppSubscription;

import app.impact4.ImpactSubscription;

import activity.lens.BridgeWebAppFragment;

public class LensSettingsWebAppFragment extends BaseLensSettingsWebAppFragment<BridgeWebAppFragment> {

    @Override
    public String loggerName() {
        return "LensSettingsWebAppFragment";
    }

    @Override
    public BridgeWebAppFragment newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        // FIN gets a WebAppSubscription; any other lens, including null for an unknown code name,
        // gets an ImpactSubscription.
        if (getCurrentLens() == Lens.FIN) {
            return new WebAppSubscription(key, params);
        }
        return new ImpactSubscription(key, params);
    }

    public static LensSettingsWebAppFragment getInstance(Bundle args) {
        LensSettingsWebAppFragment fragment = new LensSettingsWebAppFragment();
        // The bundle passed in is the activity's intent extras, so the web app params put there by
        // getStartIntent reach the fragment.
        fragment.setArguments(args);
        return fragment;
    }
}
