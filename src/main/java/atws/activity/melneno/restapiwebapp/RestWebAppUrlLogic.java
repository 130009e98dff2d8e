package atws.activity.melneno.restapiwebapp;

import android.app.Activity;
import android.content.Context;

import atws.activity.melneno.WebDrivenHost;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.web.WebAppParams;

import app.resources2.ResourceStrings;

import account.Account;
import control.ConnectionController;

import java.util.LinkedHashMap;
import java.util.Map;

import ssoserver.RestWebAppSsoParamsMgr;

import text.StringUtils;

import utils.Logger;
import utils.UrlParams;

import melneno.WebAppUrlHolder;

/**
 * Builds the URL that a REST web app starts with and hands it to its callback (the subscription).
 * <p>
 * load(): when the web app signs on (its params name an SSO type and don't skip it), the SSO parameters are
 * requested first — the web app's own requests carry them later as headers — then the URL is composed:
 * the start URL of the params ({@link #buildStartUrl}) plus the URL parameters ({@link #composeUrlParams}),
 * injected by {@link #getUrlParamInjectMethod()}. The callback receives it as a {@link WebAppUrlHolder}
 * ({@link UrlLogicCallback#onUrlHolder}); errors go to {@link UrlLogicCallback#showError}.
 * release()/destroy() stop a pending load.
 */
public class RestWebAppUrlLogic implements RestWebAppSsoParamsMgr.ISsoParametersListener {

    /** How the composed parameters join the start URL. */
    public enum UrlParamInjectMethod {
        /** Added after the parameters the start URL already has. */
        APPEND,
        /** A parameter of the start URL with the same name is replaced. */
        REPLACE
    }

    /** The URL can't be composed, e.g. a required conid is missing. */
    public static class URLComposeException extends Exception {
        public URLComposeException(String message) {
            super(message);
        }
    }

    /** The receiver of the composed URL. */
    public interface UrlLogicCallback {
        Activity activity();

        void showError(int errorCode, String errorMsg);

        /** Loads the URL; false when nothing can show it now. */
        boolean onUrlHolder(WebAppUrlHolder urlHolder);
    }

    /** Error code reported when no URL can be made. */
    public static final int NO_URL_ERROR = 300;

    public final UrlLogicCallback callback;
    public WebAppParams webAppParams;
    public final Logger logger;

    private volatile boolean m_released;
    private volatile boolean m_forceReload;
    private volatile boolean m_active;
    private String m_loadingUrl;
    private volatile boolean m_ssoFallback;
    private RestWebAppSsoParamsMgr.SSOTypeForWebApps m_requestedSsoType;

    public RestWebAppUrlLogic(UrlLogicCallback callback) {
        this(null, callback);
    }

    public RestWebAppUrlLogic(WebAppParams params, UrlLogicCallback callback) {
        this.callback = callback;
        this.webAppParams = params;
        logger = new Logger(name());
    }

    public String name() {
        return getClass().getSimpleName();
    }

    /** The params the URL is made from (Kotlin: params). */
    public WebAppParams getParams() {
        return webAppParams;
    }

    // ------------------------------------------------------------------ life cycle

    /** Makes the logic ready to load (again) after a release. */
    public void prepare() {
        m_released = false;
        if (!m_active) {
            m_active = true;
            onActivate();
        }
    }

    /** The logic starts to work (prepare). */
    public void onActivate() {
    }

    /** The logic stops (release). */
    public void onDeactivate() {
    }

    public void start() {
        prepare();
        load();
    }

    public void load() {
        if (m_released) {
            return;
        }
        if (!isLensReady()) {
            logger.log(".load: not ready");
            return;
        }
        if (!isInitDataValid()) {
            onError("invalid init data for " + name(), null);
            return;
        }
        if (!isSsoEnabled() || isSsoDisallowed()) {
            onSsoParamsReceived(RestWebAppSsoParamsMgr.SsoParams.INVALID, false);
            return;
        }
        RestWebAppSsoParamsMgr.SSOTypeForWebApps type = ssoType();
        RestWebAppSsoParamsMgr.SsoParams known = RestWebAppSsoParamsMgr.getSsoParams(type);
        if (known != null && known.isValid()) {
            onSsoParamsReceived(known, false);
        } else {
            m_requestedSsoType = type;
            RestWebAppSsoParamsMgr.requestParams(context(), type, this);
        }
    }

