/*
 * Holds everything a web app screen is opened with, kept in four stores: a Bundle of named text,
 * boolean and long values, two ordered string maps (page parameters and url parameters), a string
 * list and a flag list, and named nested parameter sets. Many getter and setter aliases reach the
 * same Bundle key, so a value set through one name is read back through any other. startUrl joins
 * the absolute or relative url with both maps into one query string. mergeFrom, copyFrom and clone
 * combine or duplicate sets, and writeToParcel and the protected constructor move the stores
 * through a Parcel in one fixed order. The three transient request objects are left out of the
 * parcel; only the SSO type's name survives there, because ssoType(Object) also writes it into the
 * Bundle.
 */
package atws.shared.web;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a web app screen opens: its url (absolute, or relative to the web app base), title, the SSO to use and the
 * parameters passed to the page. Travels in intents under "atws.activity.webapp.url.data"; the builder style
 * setters (with..., set..., and the plain-named ones) return this.
 */
public class WebAppParams implements Parcelable, Cloneable {

    public static final String EXTRA_KEY = "atws.activity.webapp.url.data";

    /**
     * Holds the scalar values under string keys, so a single writeBundle call parcels all of them
     * and mergeFrom can compare them key by key.
     */
    private Bundle m_values = new Bundle();
    /**
     * Null until the first put. Every setter stores a LinkedHashMap, so the parameters keep their
     * insertion order when startUrl writes them out.
     */
    private HashMap<String, String> m_params;
    /**
     * Written into startUrl's query before the page parameters; a page parameter with the same key
     * replaces the value but keeps this map's position.
     */
    private HashMap<String, String> m_urlParams;
    private ArrayList<String> m_list;
    /**
     * Starts empty and the parcel constructor keeps it when no list was parcelled, so mergeFrom,
     * copyFrom and clone can iterate it without a null check.
     */
    private ArrayList<String> m_flags = new ArrayList<>();
    /**
     * Nested sets are kept by reference; clone and mergeFrom share them instead of copying them.
     */
    private HashMap<String, WebAppParams> m_subParams;
    // Request objects of the SSO and server layers; they are not parcelled, a re-created screen asks again.
    private transient Object m_serverRequest;
    /**
     * Its toString() is also stored in the Bundle under "ssoType", so the name outlives a parcel
     * round trip even though this object does not.
     */
    private transient Object m_ssoType;
    private transient List m_urlParamsObject;

    /**
     * A fresh set has no url, so startUrl returns null, while isAuthRequired and getBackEnabled
     * return true because their keys are absent.
     */
    public WebAppParams() {
    }

    /** Parameters of a web app that a link names: the link is the url. */
    public static WebAppParams fromLink(Object link) {
        // A null link yields an empty set rather than null, so callers can chain setters without
        // checking.
        WebAppParams p = new WebAppParams();
        if (link != null) {
            // A LinkItem gives its url; any other object is used through toString().
            p.setUrl(link instanceof app.links.LinkItem ? ((app.links.LinkItem) link).getUrl() : link.toString());
        }
        return p;
    }

    // ------------------------------------------------------------------ generic values

    private WebAppParams putStr(String key, String value) {
        // Bundle.putString also stores the key when the value is null, so the key then counts as
        // set for mergeFrom and containsKey checks.
        m_values.putString(key, value);
        return this;
    }

    private String str(String key) {
        return m_values.getString(key);
    }

    private WebAppParams putBool(String key, boolean value) {
        m_values.putBoolean(key, value);
        return this;
    }

    private boolean bool(String key) {
        // An absent key reads as false; isAuthRequired and getBackEnabled check containsKey first
        // to get a true default instead.
        return m_values.getBoolean(key, false);
    }

    /** A named parameter of the page (sent with its start url). */
    public WebAppParams put(String key, Object value) {
        // A null value is still stored under its key, so hasParam returns true and startUrl writes
        // it as "key=".
        params().put(key, value == null ? null : value.toString());
        return this;
    }

    public WebAppParams putString(String key, String value) {
        return put(key, value);
    }

    public String get(String key) {
        // Reads without creating the map, so a lookup never makes getParams non-null.
        return m_params == null ? null : m_params.get(key);
    }

