/*
 * REST web-app subscription that gates commands and builds the page URL parameters from account
 * state. Commands reach the parent only when the ssoFaq feature is allowed and the account and key
 * are ready; otherwise they report false. createUrlLogic sets guest mode, adds the client label
 * and embedded flag, and passes them to a WebAppActionLogic that uses this subscription as its
 * callback.
 */
package app.webapp;

import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.persistent.AppConfig;
import atws.shared.web.WebAppParams;

import control.AllowedFeatures;
import control.ConnectionController;

import text.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class RestWebAppLogic extends RestWebAppSubscription {
  public RestWebAppLogic(BaseSubscription.SubscriptionKey key, WebAppParams initData) {
    super(key, initData);
  }

  @Override
  public boolean isGuestMode() {
    return !AllowedFeatures.isAccountAndKeyReady();
  }

  @Override
  public boolean handleCommand(int field, String newValue) {
    boolean updateToString;
    if (!AllowedFeatures.ssoFaq.isAllowed() || !AllowedFeatures.isAccountAndKeyReady()) {
      updateToString = false;
    } else {
      updateToString = super.handleCommand(field, newValue);
    }
    return updateToString;
  }

  @Override
  public RestWebAppUrlLogic createUrlLogic() {
    // With no init data the parameters are skipped and the action logic is built with null.
    if (initData != null) {
      initData.setGuestMode(!AllowedFeatures.isAccountAndKeyReady());
      Map<String, String> urlParams = initData.getUrlParams();
      // A missing map is replaced by a new one so the puts below have a target; it is written back
      // afterwards.
      if (urlParams == null) {
        urlParams = new HashMap<>();
      }
      String friendlyName = ConnectionController.getInstance().getDeviceTag();
      boolean isHsbcMode = AllowedFeatures.isHsbcMode();
      boolean isEmbedded = !isHsbcMode;
      // The do-while(false) runs once and lets break leave early.
      do {
        if (StringUtils.isNotEmpty(friendlyName)) {
          urlParams.put("clientLabel", friendlyName);
        } else {
          if (!ConnectionController.isDebugBuild()) {
            // the "IB" label skips the embedded flag
            urlParams.put("clientLabel", "IB");
            break;
          }
          // In a debug build without a device tag the label names the mode: "hsbc" in HSBC mode,
          // else "wb"; only the "wb" case also gets isEmbedded=1.
          friendlyName = isHsbcMode ? "hsbc" : "wb";
          urlParams.put("clientLabel", friendlyName);
        }
        if (isEmbedded) {
          urlParams.put("isEmbedded", "1");
        }
      } while (false);

      initData.setUrlParams(urlParams);
    }
    return new WebAppActionLogic(initData, this);
  }

  public static class WebAppActionLogic extends RestWebAppUrlLogic {
    public WebAppActionLogic(WebAppParams initData, RestWebAppUrlLogic.UrlLogicCallback callback) {
      super(initData, callback);
    }

    @Override
    public String getActionKey() {
      return "WEB_APP_ACTION";
    }

    @Override
    public boolean hasBaseUrl() {
      return StringUtils.hasText(AppConfig.instance.getBaseUrl("faq"));
    }

    /** The FAQ page of the tag under the FAQ's base URL (FaqUtils.createFaqIntentWithOptions). */
    @Override
    public String pagePath() {
      return webAppParams != null ? webAppParams.tag() : null;
    }

    @Override
    public boolean isAuthenticated() {
      return AllowedFeatures.isAccountAndKeyReady();
    }

    @Override
    public boolean isReusable() {
      return true;
    }

    @Override
    public boolean isStandalone() {
      return true;
    }
  }
}