    /** Loads the web app again; full renews the web view. */
    public void reloadWebApp(boolean full) {
        m_forceReload = full;
        prepare();
        load();
    }

    public void release() {
        m_released = true;
        if (m_active) {
            m_active = false;
            onDeactivate();
        }
        if (m_requestedSsoType != null) {
            RestWebAppSsoParamsMgr.removeListener(m_requestedSsoType, this);
            m_requestedSsoType = null;
        }
    }

    public void destroy() {
        release();
    }

    public boolean isReleased() {
        return m_released;
    }

    // ------------------------------------------------------------------ SSO

    @Override
    public void onSuccess(RestWebAppSsoParamsMgr.SsoParams params) {
        if (!m_released) {
            onSsoParamsReceived(params, false);
        }
    }

    /** A misconfigured sign-on falls back to the URL without it; a failed one is reported. */
    @Override
    public void onError(String message, ErrorCode code) {
        if (m_released) {
            return;
        }
        logger.err(".onError " + code + ": " + message);
        if (code == ErrorCode.MISCONFIGURATION) {
            onSsoParamsReceived(RestWebAppSsoParamsMgr.SsoParams.INVALID, true);
        } else {
            callback.showError(NO_URL_ERROR, message);
        }
    }

    /** Composes the URL with the SSO parameters (INVALID when none) and hands it to the callback. */
    public void onSsoParamsReceived(RestWebAppSsoParamsMgr.SsoParams params, boolean isFallback) {
        if (m_released) {
            return;
        }
        try {
            m_loadingUrl = composeUrl(params).toString();
        } catch (URLComposeException e) {
            logger.err(".onSsoParamsReceived " + e.getMessage());
            callback.showError(NO_URL_ERROR, e.getMessage());
            return;
        }
        m_ssoFallback = isFallback;
        WebAppUrlHolder holder = buildCommand(false);
        m_forceReload = false;
        callback.onUrlHolder(holder);
    }

    /**
     * The page's URL holder as the callback gets it (createUrlHolder). allowIbanOnlyCommand: a subclass may
     * start the page without the account context (its meaning beyond that is not known here).
     */
    public WebAppUrlHolder buildCommand(boolean allowIbanOnlyCommand) {
        return createUrlHolder(m_forceReload);
    }

    /** Whether the page may show snapshot (not streaming) data; none by default. */
    public boolean isSnapshotAllowed() {
        return false;
    }

    /** The URL being loaded; full asks for a new web view. */
    public WebAppUrlHolder createUrlHolder(boolean full) {
        WebAppUrlHolder holder = new WebAppUrlHolder(m_loadingUrl, isSsoEnabled() && !isSsoDisallowed() && !m_ssoFallback);
        holder.setForceReload(full);
        return holder;
    }

    /** True when the web app signs on; by default when its params ask for SSO. */
    public boolean isSsoEnabled() {
        return !isSsoSkipped() && requiresAuthentication() && isAuthenticated();
    }

    /** The page needs the user signed on (SSO). */
    public boolean requiresAuthentication() {
        return needsAuthentication();
    }

    public boolean needsAuthentication() {
        return true;
    }

    /** False while the user has no session the page can sign on with (e.g. a guest); the page then loads without SSO. */
    public boolean isAuthenticated() {
        return true;
    }

    /** The key of the action the page is opened for; none by default. */
    public String getActionKey() {
        return null;
    }

    /** The loaded page may be kept and shown again instead of a new load. */
    public boolean isReusable() {
        return false;
    }

    /** The page talks to the REST API. */
    public boolean usesRestApi() {
        return false;
    }

    public boolean isSsoSkipped() {
        return webAppParams == null || !webAppParams.hasSso();
    }

    public boolean isSsoDisallowed() {
        return ssoDisallowed();
    }

    public boolean ssoDisallowed() {
        return WebDrivenHost.isSsoDisallowed();
    }

    /** The SSO type the params name (by name or service), REUTERS2 by default. */
    public RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoType() {
        String name = webAppParams != null ? webAppParams.ssoType() : null;
        for (RestWebAppSsoParamsMgr.SSOTypeForWebApps type : RestWebAppSsoParamsMgr.SSOTypeForWebApps.values()) {
            if (type.name().equalsIgnoreCase(name) || type.service.equalsIgnoreCase(String.valueOf(name))) {
                return type;
            }
        }
        return RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2;
    }

