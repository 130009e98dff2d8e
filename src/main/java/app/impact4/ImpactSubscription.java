/*
 * Web-app fragment subscription for the impact lens. It aims its params at the impact settings URL
 * and builds its URLs through ImpactLensUrlLogic.
 */
package app.impact4;

import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.Lens;
import atws.shared.web.WebAppParams;

import activity.lens.BridgeWebAppFragment;

public class ImpactSubscription extends BridgeWebAppFragment {
  public ImpactSubscription(BaseSubscription.SubscriptionKey subscriptionKey, WebAppParams sDParams) {
    // Null params are passed on as null; otherwise the params get the impact settings relative URL
    // before reaching the base class.
    super(subscriptionKey, sDParams != null ? sDParams.withRelativeUrl(Lens.IMPACT.settingsRelativeURL()) : null);
  }

  @Override public RestWebAppUrlLogic createUrlLogic() {
    return new ImpactLensUrlLogic(this, getInitData());
  }
}
