/*
 * Bridge web app fragment that builds FinLensUrlLogic from its init data and passes itself as the
 * URL logic callback.
 */
package webapp.finlens;

import activity.lens.BridgeWebAppFragment;

import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

public class WebAppSubscription extends BridgeWebAppFragment {

    public WebAppSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        super(key, params);
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new FinLensUrlLogic(this, getInitData());
    }
}