    // ------------------------------------------------------------------ URL

    public StringBuilder composeUrl(RestWebAppSsoParamsMgr.SsoParams ssoParams) throws URLComposeException {
        return composeURL(ssoParams);
    }

    /** The start URL with the URL parameters. */
    public StringBuilder composeURL(RestWebAppSsoParamsMgr.SsoParams ssoParams) throws URLComposeException {
        StringBuilder url = buildStartUrl(ssoParams);
        if (!needsUrlParams()) {
            return url;
        }
        StringBuilder params = composeUrlParams(ssoParams);
        Map<String, String> added = UrlParams.parseParams(android.net.Uri.parse("x:/?" + params));
        if (getUrlParamInjectMethod() == UrlParamInjectMethod.REPLACE) {
            for (String name : added.keySet()) {
                removeParam(url, name);
            }
        }
        return UrlParams.appendTo(url, added);
    }

    /** The start URL of the params. */
    public StringBuilder buildStartUrl(RestWebAppSsoParamsMgr.SsoParams ssoParams) throws URLComposeException {
        String base = buildUrlForAccount(getAccount());
        if (StringUtils.isEmpty(base)) {
            throw new URLComposeException(ResourceStrings.getString(R.string.NO_LINK_FOR_WEBAPP_ERROR));
        }
        StringBuilder url = new StringBuilder(base);
        fillUrlParams(url);
        return url;
    }

    /** Fills the placeholders of the start URL (e.g. the page's id); none by default. */
    public void fillUrlParams(StringBuilder pageBuilder) {
    }

    /** The page's own parameter as the URL carries it (URL-encoded); empty by default. */
    public String encodedParameter() {
        return "";
    }

    /** The parameters every page gets, the conid when the page needs one and the result limit. */
    public StringBuilder composeUrlParams(RestWebAppSsoParamsMgr.SsoParams ssoParams) throws URLComposeException {
        Map<String, String> params = new LinkedHashMap<>(UrlParams.getDefaults());
        if (!includeDeviceParam()) {
            params.remove("platform");
        }
        if (!addsLocaleParam()) {
            params.remove("lang");
        } else if (locale() != null) {
            params.put("lang", locale());
        }
        Integer conid = getConidForUrl();
        if (conid != null) {
            params.put("conid", conid.toString());
        } else if (requiresConid()) {
            throw new URLComposeException("no conid for " + name());
        }
        if (isAccountRequired() && includeAccountParam()) {
            Account account = getAccount();
            if (account == null) {
                throw new URLComposeException("no account for " + name());
            }
            params.put("acct_id", accountParam(account));
            String accountType = accountTypeParam(account);
            if (accountType != null) {
                params.put("acct_type", accountType);
            }
        }
        Integer maxResults = getMaxResults();
        if (maxResults != null) {
            params.put("maxResults", maxResults.toString());
        }
        if (source() != null) {
            params.put("source", source());
        }
        if (embedded()) {
            params.put("embedded", "true");
        }
        StringBuilder sb = UrlParams.appendTo(new StringBuilder(), params);
        // the query without its leading "?"
        return sb.length() > 0 && sb.charAt(0) == '?' ? sb.deleteCharAt(0) : sb;
    }

    private static void removeParam(StringBuilder url, String name) {
        int q = url.indexOf("?");
        if (q < 0) {
            return;
        }
        int start = q + 1;
        while (start < url.length()) {
            int end = url.indexOf("&", start);
            if (end < 0) {
                end = url.length();
            }
            String pair = url.substring(start, end);
            if (pair.equals(name) || pair.startsWith(name + "=")) {
                url.delete(start, Math.min(end + 1, url.length()));
                UrlParams.endQuery(url);
                return;
            }
            start = end + 1;
        }
    }

    /** The page is shown below the app bar. */
    public boolean showAppBar() {
        return false;
    }

    /** The app bar shows no menu buttons over the page. */
    public boolean hideAppBarMenuButtons() {
        return false;
    }

    /** The header's context is built again when the page loads. */
    public boolean reinitializeHeaderContext() {
        return false;
    }

