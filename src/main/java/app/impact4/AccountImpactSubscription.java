/*
 * Couples a lens data handler to an account. The constructor passes the key and web-app params up
 * and then sets the account, and URL building is delegated to ImpactLensUrlLogic.
 */
package app.impact4;

import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.activity.melneno.restapiwebapp.lens.LensSentDataHandler;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import account.Account;

/**
 * Impact subscription based on account.
 */
public class AccountImpactSubscription extends LensSentDataHandler {

  public AccountImpactSubscription(BaseSubscription.SubscriptionKey subscriptionKey, WebAppParams sDParams, Account account) {
    super(subscriptionKey, sDParams);
    setAccount(account);
  }

  /**
   * Passes itself as the callback and its init data as the params, so the URL logic reports back
   * to this subscription.
   */
  @Override public RestWebAppUrlLogic createUrlLogic() {
    return new ImpactLensUrlLogic(this, getInitData());
  }
}
