/*
 * Configures lens URL logic for the impact web app, with back navigation and refresh on and a URL
 * holder that is always built in full.
 */
package app.impact4;

import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.activity.melneno.restapiwebapp.lens.LensWebAppLogic;
import atws.shared.web.WebAppParams;

import melneno.RestWebAppType;
import melneno.WebAppUrlHolder;

public class ImpactLensUrlLogic extends LensWebAppLogic {
  public ImpactLensUrlLogic(RestWebAppUrlLogic.UrlLogicCallback callback, WebAppParams desktopParams) {
    // The last argument is the params' "unsupported" value, so desktopParams must be non-null
    // here.
    super(callback, RestWebAppType.IMPACT_LENS, true, desktopParams.getParam("unsupported"));
  }

  @Override public boolean supportsBackNavigation() {
    return true;
  }

  @Override public boolean supportsRefresh() {
    return true;
  }

  @Override public WebAppUrlHolder createUrlHolder(boolean full) {
    // Ignores the flag, so a caller that asks for a partial holder still gets the full one.
    return super.createUrlHolder(true);
  }

}