    public boolean needsUrlParams() {
        return !isStandaloneUrl();
    }

    /** The URL is used as it comes, without the app's parameters. */
    public boolean isStandaloneUrl() {
        return isStandalone();
    }

    public boolean isStandalone() {
        return false;
    }

    /** The init data lets the page load. */
    public boolean isInitDataValid() {
        return true;
    }

    /** The value of the account parameter for the account. */
    public String accountParam(Account account) {
        return accountIdParam(account);
    }

    public String accountIdParam(Account account) {
        return account.accountId();
    }

    /** The value of the account type parameter (acct_type); null: none. */
    public String accountTypeParam(Account account) {
        return null;
    }

    /** The page may show the aggregate of all accounts. */
    public boolean allowsAllAccounts() {
        return false;
    }

    /** The page holds all it shows itself and needs no data from the app. */
    public boolean isSelfContained() {
        return false;
    }

    public UrlParamInjectMethod getUrlParamInjectMethod() {
        return urlParamInjectMethod();
    }

    public UrlParamInjectMethod urlParamInjectMethod() {
        return getParamInjectMethod();
    }

    public UrlParamInjectMethod getParamInjectMethod() {
        return UrlParamInjectMethod.APPEND;
    }

    /** How extra parameters join the URL; as the URL parameters unless a page says otherwise. */
    public UrlParamInjectMethod extraParamInjectMethod() {
        return getUrlParamInjectMethod();
    }

    /** The key of the screen the page opens from (e.g. "CD" for contract details); none by default. */
    public String getPageKey() {
        return null;
    }

    /** True when the page can't be shown for this contract or account. */
    public boolean isUnsupported() {
        return false;
    }

    public String getBaseUrl() {
        return baseUrl();
    }

    /** The URL the page's path (pagePath()) is added to; the params' start URL by default. */
    public String baseUrl() {
        return webAppParams != null ? webAppParams.startUrl() : null;
    }

    /** The path of the page under the base URL; null: the base URL is the page's. */
    public String pagePath() {
        return null;
    }

    /** The account the URL is made for (see account()). */
    public Account getAccount() {
        return account();
    }

    /** The account the URL is made for: the current one. */
    public Account account() {
        return ConnectionController.getInstance().getCurrentAccount();
    }

    /** True when the URL carries the account (acct_id); see useAccount(). */
    public boolean isAccountRequired() {
        return useAccount();
    }

    public boolean useAccount() {
        return requiresAccount();
    }

    public boolean requiresAccount() {
        return false;
    }

    // What the page of this logic shows and does; a login page (e.g. CQE) turns most off.
    public boolean showsToolbar() {
        return true;
    }

    public boolean closesOnLogout() {
        return false;
    }

    public boolean addsThemeParam() {
        return includeThemeParam();
    }

    public boolean includeThemeParam() {
        return true;
    }

    /** The language the page is asked in (its "lang" parameter); by default the device's. */
    public String locale() {
        return UrlParams.getDefaults().get("lang");
    }

    /** False leaves the language parameter out of the URL. */
    public boolean addsLocaleParam() {
        return includeLocaleParam();
    }

    public boolean includeLocaleParam() {
        return true;
    }

    /** False leaves the device's platform parameter out of the URL. */
    public boolean includeDeviceParam() {
        return true;
    }

    /** False leaves the account parameters out of a URL that would carry them (isAccountRequired()). */
    public boolean includeAccountParam() {
        return true;
    }

    // Whether the page's URL carries the font scale, time zone, session, feature flags and app version.
    // No such parameter is composed here; a page's logic that composes one reads them.
    public boolean includeFontScaleParam() {
        return true;
    }

    public boolean includeTimezoneParam() {
        return true;
    }

    public boolean includeSessionParam() {
        return true;
    }

    public boolean includeFeatureFlagsParam() {
        return true;
    }

    public boolean includeVersionParam() {
        return true;
    }

    public boolean supportsDarkMode() {
        return true;
    }

    public boolean supportsNavigation() {
        return true;
    }

    // How the web app of this logic is run; all off by default.
    public boolean isSingleSession() {
        return false;
    }

    public boolean isSingleInstance() {
        return false;
    }

    public boolean isFullScreen() {
        return false;
    }