    /** The named parameter set of a web app inside this one (same as {@link #getSubParams(String)}). */
    public WebAppParams getParam(String key) {
        return getSubParams(key);
    }

    /** The "widgets" parameter: the widgets the widget web app is to show. */
    public String getWidgetsParam() {
        return get("widgets");
    }

    /** The "initValue" parameter: the value the page starts from (CarbonOffsetsWebApp checks it). */
    public String getInitValue() {
        return get("initValue");
    }

    public boolean hasParam(String key) {
        return m_params != null && m_params.containsKey(key);
    }

    private Map<String, String> params() {
        // Created on the first write, so getParams stays null until a parameter is put.
        if (m_params == null) {
            m_params = new LinkedHashMap<>();
        }
        return m_params;
    }

    /** The page parameters, null when none was set (Kotlin: {@code params}). */
    public HashMap<String, String> getParams() {
        return m_params;
    }

    public void setParams(HashMap<String, String> params) {
        // Copies the given map, so later changes to the caller's map do not reach this set, and
        // the copy keeps its iteration order.
        m_params = params == null ? null : new LinkedHashMap<>(params);
    }

    public WebAppParams withParams(Map<String, String> params) {
        if (params != null) {
            // Entries are added on top of the existing ones; an existing key takes the new value.
            params().putAll(params);
        }
        return this;
    }

    /** Parameters of a web app inside this one (e.g. "disclosure"), a new empty set when there are none. */
    public WebAppParams getSubParams(String name) {
        WebAppParams sub = m_subParams == null ? null : m_subParams.get(name);
        // A fresh set made here is not stored, so values set on it do not reach this object;
        // setSubParams is needed to attach one.
        return sub != null ? sub : new WebAppParams();
    }

    public WebAppParams setSubParams(String name, WebAppParams sub) {
        if (m_subParams == null) {
            m_subParams = new HashMap<>();
        }
        m_subParams.put(name, sub);
        return this;
    }

    // ------------------------------------------------------------------ url and title

    public WebAppParams setUrl(String url) {
        // Assigning null still records the key, so a later mergeFrom will not fill the url in from
        // another set.
        return putStr("url", url);
    }

    public WebAppParams withUrl(String url) {
        return setUrl(url);
    }

    public WebAppParams url(String url) {
        return setUrl(url);
    }

    public String getUrl() {
        return str("url");
    }

    public String url() {
        return getUrl();
    }

    public String webAppUrl() {
        return getUrl();
    }

    /** The url the page starts with: the url, or the relative url when only that is set, plus the parameters. */
    public String startUrl() {
        // The absolute url wins; the relative url is used only when no absolute url is set, and
        // with neither the result is null.
        String base = getUrl() != null ? getUrl() : getRelativeUrl();
        if (base == null) {
            return null;
        }
        // Url parameters go in first and page parameters overwrite any equal key, in the insertion
        // order of both maps.
        Map<String, String> q = new LinkedHashMap<>();
        if (m_urlParams != null) {
            q.putAll(m_urlParams);
        }
        if (m_params != null) {
            q.putAll(m_params);
        }
        if (q.isEmpty()) {
            return base;
        }
        StringBuilder sb = new StringBuilder(base).append(base.indexOf('?') >= 0 ? '&' : '?');
        boolean first = true;
        for (Map.Entry<String, String> e : q.entrySet()) {
            if (!first) {
                sb.append('&');
            }
            first = false;
            // Keys and values are percent-encoded separately with Uri.encode, and a null value
            // becomes an empty string.
            sb.append(android.net.Uri.encode(e.getKey())).append('=').append(android.net.Uri.encode(e.getValue() == null ? "" : e.getValue()));
        }
        return sb.toString();
    }

    public WebAppParams setRelativeUrl(String relativeUrl) {
        return putStr("relativeUrl", relativeUrl);
    }

    public WebAppParams relativeUrl(String relativeUrl) {
        return setRelativeUrl(relativeUrl);
    }

    public WebAppParams withRelativeUrl(String relativeUrl) {
        return setRelativeUrl(relativeUrl);
    }

    public String getRelativeUrl() {
        return str("relativeUrl");
    }

    /** The url the web app's pages are found under. */
    public String getBaseUrl() {
        return getUrl();
    }

    /** The page's path below the base url: the relative url. */
    public String getPagePath() {
        return getRelativeUrl();
    }

