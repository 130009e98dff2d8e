package newsarticle;

import atws.activity.melneno.WebDrivenSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import text.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import utils.Logger2;
import utils.UrlParams;

/**
 * Web app subscription showing a news article,
 * with navigation between the articles of a list
 */
public class NewsArticleNavigator extends RestWebAppSubscription {
    /**
     * The current id is looked up in articleIds with indexOf. If an id repeats, the first
     * occurrence always decides the position.
     */
    public String currentArticleId;
    public List articleIds = new ArrayList();
    /**
     * Parallel to articleIds: the link at index i belongs to the id at index i.
     */
    public List articleLinks = new ArrayList();


    /**
     * Constructor
     * @param key - subscription key
     * @param webAppConfig - web app parameters
     */
    public NewsArticleNavigator(BaseSubscription.SubscriptionKey key, WebAppParams webAppConfig) {
        super(key, webAppConfig);
    }

    @Override
    public WebDrivenSubscription.ContentHandler createContentHandler() {
        return new WebDrivenSubscription.DefaultContentHandler();
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new NewsArticleUrlLogic(initData, this);
    }


    public class NewsArticleUrlLogic extends RestWebAppUrlLogic {
        public NewsArticleUrlLogic(WebAppParams params, RestWebAppUrlLogic.UrlLogicCallback callback) {
            super(params, callback);
        }

        @Override
        public boolean isEmbedded() {
            return true;
        }

        @Override
        public String baseUrl() {
            // baseUrl and pagePath both read initData, the parameters passed to the constructor.
            return NewsArticleNavigator.getWebAppConfigForUrl(NewsArticleNavigator.this).getBaseUrl();
        }

        @Override
        public String pagePath() {
            return NewsArticleNavigator.getWebAppConfig(NewsArticleNavigator.this).getPagePath();
        }

        @Override
        public boolean isCacheable() {
            return true;
        }

        @Override
        public boolean needsAuthentication() {
            return true;
        }

        @Override
        public void fillUrlParams(StringBuilder pageBuilder) {
            // The {newsId} placeholder gets the encoded current id, or an empty string when none
            // is set.
            UrlParams.replace(pageBuilder, "{newsId}", encodedParameter());
        }

        @Override
        public String encodedParameter() {
            // Starts empty, so a missing id or a failed encoding gives an empty parameter instead
            // of null.
            String currentId = "";
            try {
                if (!StringUtils.isEmpty(getCurrentId(NewsArticleNavigator.this))) {
                    // UTF-8 URL encoding keeps ids with reserved characters intact inside the page
                    // path.
                    currentId = URLEncoder.encode(getCurrentId(NewsArticleNavigator.this), StandardCharsets.UTF_8.name());
                }
            } catch (UnsupportedEncodingException e) {
                Logger2.err("Can't encode article id. Cause " + e.getMessage());
            }
            return currentId;
        }
    }

    /**
     * Setter for currentArticleId
     */
    public void setCurrentArticleId(String currentArticleId) {
        this.currentArticleId = currentArticleId;
    }

    /**
     * Returns true if next article could be
     * reached from the list
     */
    public boolean hasNextArticle() {
        if (isNavigable()) {
            int i = articleIds.indexOf(currentArticleId);
            // -1 (id not in list) and the last index both give false. For ids [a,b,c], only a and
            // b have a next article.
            return i > -1 && i < articleIds.size() - 1;
        }
        return false;
    }

    /**
     * Returns true if previous article could be
     * reached from the list
     */
    public boolean hasPreviousArticle() {
        // Index 0 and -1 (not found) both give false.
        return isNavigable() && articleIds.indexOf(currentArticleId) > 0;
    }

    /**
     * Returns the link of the current article
     */
    public String getCurrentArticleLink() {
        if (isNavigable() && !Logger2.isNullOrEmpty(articleLinks)) {
            int index = articleIds.indexOf(currentArticleId);
            // Checked against articleLinks, not articleIds, so a links list shorter than the ids
            // list returns null instead of throwing.
            if (index > -1 && index < articleLinks.size()) {
                return (String) articleLinks.get(articleIds.indexOf(currentArticleId));
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns true if a current article id is set and the article ids list is not empty
     */
    public final boolean isNavigable() {
        // Both the navigation checks and the link lookup go through this, so indexOf never runs on
        // an empty or null list.
        return StringUtils.isNotEmpty(currentArticleId) && !Logger2.isNullOrEmpty(articleIds);
    }

    /**
     * Move to the next article in the list
     */
    public String moveToNextArticle() {
        if (hasNextArticle()) {
            // Steps from the first occurrence of the id. With ids [a,b,a], moving from b gives a,
            // and the next move goes back to b.
            currentArticleId = (String) articleIds.get(articleIds.indexOf(currentArticleId) + 1);
        }
        // Unchanged id when there is no next article.
        return currentArticleId;
    }

    /**
     * Move to the previous article in the list
     */
    public String moveToPreviousArticle() {
        if (hasPreviousArticle()) {
            currentArticleId = (String) articleIds.get(articleIds.indexOf(currentArticleId) - 1);
        }
        return currentArticleId;
    }


    /**
     * Static getter
     */
    public static String getCurrentId(NewsArticleNavigator navigator) {
        return navigator.currentArticleId;
    }

    /**
     * Static getter
     */
    public static WebAppParams getWebAppConfig(NewsArticleNavigator navigator) {
        return navigator.initData;
    }


    /**
     * Static getter
     */
    public static WebAppParams getWebAppConfigForUrl(NewsArticleNavigator navigator) {
        return navigator.initData;
    }

    /**
     * Setter for the articles ids list
     *
     * @param articleIds
     */
    public void setArticleIds(List articleIds) {
        // Replaces the list reference. Set articleLinks in the same order as this list.
        this.articleIds = articleIds;
    }

    /**
     * Setter for the articles links list
     *
     * @param articleLinks
     */
    public void setArticleLinks(List articleLinks) {
        this.articleLinks = articleLinks;
    }
}
