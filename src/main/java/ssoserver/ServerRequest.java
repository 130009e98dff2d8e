package ssoserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.links.LinkItem;
import control.AllowedFeatures;

/**
 * An action on the broker's web servers that the app opens with single sign-on: its target
 * ("SERVICE.ACTION"; the service names the server, e.g. AM for account management), the url
 * where it is opened, the parameters sent with the SSO request, the query the page gets, and how
 * it is shown. The constants are the actions the app offers; the SSO links the backend lists
 * (setSsoLinks) give direct urls and more actions (fromLink).
 */
public class ServerRequest {
    public static final String AM_SERVICE = "AM";

    private static volatile List<LinkItem> s_ssoLinks = Collections.emptyList();

    public static final ServerRequest DEFAULT = new ServerRequest(AM_SERVICE, "DEFAULT");
    public static final ServerRequest SSO = new ServerRequest(AM_SERVICE, "SSO");
    public static final ServerRequest SSO_LOGIN = new ServerRequest(AM_SERVICE, "LOGIN");
    public static final ServerRequest SESSION_ID = new ServerRequest(AM_SERVICE, "SESSION_ID").noProgressToast();
    public static final ServerRequest ACCOUNT_MANAGEMENT = new ServerRequest(AM_SERVICE, "ACCOUNT_MANAGEMENT");
    public static final ServerRequest ALL_ACCOUNT_SETTINGS = new ServerRequest(AM_SERVICE, "ACCOUNT_SETTINGS");
    public static final ServerRequest COMPLETE_APPLICATION = new ServerRequest(AM_SERVICE, "COMPLETE_APPLICATION");
    public static final ServerRequest COMPLETE_APPLICATION_DEFAULT = new ServerRequest(AM_SERVICE, "COMPLETE_APPLICATION_DEFAULT");
    public static final ServerRequest COMPLETE_APPLICATION_ALTERNATIVE = new ServerRequest(AM_SERVICE, "COMPLETE_APPLICATION_ALTERNATIVE");
    public static final ServerRequest FUND_ACCOUNT = new ServerRequest(AM_SERVICE, "FUND_ACCOUNT");
    public static final ServerRequest TRANSACTIONS = new ServerRequest(AM_SERVICE, "TRANSACTIONS");
    public static final ServerRequest TRADING_PERMISSIONS = new ServerRequest(AM_SERVICE, "TRADING_PERMISSIONS");
    public static final ServerRequest NEUTRAL_TRADING_PERMISSIONS = new ServerRequest(AM_SERVICE, "NEUTRAL_TRADING_PERMISSIONS");
    public static final ServerRequest IMPACT_TRADING_PERMISSIONS = new ServerRequest(AM_SERVICE, "IMPACT_TRADING_PERMISSIONS");
    public static final ServerRequest SUBSCRIPTION = new ServerRequest(AM_SERVICE, "SUBSCRIPTION");
    public static final ServerRequest RECURRING_INVESTMENT = new ServerRequest(AM_SERVICE, "RECURRING_INVESTMENT");
    public static final ServerRequest IPO_SUBSCRIPTIONS = new ServerRequest(AM_SERVICE, "IPO_SUBSCRIPTIONS");
    public static final ServerRequest CRYPTO_PLUS = new ServerRequest(AM_SERVICE, "CRYPTO_PLUS");
    public static final ServerRequest FEEDBACK = new ServerRequest(AM_SERVICE, "FEEDBACK");
    public static final ServerRequest CONTACT_US = new ServerRequest(AM_SERVICE, "CONTACT_US");
    public static final ServerRequest EVENT_TRADER = new ServerRequest("ET", "EVENT_TRADER");
    public static final ServerRequest HOSTED_WEBAPP = new ServerRequest("WEBAPP", "HOSTED");
    /** The service id that REST API calls of the web apps carry. */
    public static final ServerRequest restApi = new ServerRequest("REST", "API");
    /** The service that serves the app's configuration over the web socket. */
    public static final ServerRequest config = new ServerRequest("CONFIG", "CONFIG");