    /** Path template of a page of the web app, e.g. "news/{conid}"; {conid} takes the conid. */
    public WebAppParams withPathTemplate(String template) {
        return putStr("pathTemplate", template);
    }

    public String pathTemplate() {
        String t = str("pathTemplate");
        // The placeholder is filled only when a conid is set: "news/{conid}" with conid 8314 gives
        // "news/8314", and without a conid the template comes back unchanged.
        return t == null || conid() == null ? t : t.replace("{conid}", conid());
    }

    /** The page's url path: its path template as set, {conid} not filled in. */
    public WebAppParams setUrlPath(String urlPath) {
        return withPathTemplate(urlPath);
    }

    public String getUrlPath() {
        return str("pathTemplate");
    }

    public WebAppParams withPage(String page) {
        return putStr("page", page);
    }

    public String page() {
        return str("page");
    }

    public WebAppParams setTitle(String title) {
        return putStr("title", title);
    }

    public WebAppParams withTitle(String title) {
        return setTitle(title);
    }

    public WebAppParams title(String title) {
        return setTitle(title);
    }

    public String getTitle() {
        return str("title");
    }

    public String title() {
        return getTitle();
    }

    public WebAppParams withTag(String tag) {
        return putStr("tag", tag);
    }

    public String tag() {
        return str("tag");
    }

    public WebAppParams withScreenName(String screenName) {
        return putStr("screenName", screenName);
    }

    public String screenName() {
        return str("screenName");
    }

    public WebAppParams withList(List<String> list) {
        m_list = list == null ? null : new ArrayList<>(list);
        return this;
    }

    public List<String> list() {
        return m_list;
    }

    public WebAppParams setWebAppName(String name) {
        return putStr("webAppName", name);
    }

    public String webAppName() {
        return str("webAppName");
    }

    public WebAppParams setLensCodeName(String name) {
        return putStr("lensCodeName", name);
    }

    public WebAppParams lensCodeName(String name) {
        return setLensCodeName(name);
    }

    public String lensCodeName() {
        return str("lensCodeName");
    }

    public String getLensCodeName() {
        return lensCodeName();
    }

    public WebAppParams setKey(String key) {
        return putStr("key", key);
    }

    public String key() {
        return str("key");
    }

    public WebAppParams setRequest(String action) {
        return putStr("request", action);
    }

    public String request() {
        return str("request");
    }

    public WebAppParams setData(String data) {
        return putStr("data", data);
    }

    public String data() {
        return str("data");
    }

    public WebAppParams setPushType(String pushType) {
        return putStr("pushType", pushType);
    }

    public String pushType() {
        return str("pushType");
    }

    public WebAppParams setArticleId(String id) {
        return putStr("articleId", id);
    }

    public String getArticleId() {
        return str("articleId");
    }

    public String initialResponseStart() {
        return get("initialResponseStart");
    }

