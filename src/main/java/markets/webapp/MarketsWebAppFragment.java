package markets.webapp;

import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

/**
 * The markets page of the bottom bar (MARKETS): the markets web app of MarketsWebAppSubscription.
 */
public class MarketsWebAppFragment extends RestWebAppFragment<MarketsWebAppSubscription> {

    @Override
    public MarketsWebAppSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppParams webappInitData) {
        return new MarketsWebAppSubscription(key, webappInitData);
    }

    @Override
    public String loggerName() {
        return "MarketsWebAppFragment";
    }
}
