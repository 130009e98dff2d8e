/*
 * Subscription for the portfolio web page. It adds the portfolio page to its params, builds its
 * URLs with the impact-lens URL logic, and keeps a one-shot refresh flag for requests made while
 * the page is hidden.
 */
package atws.activity.portfolio;

import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import java.util.concurrent.atomic.AtomicBoolean;

import app.impact4.ImpactLensUrlLogic;

public class PortfolioWebSubscription extends RestWebAppSubscription {

    /**
     * Several requests before a resume collapse into one, because getAndSet returns the flag once
     * and clears it.
     */
    public final AtomicBoolean refreshPending = new AtomicBoolean(false);

    public PortfolioWebSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        super(key, params.withPage("portfolio"));
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new ImpactLensUrlLogic(this, getInitData());
    }

    public boolean consumeRefreshRequest() {
        return refreshPending.getAndSet(false);
    }

    public void requestRefresh() {
        refreshPending.set(true);
    }

    @Override
    public void onPause() {
        // Any pending action is cleared before the base pause runs.
        setPendingAction(null);
        super.onPause();
    }
}
