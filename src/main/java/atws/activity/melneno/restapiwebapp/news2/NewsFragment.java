/*
 * Supplies the main build's news screen: a news subscription built from the key and web app
 * parameters, the default title resource and the logger name.
 */
package atws.activity.melneno.restapiwebapp.news2;

import app.webapp.news.NewsSubscription;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

/**
 * The news web app of the main build.
 */
public class NewsFragment extends BaseNewsFragment<NewsSubscription> {

    @Override
    public NewsSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppParams webappInitData) {
        // The init data is passed on unchanged, null included.
        return new NewsSubscription(key, webappInitData);
    }

    @Override
    public int defaultTitleId() {
        return R.string.NEWS_DETAILS;
    }

    @Override
    public String loggerName() {
        return "NewsFragment";
    }
}
