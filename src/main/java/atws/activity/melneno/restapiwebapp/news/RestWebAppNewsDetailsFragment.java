/*
 * Fragment behind the news details screen. It builds a NewsArticleNavigator from the fragment
 * arguments and the web app params, then exposes next/previous navigation, position checks and the
 * current header to the activity. Each call checks the subscription type first, so a missing
 * navigator does nothing or returns false or null.
 */
package atws.activity.melneno.restapiwebapp.news;

import android.os.Bundle;

import atws.activity.base.BackPressAction;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import java.util.ArrayList;

import newsarticle.NewsArticleNavigator;

import melneno.WebAppType;

public class RestWebAppNewsDetailsFragment extends RestWebAppFragment<NewsArticleNavigator> {

    @Override
    public NewsArticleNavigator newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        NewsArticleNavigator user = new NewsArticleNavigator(key, params);
        Bundle args = getArguments();
        // Missing arguments, or missing lists in them, give null lists to the navigator.
        ArrayList<String> articlesIds = args != null ? args.getStringArrayList("atws.activity.news.artclies.ids") : null;
        user.setArticleIds(articlesIds);
        ArrayList<String> articlesHeaders = args != null ? args.getStringArrayList("atws.activity.news.artclies.headers") : null;
        // The headers list is stored as the article links, so getCurrentArticleLink later returns
        // the header used as the title.
        user.setArticleLinks(articlesHeaders);
        // The article to show first comes from the params, not from the arguments.
        String articleId = params != null ? params.getArticleId() : null;
        user.setCurrentArticleId(articleId);
        return user;
    }

    @Override
    public boolean closeOnNavMenuClick() {
        return true;
    }

    @Override
    public String loggerName() {
        return "RestWebAppNewsDetailsFragment";
    }

    @Override
    public BackPressAction backPressActionForLoadedWebApp() {
        // Once the web app has loaded, back closes the screen.
        return BackPressAction.CLOSE;
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }

    @Override
    public boolean isWebViewZoomAllowed() {
        return true;
    }

    public void onNextNewsArticle() {
        BaseSubscription subInst = getSubscription();
        if (subInst instanceof NewsArticleNavigator) {
            NewsArticleNavigator user = (NewsArticleNavigator) subInst;
            // The position moves first and the reload then shows the new article.
            user.moveToNextArticle();
            user.reload();
        }

    }

    public void onPrevNewsArticle() {
        BaseSubscription subInst = getSubscription();
        if (subInst instanceof NewsArticleNavigator) {
            NewsArticleNavigator user = (NewsArticleNavigator) subInst;
            user.moveToPreviousArticle();
            user.reload();
        }

    }

    public boolean hasNextArticle() {
        BaseSubscription subInst = getSubscription();
        // Without a navigator both checks give false, so the activity hides both buttons.
        return subInst instanceof NewsArticleNavigator ? ((NewsArticleNavigator) subInst).hasNextArticle() : false;
    }

    public boolean hasPrevArticle() {
        BaseSubscription subInst = getSubscription();
        return subInst instanceof NewsArticleNavigator ? ((NewsArticleNavigator) subInst).hasPreviousArticle() : false;
    }

    public String headerForCurrentArticle() {
        BaseSubscription subInst = getSubscription();
        // A null result makes the activity fall back to the default news title.
        return subInst instanceof NewsArticleNavigator ? ((NewsArticleNavigator) subInst).getCurrentArticleLink() : null;
    }
}