    /** The port the web app's requests go to; null when there is none or it is not a number. */
    public Integer getPort() {
        // Whitespace is trimmed before parsing: " 8080 " gives 8080, while "abc" gives null
        // instead of throwing.
        String port = str("port");
        try {
            return port == null ? null : Integer.valueOf(port.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public WebAppParams port(String port) {
        return putStr("port", port);
    }

    // ------------------------------------------------------------------ contract, account

    public WebAppParams conid(Object conid) {
        return putStr("conid", conid == null ? null : conid.toString());
    }

    public WebAppParams setConid(Object conid) {
        return conid(conid);
    }

    public String conid() {
        return str("conid");
    }

    public String getConid() {
        return conid();
    }

    /** The conid as a number; null when there is none or it is not a number. */
    public Integer numericValue() {
        // Parsed like getPort: the stored conid text is trimmed, and any text that is not an int
        // gives null.
        String conid = conid();
        try {
            return conid == null ? null : Integer.valueOf(conid.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public WebAppParams conidExchange(String conidExchange) {
        return putStr("conidExchange", conidExchange);
    }

    public String getConidExchange() {
        return str("conidExchange");
    }

    public String conidEx() {
        return getConidExchange();
    }

    public WebAppParams companyName(String companyName) {
        return putStr("companyName", companyName);
    }

    public String companyName() {
        return str("companyName");
    }

    /** The execution (trade) that the web app is opened for. */
    public WebAppParams execId(String execId) {
        return putStr("execId", execId);
    }

    public String execId() {
        return str("execId");
    }

    /** The title that the user chose for the page (shown instead of the web app's own). */
    public WebAppParams userPreferredTitle(String title) {
        return putStr("userPreferredTitle", title);
    }

    public String userPreferredTitle() {
        return str("userPreferredTitle");
    }

    /** The exchanges of the instrument (comma-joined in the parameter). */
    public WebAppParams exchanges(String[] exchanges) {
        // Stored as one text value, so {"NYSE","ARCA"} becomes "NYSE,ARCA"; the getter splits it
        // on the commas again.
        return putStr("exchanges", exchanges == null ? null : String.join(",", exchanges));
    }

    public String[] exchanges() {
        String v = str("exchanges");
        // A missing or empty value gives an empty array, never null.
        return v == null || v.isEmpty() ? new String[0] : v.split(",");
    }

    /** The title of the ticker shown in the page's header. */
    public WebAppParams tickerTitle(String tickerTitle) {
        return putStr("tickerTitle", tickerTitle);
    }

    public String tickerTitle() {
        return str("tickerTitle");
    }

    public WebAppParams symbol(String symbol) {
        return putStr("symbol", symbol);
    }

    public String symbol() {
        return str("symbol");
    }

    public WebAppParams secType(String secType) {
        return putStr("secType", secType);
    }

    public String secType() {
        return str("secType");
    }

    public WebAppParams currency(String currency) {
        return putStr("currency", currency);
    }

    public String currency() {
        return str("currency");
    }

    public WebAppParams accountId(String accountId) {
        return putStr("accountId", accountId);
    }

    public String accountId() {
        return str("accountId");
    }

    public WebAppParams setSectionId(String sectionId) {
        return putStr("sectionId", sectionId);
    }

    public String sectionId() {
        return str("sectionId");
    }

    public WebAppParams setHeaderHelp(String help) {
        return putStr("headerHelp", help);
    }

    public WebAppParams setHeaderText(String text) {
        return putStr("headerText", text);
    }

    public WebAppParams setRecordId(String recordId) {
        return putStr("recordId", recordId);
    }

    public String recordId() {
        return str("recordId");
    }

    /**
     * Reads the page parameters, not the Bundle: "a,b" gives {"a","b"}, and a missing or empty
     * value gives an empty array.
     */
    public String getNtCodes()[] {
        String codes = get("ntCodes");
        return codes == null || codes.isEmpty() ? new String[0] : codes.split(",");
    }

    public int maxResults() {
        // Read from the page parameters without trimming, so a missing or non-numeric value gives
        // 0.
        String v = get("maxResults");
        try {
            return v == null ? 0 : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ------------------------------------------------------------------ url parameters

    public Map<String, String> getUrlParams() {
        return m_urlParams;
    }

    public WebAppParams setUrlParams(Map<String, String> urlParams) {
        m_urlParams = urlParams == null ? null : new LinkedHashMap<>(urlParams);
        return this;
    }

    /** The url parameter objects that a link provider gave (kept with the screen, not parcelled). */
    public WebAppParams urlParams(List urlParamsObject) {
        m_urlParamsObject = urlParamsObject;
        return this;
    }

    public List urlParamsObject() {
        return m_urlParamsObject;
    }

    // ------------------------------------------------------------------ flags and options

    /** The web app's option flags (names, as WebAppOption.containsFlag reads them). */
    public List getOptions() {
        // The getters return the live flag list, so changes made through them alter this set
        // directly.
        return m_flags;
    }

    public List flags() {
        return m_flags;
    }

    public List getFlags() {
        return m_flags;
    }

    public List getOptionFlags() {
        return m_flags;
    }

    @SuppressWarnings("unchecked")
    public WebAppParams addOption(WebAppOption option) {
        // The result of WebAppOption.addFlag is copied into a new ArrayList, so m_flags stays a
        // list that mergeFrom and copyFrom can append to.
        m_flags = new ArrayList<String>(WebAppOption.addFlag(m_flags, option));
        return this;
    }

    public List<String> getDisplayRules() {
        // Read from the page parameter "displayRules": " a, ,b" gives ["a","b"], because each part
        // is trimmed and blank parts are dropped.
        String rules = get("displayRules");
        List<String> list = new ArrayList<>();
        if (rules != null) {
            for (String r : rules.split(",")) {
                if (!r.trim().isEmpty()) {
                    list.add(r.trim());
                }
            }
        }
        return list;
    }

    public WebAppParams setNewWindow(boolean newWindow) {
        return putBool("newWindow", newWindow);
    }

    public boolean isNewWindow() {
        return bool("newWindow");
    }

    public WebAppParams setAuthRequired(boolean required) {
        return putBool("authRequired", required);
    }

    public boolean isAuthRequired() {
        // True by default: only an explicit setAuthRequired(false) turns it off.
        return !m_values.containsKey("authRequired") || bool("authRequired");
    }

    public WebAppParams rejectCookies(boolean reject) {
        return putBool("rejectCookies", reject);
    }

    public boolean rejectCookies() {
        return bool("rejectCookies");
    }

    public WebAppParams setEmbedded(boolean embedded) {
        return putBool("embedded", embedded);
    }

    public boolean isEmbedded() {
        return bool("embedded");
    }

    public WebAppParams setGuestMode(boolean guest) {
        return putBool("guestMode", guest);
    }

    public boolean isGuestMode() {
        return bool("guestMode");
    }

    public WebAppParams setSettingsUnlocked(boolean unlocked) {
        return putBool("settingsUnlocked", unlocked);
    }

    public boolean isSettingsUnlocked() {
        return bool("settingsUnlocked");
    }

    public WebAppParams setSignUpMode(boolean signUp) {
        return putBool("signUpMode", signUp);
    }

    public boolean isSignUpMode() {
        return bool("signUpMode");
    }

    public void setBackEnabled(boolean enabled) {
        putBool("backEnabled", enabled);
    }

    public boolean getBackEnabled() {
        // True by default, like isAuthRequired; only an explicit false disables back.
        return !m_values.containsKey("backEnabled") || bool("backEnabled");
    }

    /** Pages of outside hosts (not the web app base) may also be opened in the browser. */
    public boolean canOpenInBrowser() {
        return isExternal();
    }

    public boolean isExternal() {
        // Either the explicit "external" flag is set, or there is an absolute url, no relative url
        // and an SSO name equal to "EXTERNAL" in any letter case.
        return bool("external") || (getUrl() != null && getRelativeUrl() == null && "EXTERNAL".equalsIgnoreCase(ssoTypeName()));
    }

    public WebAppParams setExternal(boolean external) {
        return putBool("external", external);
    }

    // ------------------------------------------------------------------ SSO

    public WebAppParams serverRequest(Object serverRequest) {
        m_serverRequest = serverRequest;
        return this;
    }

    public Object serverRequest() {
        return m_serverRequest;
    }

    /** The SSO server request the web app opens with; null when there is none. */
    public ssoserver.ServerRequest ssoRequest() {
        // The field takes any object, so this returns null when nothing was set or the object is
        // of another type.
        return m_serverRequest instanceof ssoserver.ServerRequest ? (ssoserver.ServerRequest) m_serverRequest : null;
    }

    public ssoserver.ServerRequest getServerRequest() {
        return ssoRequest();
    }

    /** The SSO type as set; null when none (or not a web app SSO type) was set. */
    public ssoserver.RestWebAppSsoParamsMgr.SSOTypeForWebApps getSsoType() {
        // Empty after a parcel round trip, because m_ssoType is transient; ssoType() still returns
        // the stored name.
        return m_ssoType instanceof ssoserver.RestWebAppSsoParamsMgr.SSOTypeForWebApps ? (ssoserver.RestWebAppSsoParamsMgr.SSOTypeForWebApps) m_ssoType : null;
    }

    public WebAppParams ssoType(Object ssoType) {
        m_ssoType = ssoType;
        // The name goes into the Bundle so that hasSso, isExternal and ssoType() work on a
        // re-created object.
        return putStr("ssoType", ssoType == null ? null : ssoType.toString());
    }

    public WebAppParams setSsoAuth(Object ssoType) {
        return ssoType(ssoType);
    }

    /** Name of the SSO type ("EXTERNAL", ...), null when none. */
    public String ssoType() {
        return ssoTypeName();
    }

    private String ssoTypeName() {
        return str("ssoType");
    }

    public Object ssoTypeObject() {
        return m_ssoType;
    }

    /** The screen falls back to the SSO type of its web app when none is given. */
    public WebAppParams defaultSsoType(boolean useDefault) {
        return putBool("defaultSsoType", useDefault);
    }

    public boolean usesDefaultSsoType() {
        return bool("defaultSsoType");
    }

    public boolean hasSso() {
        // Needs an SSO name and skipSso not set to true; a skipSso value of false leaves SSO on.
        return ssoTypeName() != null && !bool("skipSso");
    }

    public WebAppParams setSkipSso(boolean skip) {
        return putBool("skipSso", skip);
    }

    public WebAppParams setSsoSkip(boolean skip) {
        return setSkipSso(skip);
    }

    public boolean hasSsoSkip() {
        return bool("skipSso");
    }

    /** Seconds the SSO parameters stay valid; 0 when not known. */
    public long validity() {
        // Stored as a long in the Bundle, so 0 stands both for "not known" and for an explicit 0.
        return m_values.getLong("validity", 0);
    }

    public WebAppParams validity(long seconds) {
        m_values.putLong("validity", seconds);
        return this;
    }

    // ------------------------------------------------------------------ copying

    /** Takes every value that the other parameters set and these do not. */
    public WebAppParams mergeFrom(WebAppParams other) {
        if (other == null) {
            return this;
        }
        // The copy of the other's Bundle has every key this set already has removed, so putAll
        // adds only the missing keys; a key that holds null here still counts as present.
        Bundle missing = new Bundle(other.m_values);
        for (String k : m_values.keySet()) {
            missing.remove(k);
        }
        m_values.putAll(missing);
        if (other.m_params != null) {
            for (Map.Entry<String, String> e : other.m_params.entrySet()) {
                // Page parameters are filled key by key, and a key present here with a null value
                // is kept as it is.
                if (!params().containsKey(e.getKey())) {
                    params().put(e.getKey(), e.getValue());
                }
            }
        }
        // The url parameter map and the list are taken whole, and only when this set has none.
        if (m_urlParams == null && other.m_urlParams != null) {
            m_urlParams = new LinkedHashMap<>(other.m_urlParams);
        }
        if (m_list == null && other.m_list != null) {
            m_list = new ArrayList<>(other.m_list);
        }
        if (other.m_subParams != null) {
            if (m_subParams == null) {
                m_subParams = new HashMap<>();
            }
            for (Map.Entry<String, WebAppParams> e : other.m_subParams.entrySet()) {
                if (!m_subParams.containsKey(e.getKey())) {
                    // Nested sets are added by name and by reference; a name present here keeps
                    // its own set, and nested sets are not merged in turn.
                    m_subParams.put(e.getKey(), e.getValue());
                }
            }
        }
        // Flags are joined as a union; new ones are appended in the other's order.
        for (String f : other.m_flags) {
            if (!m_flags.contains(f)) {
                m_flags.add(f);
            }
        }
        // Transient objects are taken only where this set has none.
        if (m_serverRequest == null) {
            m_serverRequest = other.m_serverRequest;
        }
        if (m_ssoType == null) {
            m_ssoType = other.m_ssoType;
        }
        if (m_urlParamsObject == null) {
            m_urlParamsObject = other.m_urlParamsObject;
        }
        return this;
    }

    /** Takes the other's values; with overwrite they replace these where both are set, else only the missing ones are taken (mergeFrom). */
    public WebAppParams copyFrom(WebAppParams other, boolean overwrite) {
        // A null other or overwrite false falls back to mergeFrom, which returns this unchanged
        // for a null other.
        if (other == null || !overwrite) {
            return mergeFrom(other);
        }
        // Every key of the other's Bundle replaces this set's value, including keys that hold
        // null.
        m_values.putAll(other.m_values);
        if (other.m_params != null) {
            params().putAll(other.m_params);
        }
        if (other.m_urlParams != null) {
            // Unlike the page parameters, which are merged into the existing map, the url
            // parameters and the list are replaced by copies of the other's.
            m_urlParams = new LinkedHashMap<>(other.m_urlParams);
        }
        if (other.m_list != null) {
            m_list = new ArrayList<>(other.m_list);
        }
        for (String f : other.m_flags) {
            if (!m_flags.contains(f)) {
                m_flags.add(f);
            }
        }
        if (other.m_subParams != null) {
            if (m_subParams == null) {
                m_subParams = new HashMap<>();
            }
            // Names both sets use take the other's nested set, shared by reference.
            m_subParams.putAll(other.m_subParams);
        }
        // A null transient field on the other side never clears this set's object.
        if (other.m_serverRequest != null) {
            m_serverRequest = other.m_serverRequest;
        }
        if (other.m_ssoType != null) {
            m_ssoType = other.m_ssoType;
        }
        if (other.m_urlParamsObject != null) {
            m_urlParamsObject = other.m_urlParamsObject;
        }
        return this;
    }

    @Override
    public WebAppParams clone() {
        WebAppParams c = new WebAppParams();
        // The Bundle and the maps are copied, so scalar values and parameters changed on the clone
        // do not reach this set.
        c.m_values = new Bundle(m_values);
        c.m_params = m_params == null ? null : new LinkedHashMap<>(m_params);
        c.m_urlParams = m_urlParams == null ? null : new LinkedHashMap<>(m_urlParams);
        c.m_list = m_list == null ? null : new ArrayList<>(m_list);
        c.m_flags = new ArrayList<>(m_flags);
        // Only the name map is copied; the nested WebAppParams objects and the three transient
        // objects are shared with the original.
        c.m_subParams = m_subParams == null ? null : new HashMap<>(m_subParams);
        c.m_serverRequest = m_serverRequest;
        c.m_ssoType = m_ssoType;
        c.m_urlParamsObject = m_urlParamsObject;
        return c;
    }

    @Override
    public String toString() {
        // Shows the url, relative url, title and page parameters only; flags, url parameters and
        // nested sets are left out.
        return "WebAppParams[url=" + getUrl() + ", relativeUrl=" + getRelativeUrl() + ", title=" + getTitle() + ", params=" + m_params + "]";
    }

    // ------------------------------------------------------------------ Parcelable

    @Override
    public int describeContents() {
        // 0 means no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here (Bundle, page parameters, url parameters, list, flags, nested sets)
        // must match the read order in the Parcel constructor.
        dest.writeBundle(m_values);
        dest.writeSerializable(m_params);
        dest.writeSerializable(m_urlParams);
        dest.writeStringList(m_list);
        dest.writeStringList(m_flags);
        // Nested sets go in as parcelables under their names, so each is written through this same
        // method; an empty Bundle is written when there are none.
        Bundle subs = new Bundle();
        if (m_subParams != null) {
            for (Map.Entry<String, WebAppParams> e : m_subParams.entrySet()) {
                subs.putParcelable(e.getKey(), e.getValue());
            }
        }
        dest.writeBundle(subs);
    }

    @SuppressWarnings("unchecked")
    protected WebAppParams(Parcel in) {
        // The class's own loader lets the Bundle rebuild the parcelable values it holds.
        m_values = in.readBundle(getClass().getClassLoader());
        // The maps come back through Java serialization, null when they were null before writing.
        m_params = (HashMap<String, String>) in.readSerializable();
        m_urlParams = (HashMap<String, String>) in.readSerializable();
        m_list = in.createStringArrayList();
        // A null list from the parcel leaves the empty default in place, keeping m_flags non-null.
        ArrayList<String> flags = in.createStringArrayList();
        if (flags != null) {
            m_flags = flags;
        }
        Bundle subs = in.readBundle(getClass().getClassLoader());
        // An empty nested Bundle leaves m_subParams null, the same state a set starts in when no
        // nested set was attached.
        if (subs != null && !subs.isEmpty()) {
            m_subParams = new HashMap<>();
            for (String k : subs.keySet()) {
                m_subParams.put(k, subs.getParcelable(k));
            }
        }
    }

    /**
     * The Android parcel machinery uses this creator to rebuild the object from an intent extra
     * through the protected Parcel constructor.
     */
    public static final Creator<WebAppParams> CREATOR = new Creator<WebAppParams>() {
        @Override
        public WebAppParams createFromParcel(Parcel in) {
            return new WebAppParams(in);
        }

        @Override
        public WebAppParams[] newArray(int size) {
            return new WebAppParams[size];
        }
    };
}
