package app.webapp.news;

import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import account.Account;

import org.json.JSONException;
import org.json.JSONObject;

import ssoserver.RestWebAppSsoParamsMgr;

import text.StringUtils;

/**
 * The news web app. Besides the list it shows an article (an URL it opened) or a selection of
 * items, and it may search; it tells the native side so with its "search", "open_url",
 * "close_url" and "selection" actions, which the news screens read for their toolbar.
 */
public abstract class NewsWebApp extends RestWebAppSubscription {

    private volatile String m_searchQueryText;
    private volatile String m_currentUrl;
    private volatile int m_selectedItems;

    public NewsWebApp(BaseSubscription.SubscriptionKey key, WebAppParams initData) {
        super(key, initData);
    }

    @Override
    public abstract SearchableNewsWebApp createUrlLogic();

    /** The text the web app searches for; null when it shows no search. */
    public String getSearchQueryText() {
        return m_searchQueryText;
    }

    /** An article (an URL of the web app) is open over the list. */
    public boolean hasCurrentUrl() {
        return m_currentUrl != null;
    }

    public boolean hasSelectedItems() {
        return m_selectedItems > 0;
    }

    /** The URL belongs to the loaded web app: it starts with the web app's base URL. */
    public boolean isWebAppUrl(String url) {
        RestWebAppUrlLogic logic = urlLogic;
        String baseUrl = logic != null ? logic.getBaseUrl() : null;
        return url != null && StringUtils.isNotEmpty(baseUrl) && url.startsWith(baseUrl);
    }

    @Override
    public String preProcessCustomSentData(JSONObject message, String action) throws JSONException {
        JSONObject data = message != null ? message.optJSONObject("data") : null;
        if ("search".equals(action)) {
            RestWebAppUrlLogic logic = urlLogic;
            boolean searchEnabled = !(logic instanceof SearchableNewsWebApp) || ((SearchableNewsWebApp) logic).isSearchEnabled();
            m_searchQueryText = searchEnabled && data != null ? StringUtils.emptyToNull(data.optString("query")) : null;
            return null;
        }
        if ("open_url".equals(action)) {
            m_currentUrl = data != null ? StringUtils.emptyToNull(data.optString("url")) : null;
            return null;
        }
        if ("close_url".equals(action)) {
            m_currentUrl = null;
            return null;
        }
        if ("selection".equals(action)) {
            m_selectedItems = data != null ? data.optInt("count", 0) : 0;
            return null;
        }
        return super.preProcessCustomSentData(message, action);
    }

    /**
     * The URL logic of a news page: the page's URL for the account, which a page may build on
     * (buildUrl); search is on unless a page turns it off.
     */
    public static class SearchableNewsWebApp extends RestWebAppUrlLogic {

        public SearchableNewsWebApp(RestWebAppUrlLogic.UrlLogicCallback callback, WebAppParams params) {
            super(params, callback);
        }

        /** The account the page is made for; the current one unless a page gives another. */
        public Account account() {
            return super.account();
        }

        @Override
        public Account getAccount() {
            return account();
        }

        public boolean isSearchEnabled() {
            return true;
        }

        public StringBuilder buildUrl(RestWebAppSsoParamsMgr.SsoParams ssoParams) throws URLComposeException {
            return super.composeURL(ssoParams);
        }

        @Override
        public StringBuilder composeURL(RestWebAppSsoParamsMgr.SsoParams ssoParams) throws URLComposeException {
            return buildUrl(ssoParams);
        }
    }
}
