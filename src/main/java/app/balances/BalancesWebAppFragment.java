/*
 * Shows the portfolio balances as a REST web app page; the base fragment gets its
 * BalancesSubscription here, built from the subscription key and the web app's start data.
 */
package app.balances;

import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

/**
 * The portfolio's balances page: the Balances web app of BalancesSubscription.
 */
public class BalancesWebAppFragment extends RestWebAppFragment<BalancesSubscription> {

    @Override
    public BalancesSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppParams webappInitData) {
        // A new subscription for each call, given the caller's key and start data unchanged.
        return new BalancesSubscription(key, webappInitData);
    }

    @Override
    public String loggerName() {
        return "BalancesWebAppFragment";
    }
}