    /** From Kotlin's view the factory of the class. */
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public ServerRequest create() {
            return ServerRequest.create();
        }
    }

    private String url;
    private String target;
    private boolean sso;
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    private final Map<String, String> extraParams = new LinkedHashMap<String, String>();
    private final Map<String, String> query = new LinkedHashMap<String, String>();
    private String title;
    private String subject;
    private Class activityClass;
    private SsoActionBrowserType browserType = SsoActionBrowserType.INTERNAL;
    private boolean newWindow;
    private boolean reloadable = true;
    private boolean modal = true;
    private boolean progressToast = true;

    public ServerRequest(String url, String target, boolean sso, Map params) {
        this.url = url;
        this.target = target;
        this.sso = sso;
        if (params != null) {
            this.params.putAll(params);
        }
    }

    public ServerRequest(String url, String target, boolean sso, Map params, String title) {
        this(url, target, sso, params);
        this.title = title;
    }

    public ServerRequest(String service, String action) {
        this(null, service + "." + action, true, null);
    }

    public ServerRequest noProgressToast() {
        progressToast = false;
        return this;
    }

    /** A new request to the default account management page; callers add what it is for. */
    public static ServerRequest create() {
        return DEFAULT.copy();
    }

    public static ServerRequest newRequest() {
        return create();
    }

    public static ServerRequest eventTrader() {
        return EVENT_TRADER.copy();
    }

    /** A copy that callers may change; the constants stay as they are. */
    public ServerRequest copy() {
        ServerRequest r = new ServerRequest(url, target, sso, params);
        r.extraParams.putAll(extraParams);
        r.query.putAll(query);
        r.title = title;
        r.subject = subject;
        r.activityClass = activityClass;
        r.browserType = browserType;
        r.newWindow = newWindow;
        r.reloadable = reloadable;
        r.modal = modal;
        r.progressToast = progressToast;
        return r;
    }

    public ServerRequest newBuilder() {
        return copy();
    }

    // ---------- the SSO links that the backend lists

    public static void setSsoLinks(List links) {
        s_ssoLinks = links == null ? Collections.<LinkItem>emptyList() : new ArrayList<LinkItem>(links);
    }

    /** The url is the one of an SSO link, so it is opened with SSO. */
    public static boolean isSsoUrl(String url) {
        if (url == null) {
            return false;
        }
        for (LinkItem link : s_ssoLinks) {
            if (url.equals(link.url)) {
                return true;
            }
        }
        return false;
    }

    /** The action of the SSO link with this label, titled with the description; null without one. */
    public static ServerRequest fromLink(String name, String description) {
        for (LinkItem link : s_ssoLinks) {
            if (name != null && name.equals(link.getLabel())) {
                ServerRequest r = new ServerRequest(link.getResolvedUrl(), AM_SERVICE + "." + name, true, null);
                r.title = description;
                return r;
            }
        }
        return null;
    }

    // ---------- what the request is

    public String getTarget() {
        return target;
    }

    public String getId() {
        return target;
    }

    /** The server: the part of the target before the dot. */
    public String getService() {
        int i = target == null ? -1 : target.indexOf('.');
        return i < 0 ? target : target.substring(0, i);
    }

    public String getActionName() {
        int i = target == null ? -1 : target.indexOf('.');
        return i < 0 ? target : target.substring(i + 1);
    }

    public static boolean isAmService(String service) {
        return AM_SERVICE.equals(service);
    }

    public String getUrl() {
        return url;
    }

    /** The url of the SSO link of the action, for opening it without SSO; null without one. */
    public String getDirectUrl() {
        for (LinkItem link : s_ssoLinks) {
            if (getActionName() != null && getActionName().equals(link.getLabel())) {
                return link.getResolvedUrl();
            }
        }
        return null;
    }

    public boolean isValid() {
        return target != null && target.length() > 0;
    }

    /** Complete Application is offered only where the session allows it; other actions always. */
    public boolean isEnabled() {
        return this != COMPLETE_APPLICATION || AllowedFeatures.allowCompleteApplication();
    }

    public static boolean isSsoRequest(ServerRequest request) {
        return request != null && request.sso;
    }

    // ---------- parameters

    /** The parameters sent with the SSO request, to change in place. */
    public Map<String, String> params() {
        return params;
    }

    public ServerRequest params(Map params) {
        if (params != null) {
            this.params.putAll(params);
        }
        return this;
    }

    public ServerRequest withParams(Map params) {
        return params(params);
    }

    public void setParams(Map params) {
        this.params.clear();
        params(params);
    }

    public Map<String, String> getDefaultParams() {
        return new LinkedHashMap<String, String>(params);
    }

    /** Parameters that the opened page gets besides the SSO ones. */
    public ServerRequest extraParams(Map params) {
        if (params != null) {
            extraParams.putAll(params);
        }
        return this;
    }

    public Map<String, String> extraParams() {
        return extraParams;
    }

    public Map<String, String> getExtraParams() {
        return extraParams;
    }

    public ServerRequest withQuery(Map query) {
        if (query != null) {
            this.query.putAll(query);
        }
        return this;
    }

    public Map<String, String> getQuery() {
        return query;
    }

    // ---------- how it is shown

    public ServerRequest title(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }

    /** The subject a feedback page starts with. */
    public void setSubject(String subject) {
        this.subject = subject;
        params.put("subject", subject);
    }

    public ServerRequest withActivity(Class activityClass) {
        this.activityClass = activityClass;
        return this;
    }

    public Class getActivityClass() {
        return activityClass;
    }

    public SsoActionBrowserType getBrowserType() {
        return browserType;
    }

    public ServerRequest setBrowserType(SsoActionBrowserType type) {
        browserType = type;
        return this;
    }

    public boolean isNewWindow() {
        return newWindow;
    }

    public ServerRequest setNewWindow(boolean newWindow) {
        this.newWindow = newWindow;
        return this;
    }

    public ServerRequest setReloadable(boolean reloadable) {
        this.reloadable = reloadable;
        return this;
    }

    public boolean isReloadable() {
        return reloadable;
    }

    public ServerRequest setModal(boolean modal) {
        this.modal = modal;
        return this;
    }

    public boolean isModal() {
        return modal;
    }

    /** A page that shows over the screen it was opened from: one that is neither modal nor reloadable. */
    public boolean isTransparent() {
        return !modal && !reloadable;
    }

    /** One SSO step opens the page (no second login step on the server). */
    public boolean isSingleStepAuth() {
        return !isAmService(getService());
    }

    /** Read-only sessions may open the pages that change nothing: all but account management. */
    public boolean allowedInReadOnly() {
        return !isAmService(getService()) || this == SSO || this == TRANSACTIONS;
    }

    /** Account management pages first check the AM session of the account. */
    public boolean supportsAmSsoCheck() {
        return isAmService(getService());
    }

    /** The SSO parameters of the action may be reused while the session lasts. */
    public static boolean isCacheable(ServerRequest request) {
        return request != null && request.params.isEmpty() && request.extraParams.isEmpty();
    }

    public static boolean showsProgressToast(ServerRequest request) {
        return request != null && request.progressToast;
    }

    /** The kind of SSO the action needs: account management pages need the CQE type. */
    public static RestWebAppSsoParamsMgr.SSOTypeForWebApps getSsoType(ServerRequest request) {
        return request != null && isAmService(request.getService()) ? RestWebAppSsoParamsMgr.SSOTypeForWebApps.CQE
                : RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServerRequest && target != null && target.equals(((ServerRequest) o).target)
                && (url == null ? ((ServerRequest) o).url == null : url.equals(((ServerRequest) o).url));
    }

    @Override
    public int hashCode() {
        return target == null ? 0 : target.hashCode();
    }

    @Override
    public String toString() {
        return "ServerRequest[" + target + (url == null ? "" : " " + url) + (params.isEmpty() ? "" : " " + params) + "]";
    }
}