    public boolean isAdsEnabled() {
        return false;
    }

    public boolean isCacheable() {
        return false;
    }

    public boolean requiresLogin() {
        return false;
    }

    /** True when the page handles back itself (its own history). */
    public boolean supportsBackNavigation() {
        return false;
    }

    /** True when the screen offers to refresh the page. */
    public boolean supportsRefresh() {
        return false;
    }

    /** False keeps the page as it is when the screen comes back. */
    public boolean reloadsOnResume() {
        return true;
    }

    /** False hides the loading indicator while the page loads. */
    public boolean showsLoading() {
        return true;
    }

    /** True when the page sends "native_header" messages that set the toolbar's navigation icon. */
    public boolean supportsNativeHeader() {
        return false;
    }

    /** True for a web app that shows widgets inside another screen. */
    public boolean isWidgetMode() {
        return false;
    }

    /** True when the web app is shown in a dialog or sheet, not a screen of its own. */
    public boolean showsInDialog() {
        return false;
    }

    public boolean keepsSessionAlive() {
        return true;
    }

    public boolean allowsZoom() {
        return false;
    }

    public boolean opensLinksExternally() {
        return false;
    }

    /** True when the page's settings are locked. */
    public boolean isLockedMode() {
        return false;
    }

    public boolean usesExternalBrowser() {
        return opensLinksExternally();
    }

    public boolean isCachingEnabled() {
        return isCacheable();
    }

    /** The URL parameter that carries the time zone; null for none. */
    public String getTimeZoneParamName() {
        return null;
    }

    public boolean showsProgress() {
        return showsLoading();
    }

    public boolean isCloseable() {
        return true;
    }

    /** The URL as it may be logged or shown. */
    public String maskAccountInUrl(String url) {
        return url;
    }

    /** The start URL for the account (the current one). */
    public String buildUrlForAccount(Account account) {
        return buildUrl(account);
    }

    /** The base URL with the page's path before its query. */
    public String buildUrl(Account account) {
        String base = getBaseUrl();
        String path = pagePath();
        if (StringUtils.isEmpty(base) || StringUtils.isEmpty(path)) {
            return base;
        }
        int query = base.indexOf('?');
        return query < 0 ? base + path : base.substring(0, query) + path + base.substring(query);
    }

    /** False while the URL can't be made yet; load() then does nothing. */
    public boolean isLensReady() {
        return true;
    }

    public boolean hasBaseUrl() {
        return StringUtils.isNotEmpty(getBaseUrl());
    }

    public String webAppUrl() {
        return getBaseUrl();
    }

    /** The URL last composed. */
    public String loadingUrl() {
        return m_loadingUrl;
    }

    public Integer getConidForUrl() {
        return buildConidParam();
    }

    /** The conid that the URL names; a page may put another (e.g. the underlying's) in place. */
    protected Integer buildConidParam() {
        return conid();
    }

    public Integer conid() {
        return null;
    }

    public boolean requiresConid() {
        return false;
    }

    /** The screen the page is opened from (the "source" parameter); none by default. */
    public String source() {
        return null;
    }

    /** The page shows inside another screen (the "embedded" parameter). */
    public boolean embedded() {
        return isEmbedded();
    }

    public boolean isEmbedded() {
        return false;
    }

    /** The user may see market data on the page. */
    public boolean isMarketDataEnabled() {
        return true;
    }

    /** The page is a section inside a native screen: the subscription is told whether it has content once it loads. */
    public boolean isSectionMode() {
        return false;
    }

    public Integer getMaxResults() {
        return null;
    }

    // ------------------------------------------------------------------ web app actions

    /** "reload" and "refresh" from the web app load it again; other actions are not this logic's. */
    public boolean handleWebAppAction(String action, WebDrivenHost host) {
        if ("reload".equals(action) || "refresh".equals(action)) {
            reloadWebApp("reload".equals(action));
            return true;
        }
        return false;
    }

    public boolean handleUrl(String url, WebDrivenHost host) {
        return handleWebAppAction(url, host);
    }

    private Context context() {
        Activity activity = callback.activity();
        return activity != null ? activity : TwsApp.instance();
    }

    @Override
    public String toString() {
        return name() + "[" + m_loadingUrl + "]";
    }
}
