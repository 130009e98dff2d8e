package atws.activity.melneno.restapiwebapp.news2;

import app.webapp.news.NewsLanguageSettingsSubscription;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

/**
 * The news web app on its languages page, where the user picks the languages of the news.
 */
public class NewsLanguageSettingsFragment extends BaseNewsFragment<NewsLanguageSettingsSubscription> {

    @Override
    public NewsLanguageSettingsSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppParams webappInitData) {
        return new NewsLanguageSettingsSubscription(key, webappInitData != null ? webappInitData : new WebAppParams());
    }

    @Override
    public int defaultTitleId() {
        return R.string.news_language_settings;
    }

    @Override
    public String loggerName() {
        return "NewsLanguageSettingsFragment";
    }
}
