/*
 * Configures the UserVoice web app fragment: it builds a UserVoiceSubscription from the
 * WebAppParams and runs as a single-sign-on REST web app. Global search, feedback and toolbar
 * notifications are turned off, and config items appear only when extended logging is on.
 */
package atws.activity.melneno.restapiwebapp.uservoice;

import android.annotation.SuppressLint;

import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.persistent.AppConfig;
import atws.shared.web.WebAppParams;

import app.melneno.uservoice.UserVoiceSubscription;

import melneno.WebAppType;

public class UserVoiceFragment extends RestWebAppFragment<UserVoiceSubscription> {
  @Override
  public UserVoiceSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppParams initData) {
    // A subscription cannot be built without start data, so missing WebAppParams fail here instead
    // of later inside the subscription.
    if (initData == null) {
      throw new IllegalArgumentException("initData is null");
    }
    return new UserVoiceSubscription(key, initData);
  }

  @Override
  public boolean allowGlobalSearch() {
    return false;
  }

  @SuppressLint("MissingSuperCall")
  @Override
  public boolean allowFeedback() {
    return false;
  }

  @Override
  public boolean configItemsPresent() {
    return AppConfig.instance.isExtendedLog();
  }

  @Override
  public boolean allowNotificationsOnToolbar() {
    return false;
  }

  @Override
  public boolean closeOnNavMenuClick() {
    // The screen closes if the base fragment says so, or else when the current subscription
    // reports a close icon; with no subscription yet it stays open.
    if (super.closeOnNavMenuClick()) {
      return true;
    } else {
      UserVoiceSubscription subscription = getSubscription();
      return subscription != null && subscription.isCloseIcon();
    }
  }

  @Override
  public WebAppType webappType() {
    return WebAppType.RestApi_SSO;
  }
}
