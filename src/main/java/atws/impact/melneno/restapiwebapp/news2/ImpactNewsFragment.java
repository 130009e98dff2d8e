/*
 * Binds the shared news fragment to the impact news subscription, which is built from the
 * subscription key and the web app's start data; when the page sets no title, the news-details
 * string is shown.
 */
package atws.impact.melneno.restapiwebapp.news2;

import app.impact.ImpactNewsSubscription;
import atws.activity.melneno.restapiwebapp.news2.BaseNewsFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

/**
 * The news web app of the impact build.
 */
public class ImpactNewsFragment extends BaseNewsFragment<ImpactNewsSubscription> {

    @Override
    public ImpactNewsSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppParams webappInitData) {
        return new ImpactNewsSubscription(key, webappInitData);
    }

    @Override
    public int defaultTitleId() {
        return R.string.NEWS_DETAILS;
    }

    @Override
    public String loggerName() {
        return "ImpactNewsFragment";
    }
}
