/*
 * Obtains single sign-on (SSO) parameters for server actions and opens the resulting URL, either
 * in an in-app web screen or in a browser. openSsoBrowser builds an SsoAuthRequest, resolves the
 * "auth_redirect" link to get the SSO URL, passes the read-only/read-write switch check, and then
 * starts the shared AuthDialog. The dialog's onExecute posts a message to a background
 * HandlerThread that calls runSsoAuth. runSsoAuth either reuses parameters cached in AppConfig or
 * calls getSsoResult, which POSTs to the SSO URL and parses the XML reply into Properties. The
 * cache is keyed by action name and SSO service, tied to the encrypted session token, and expires
 * after cacheTimeoutMs. Results go to the request's SsoParamsReceiver; the receivers shown here
 * route through handleSsoParams, which checks the dialog is still current before opening the URL
 * or showing an error on the UI thread.
 */
package navigation2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.webkit.CookieManager;
import android.widget.Toast;

import atws.shared.activity.base.ActivityHost;
import atws.shared.activity.base.RoRwSwitchLogic2;
import atws.shared.activity.login.LanguageManager;
import atws.shared.app.AppStartupParamsMgr;
import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.AppConfig;
import atws.shared.recurringinvestment.RecurringInvestmentManager;
import atws.shared.ui.component.GuardedWebView;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ResultCallback;
import atws.shared.web.WebAppParams;

import com.connection.auth2.AuthCryptoUtils;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.EncryptedTokenData;
import com.connection.auth2.RejoinAuthParams;
import com.connection.auth2.SharedSecretHolder;
import com.connection.auth2.XYZSessionToken;
import com.connection.auth2.XYZSessionTokenType;

import control.AllowedFeatures;
import control.ConnectionController;
import control.LinksCache;
import control.LoginTelemetryDataHolder;
import control.LoginTelemetryListener;

import account.Account;
import account.session.UserSession;
import login.LoginSessionListener;
import login.UserCredentials;

import dialogs.SsoDialog;

import resources.StringIds;

import app.resources2.ResourceStrings;

import httpclient.IndexedStringBuilder;

import text.BigNumber;
import text.StringUtils;

import ssoserver.RestWebAppSsoParamsMgr;
import ssoserver.ServerRequest;
import ssoserver.SsoActionBrowserType;

import utils.AlertManager;
import utils.FeaturesHelper;
import utils.LocalizedText;
import utils.Logger;
import utils.Logger2;
import utils.MacAddressProvider;
import utils.UrlParams;

import app.links.LinkItem;
import app.links.LinksCallback;

import app.navigation.DialogFactory;
import app.navigation.NavigationHub;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Only static members are declared and used, so the class works as a namespace plus shared static
 * state: the loading toast, the dialog message, the simulation flags and the cache timeout are
 * read and written across separate steps of one SSO flow.
 */
public abstract class AssoAuthenticator {
    /**
     * Set by onAccountManagementParams just before it asks for the SSO dialog;
     * createSsoDialogWithListener reads it when that dialog is built. If nothing has set it yet,
     * the dialog is created with null.
     */
    public static LocalizedText dialogMessage;
    /**
     * Holds only the most recent toast from showLoadingToast; onAccountManagementParams cancels it
     * when a result arrives, so an older toast that was replaced is not cancelled there.
     */
    public static Toast toast;
    /**
     * Parameter names that extendResultUrl never copies into the returned URL: the user name,
     * hardware info, production user, access type and the challenge/response fields. Both
     * spellings of the challenge key are listed because addSingleStepParams may put either one.
     */
    public static final List EXCLUDED_PARAM_NAMES = Arrays.asList(
            "Challenge",
            "challenge",
            "response",
            "stoken_type",
            "hardware_info",
            "user_name",
            "prod_user",
            "ACCESS_TYPE"
    );
    /**
     * 170 minutes, which is 10,200,000 ms. The field is not final, so it can be changed at
     * runtime; findCachedSsoParameters compares it against the saved timestamp through
     * isCacheExpired.
     */
    public static long cacheTimeoutMs = TimeUnit.MINUTES.toMillis(170);
    /**
     * When true, addSingleStepParams sends the challenge under the key "Challenge" instead of
     * "challenge"; the response and token type are still added.
     */
    public static final AtomicBoolean simulateSingleStepFail = new AtomicBoolean(false);
    /**
     * One-shot flag: simulateInvalidate clears it with getAndSet(false) as it rewrites a URL, so
     * each set affects one result, and only in simulation mode for requests without an SSO type.
     */
    public static final AtomicBoolean simulateInvalidateOnce = new AtomicBoolean(false);
    public static final Logger log = new Logger("AssoAuthenticator");
    /**
     * Receiver used by openSsoExternal; it sends the result URL to the browser, or to the logout
     * path for the event-trader action.
     */
    public static final SsoParamsReceiver defaultListener = new SsoUrlOpenBrowserAction();

    /**
     * Gets a Context from BaseClient.runWithContext and then takes the startInternalBrowserSso
     * path, which invalidates BaseClient tokens before opening.
     */
    public static void startInternalSso(final ServerRequest request_, final SsoWebAppCallback ssoCallback) {
        BaseClient.instance().runWithContext(pContext -> startInternalBrowserSso(request_, ssoCallback, (Context) pContext));
    }

    /** The internal browser SSO of the request, run with the given context; the callback gets its web app params. */
    public static void openInternalSsoWithListener(Context context, ServerRequest request, SsoWebAppCallback ssoCallback) {
        // Unlike openInternalSso, this goes through startInternalBrowserSso, so
        // BaseClient.invalidateTokens runs before the browser flow starts.
        startInternalBrowserSso(request, ssoCallback, context);
    }

    /**
     * Returns false only when openSsoBrowser stops for the unsupported event-trade case; otherwise
     * it returns true as soon as the asynchronous link lookup has started.
     */
    public static boolean openSsoExternal(Context context, ServerRequest action_) {
        return openSsoBrowser(context, action_, SsoActionBrowserType.EXTERNAL, defaultListener);
    }

    /**
     * Socket access variant: access type "SOCKET", with SessionIdRequesterAction as receiver and
     * the SSO type taken from BaseClient. It skips the "auth_redirect" lookup and the read-only
     * check that openSsoBrowser performs, and goes straight to AuthDialog. It always returns true.
     */
    public static boolean startSocketSso() {
        return showSsoDialog(new SsoAuthRequest(
                ServerRequest.SESSION_ID,
                new SessionIdRequesterAction()
        ).setAccessType("SOCKET").setSsoType(BaseClient.instance().getSocketSsoType()));
    }

    public static void extendResultUrl(final Properties rslt, final Map params, final RestWebAppSsoParamsMgr.SSOTypeForWebApps codeName) {
        String url = rslt.getProperty("URL");
        if (!StringUtils.isEmpty(url) && !StringUtils.isEmptyMap(params)) {
            Uri uri = Uri.parse(url);
            StringBuilder sb = new StringBuilder(url);
            for (Object name : params.keySet()) {
                String strName = (String) name;
                // A query parameter that is present but empty counts as absent, so the request
                // value is appended in that case.
                if (!EXCLUDED_PARAM_NAMES.contains(name) && StringUtils.isEmpty(uri.getQueryParameter(strName))) {
                    UrlParams.appendParam(sb, strName, (String) params.get(name));
                }
            }
            // The terminator is added only for requests without a web-app SSO type.
            if (codeName == null) {
                UrlParams.appendTerminator(sb);
            }
            // Logs only when appending changed the URL length.
            if (url.length() != sb.length()) {
                log.log(".extendResultUrlIfNeeded. URL extended. New URL is: " + sb);
            }
            rslt.put("URL", sb.toString());
        }
    }

    /**
     * Returns cached SSO properties only when every check passes: the action is cacheable, a token
     * exists, no renewal was requested, a JSON entry is stored under buildCacheKey, the entry has
     * not expired, its token type equals the current one, and its decrypted token value equals the
     * current token value. Any failed check returns null, and a renewal request also deletes the
     * entry. Fields that fail to parse keep their defaults below.
     */
    public static Properties findCachedSsoParameters(SsoAuthRequest pRequest, XYZSessionToken pSessionToken) {
        Properties props = null;
        if (ServerRequest.isCacheable(pRequest.getAction()) && pSessionToken != null) {
            if (pRequest.isRenewRequested()) {
                log.log(".findCashedSsoParameters: requested to renew SSO parameters:" + pRequest.getAction().getActionName(), true);
                clearCachedSsoParameters(pRequest);
                return null;
            }
            String savedParams = AppConfig.INSTANCE.getCachedSsoParams();
            if (AuthenticationHandler.isOverrideActive()) {
                log.log(".findCashedSsoParameters:" + savedParams);
            }
            if (StringUtils.isEmpty(savedParams)) {
                return null;
            }
            // With the default timestamp of 0, isCacheExpired reports expiry for any real clock. A
            // JSON parse failure is therefore handled as an expired entry and skips the "data
            // isn't complete" error at the end.
            long tokenSavingTme = 0;
            int tokenType = -1;
            String tokenValue = null;
            long tokenFlags = 0;
            JSONObject ssoResponse = null;
            try {
                JSONObject jsonObject = new JSONObject(savedParams);
                JSONObject concreteJSONObject = jsonObject.optJSONObject(buildCacheKey(pRequest));
                if (concreteJSONObject == null) {
                    return null;
                }
                // The opt accessors return 0, "" or null for missing fields, so a partial entry
                // fails the isNotEmpty or null checks below instead of throwing.
                tokenType = concreteJSONObject.optInt("token_type");
                tokenValue = concreteJSONObject.optString("token_value");
                tokenFlags = concreteJSONObject.optLong("token_flags");
                tokenSavingTme = concreteJSONObject.optLong("token_saving_tme");
                ssoResponse = concreteJSONObject.optJSONObject("sso_response");
            } catch (Exception e) {
                log.log(".findCashedSsoParameters No valid cached SSO data found", true);
            }
            if (AuthenticationHandler.isOverrideActive()) {
                log.log(".findCashedSsoParameters findCashedSsoParameters:" + tokenType + "/" + tokenValue + "/" + ssoResponse);
            }
            boolean cacheExpired = isCacheExpired(tokenSavingTme, "AssoAuthenticator.findCashedSsoParameters");

            // If the entry is fresh but the token value or the stored response is missing, the
            // else-if branch logs the whole saved string as incomplete.
            if (!cacheExpired && StringUtils.isNotEmpty(tokenValue) && ssoResponse != null) {
                XYZSessionTokenType ssoParamsTokenType = XYZSessionTokenType.byId(tokenType);
                if (ssoParamsTokenType == pSessionToken.getType()) {
                    BigNumber ssoParamsToken;
                    try {
                        // Flag 0 is Base64.DEFAULT, matching the encodeToString(..., 0) used in
                        // saveSsoParametersIfNeeded.
                        byte[] tokValue = Base64.decode(tokenValue, 0);
                        // The decoder is chosen from the stored flags. saveSsoParametersIfNeeded
                        // writes FLAG_FALLBACK (4) for fallback-encrypted data and 0 otherwise.
                        EncryptedTokenData encryptedToken = XYZSessionToken.hasFallbackFlag(tokenFlags) ? EncryptedTokenData.createFallback(tokValue) : EncryptedTokenData.createNativeApi(tokValue);
                        // Any failure while decoding or decrypting is logged and leaves
                        // ssoParamsToken null, so the comparison below decides whether the entry
                        // is used.
                        EncryptedTokenData decrypted = BaseClient.instance().getKeyStore().decrypt(encryptedToken, XYZSessionTokenType.NONE);
                        byte[] rawBytes = decrypted.getData();
                        // Signum 1 reads the bytes as a positive magnitude, so a leading zero sign
                        // byte written by toByteArray at save time does not change the value.
                        ssoParamsToken = new BigNumber(1, rawBytes);
                    } catch (Throwable e) {
                        log.err(".findCashedSsoParameters", e);
                        ssoParamsToken = null;
                    }
                    if (StringUtils.equalsObj(ssoParamsToken, pSessionToken.getTokenValue())) {
                        // Each stored response field is copied as a string through optString; a
                        // name that fails is logged and skipped, and the rest are still copied.
                        props = new Properties();
                        JSONArray jsonNames = ssoResponse.names();
                        for (int i = 0; i < jsonNames.length(); i++) {
                            try {
                                String curProp = jsonNames.getString(i);
                                props.put(curProp, ssoResponse.optString(curProp));
                            } catch (Exception e) {
                                log.err(e);
                            }
                        }
                    } else {
                        log.log("findCashedSsoParameters: current token doesn't match with cached");
                    }
                } else {
                    log.log(String.format("findCashedSsoParameters: current token TYPE %s doesn't match with cached %s", pSessionToken.getType(), ssoParamsTokenType));
                }
            } else if (!cacheExpired) {
                log.err("AssoAuthenticator.findCashedSsoParameters: data isn't complete:" + savedParams);
            }
        }
        return props;
    }

    /**
     * Returns the value of the first key whose upper-cased name starts with "XYZAB", or null when
     * none matches. Properties enumerates in hash order, so if several keys match, which one wins
     * is not fixed. saveSsoParametersIfNeeded uses this only as a presence check.
     */
    public static String getXyzabToken(Properties props) {
        Enumeration<Object> keys = props.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            String propName = key != null ? key.toString() : "";
            if (propName.toUpperCase().startsWith("XYZAB")) {
                Object val = props.get(key);
                return val != null ? val.toString() : null;
            }
        }
        return null;
    }

    /**
     * Hashes the challenge bytes and then the token bytes with SHA-1 and returns the digest as a
     * positive number in base 16. A leading zero is stripped from each value because toByteArray
     * adds a sign byte when the top bit is set, for example 0x80 becomes [0x00, 0x80]. Returns
     * null if SHA-1 is unavailable.
     */
    public static String computeSha1Response(BigNumber pChallenge, BigNumber pToken) {
        try {
            MessageDigest sha1Digest = MessageDigest.getInstance("SHA-1");
            sha1Digest.update(AuthCryptoUtils.stripLeadingZero(pChallenge.toByteArray()));
            sha1Digest.update(AuthCryptoUtils.stripLeadingZero(pToken.toByteArray()));
            return new BigNumber(1, sha1Digest.digest()).toRadixString(16);
        } catch (NoSuchAlgorithmException e1) {
            log.err(e1);
        }
        return null;
    }

    /**
     * setDoOutput(true) makes the connection send a POST body. Redirects are followed by default,
     * unlike openSsoConnectionNoRedirect. The JSESSIONID cookie is sent only when given;
     * getSsoResult passes it on the second step so the server can link both requests.
     */
    public static HttpURLConnection openSsoConnection(URL url, String jsessionId) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setDoOutput(true);
        urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.5) Gecko/20091102 Firefox/3.5.5");
        urlConnection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        if (StringUtils.isNotEmpty(jsessionId)) {
            urlConnection.setRequestProperty("Cookie", "JSESSIONID=" + jsessionId);
        }
        return urlConnection;
    }

    /**
     * Assembles the form parameters for the SSO POST. prod_user is added only when it is set and
     * Logger2.isSameUser says it differs from the user name. The value passed as accessType is
     * stored under ACCESS_TYPE. The action's extra parameters are put last, so an extra entry with
     * the same name replaces an earlier one, such as "action". The HashMap gives no fixed order in
     * the query string.
     */
    public static Map buildSsoParams(String username,
                                     String account,
                                     final ServerRequest action,
                                     String macAddr,
                                     String accessType) {
        Map params = new HashMap();
        params.put("user_name", username);

        if (StringUtils.isNotEmpty(macAddr)) {
            params.put("hardware_info", macAddr);
        }

        String prodUser = BaseClient.instance().getProdUser();
        if (StringUtils.isNotEmpty(prodUser)) {
            if (!Logger2.isSameUser(username, prodUser)) {
                params.put("prod_user", BaseClient.instance().getProdUser());
            }
        }
        params.put("ACCESS_TYPE", accessType);
        params.put("acct_id", account);
        if (StringUtils.isNotEmpty(action.getService())) {
            params.put("service", action.getService());
        }
        params.put("action", action.getActionName());
        params.put("client_app", getClientAppName());
        params.put("IB_LANG", LanguageManager.getLanguage().toString());
        Map addParams = action.getExtraParams();
        for (Object o : addParams.keySet()) {
            String name = (String) o;
            params.put(name, (String) addParams.get(name));
        }
        return params;
    }

    /**
     * Encodes the SSO parameters as a URL-safe query string.
     */
    public static String buildUrlQuery(Map pSsoParams) throws UnsupportedEncodingException {
        // Form encoding with UTF-8, e.g. {"a b"="x&y"} becomes "a+b=x%26y", with pairs joined by
        // "&" in map iteration order. Every value must be non-null, because URLEncoder.encode
        // throws on null.
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object o : pSsoParams.keySet()) {
            if (first) {
                first = false;
            } else {
                sb.append("&");
            }
            String value = (String) pSsoParams.get(o);
            sb.append(URLEncoder.encode((String) o, "UTF-8"));
            sb.append("=");
            sb.append(URLEncoder.encode(value, "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * Runs one SSO exchange and always returns Properties: either a result with "URL" or one with
     * "ERROR". If the account-management redirect check succeeds, the POST is skipped entirely.
     * Single-step sends the challenge and response in one request. Two-step sends the parameters,
     * reads a hex "Challenge", answers it with computeSha1Response and posts again. Every
     * exception is turned into an ERROR entry, and the URL is then extended with the request
     * parameters.
     */
    public static
    Properties getSsoResult(SsoAuthRequest pRequest,
                            String username,
                            XYZSessionToken pToken,
                            String account,
                            final ServerRequest action,
                            String macAddr,
                            String pEncAlg,
                            boolean singleStep,
                            RestWebAppSsoParamsMgr.SSOTypeForWebApps codeName) {
        Map ssoParams = buildSsoParams(username,
                account,
                action,
                macAddr,
                pEncAlg
        );
        HttpURLConnection urlConnection1, urlConnection2;
        String data = null;
        String response = null;
        Properties result = null;
        try {
            // A non-empty redirect means the existing web session cookies were accepted, so no
            // token exchange is needed; the redirect is still extended like a normal result URL.
            String redirectUrl = checkAmSsoRedirect(pRequest, action, account);
            if (StringUtils.isNotEmpty(redirectUrl)) {
                Logger2.logInfo("AssoAuthenticator.getSsoResult current SSO data is valid. Redirect URL: " + redirectUrl);
                Properties ret = new Properties();
                ret.put("URL", redirectUrl);
                extendResultUrl(ret, ssoParams, codeName);
                return ret;
            }
            URL url = new URL(pRequest.getSsoUrl());
            BigNumber token = pToken.getTokenValue();
            getLog().log(String.format(".getSsoResult SSO%s at ", (singleStep ? "(SingleStepAuth)" : "")) + url.toString()
                    + (StringUtils.isNotEmpty(macAddr) ? " hardware_info=" + macAddr : ""), true);
            // A permanent token may be used only for actions allowed in read-only mode, marked
            // with stoken_type "PST". For any other action the thrown exception ends in the
            // generic catch below as an ERROR result.
            if (pToken.getType().isPermanentToken()) {
                if (action.allowedInReadOnly()) {
                    ssoParams.put("stoken_type", "PST");
                } else {
                    throw new Exception("Attempt to use SSO action in Read-Only mode! TokenType=" + pToken.getType() + " Action:" + action);
                }
            }
            addHostedWebappParam(ssoParams, action);
            // These fields are added after "PST", so for single-step the stoken_type written by
            // addSingleStepParams replaces it.
            if (singleStep) {
                addSingleStepParams(ssoParams, pToken);
            }
            data = buildUrlQuery(ssoParams);

            // The full parameter string is logged only with extended logging or the override on;
            // ssoLogPrefix masks it unless the override is active.
            if (ConnectionController.isExtLogEnabled() || AuthenticationHandler.isOverrideActive()) {
                log.log(ssoLogPrefix(singleStep, data), true);
            }
            urlConnection1 = openSsoConnection(url, null);
            response = exchangeHttpData(urlConnection1, data);
            // HttpURLConnection.getInputStream throws for 4xx and 5xx codes inside
            // exchangeHttpData, so those usually reach the generic catch. This branch handles
            // other non-200 statuses.
            if (urlConnection1.getResponseCode() != HttpURLConnection.HTTP_OK) {
                result = new Properties();
                result.setProperty("ERROR", urlConnection1.getResponseMessage() + " " + urlConnection1.getResponseCode());
            } else {
                result = parseSsoResponse(response);
                if (singleStep) {
                    result = parseSsoResponse(response);
                    if (result.getProperty("URL") == null) {
                        getLog().err("Auth Error! Ch,Resp: " + ssoParams.get("challenge") + "," + response);
                    }

                } else {
                    // two-step authentication: answer the server challenge in a second request
                    String challenge = result.getProperty("Challenge");
                    // Without a Challenge the first response is kept as the result, whether or not
                    // it contains a URL.
                    if (challenge != null) {
                        BigNumber chB = new BigNumber(challenge, 16);
                        String authResponse = computeSha1Response(chB, token);
                        // The whole body is rebuilt, so the second request carries every
                        // first-step parameter plus "response".
                        ssoParams.put("response", authResponse);

                        data = buildUrlQuery(ssoParams);
                        // The session cookie from the first connection is reused as JSESSIONID so
                        // the server can match the answer to its challenge.
                        HttpCookie cookie = IndexedStringBuilder.getSessionCookie(urlConnection1);
                        if (cookie != null) {
                            getLog().log("2-step response, reuse from 1-st step:" + cookie.getName());
                        }
                        urlConnection2 = openSsoConnection(url, (cookie != null) ? cookie.getValue() : null);
                        response = exchangeHttpData(urlConnection2, data);
                        result = parseSsoResponse(response);
                        if (result.getProperty("URL") == null) {
                            getLog().err("Auth Error! Ch,Resp: " + challenge + "," + response);
                        }
                    }
                }
            }
        } catch (SAXParseException e) {
            // Malformed XML from the server becomes an ERROR naming the parse problem; the raw
            // response is logged for diagnosis.
            result = new Properties();
            result.put("ERROR", "invalid SSO response: " + e.getMessage());
            getLog().err(ssoLogPrefix(singleStep, data));
            getLog().err("SSO response:" + StringUtils.safeString(response), e);
        } catch (Exception e) {
            getLog().err(ssoLogPrefix(singleStep, data));
            getLog().err("getSsoResult error: " + e, e);
            result = new Properties();
            result.put("ERROR", e.toString());
        }
        // Errors from every path, including non-200 codes, are logged together with the masked
        // request parameters.
        if (result.containsKey("ERROR")) {
            getLog().err(ssoLogPrefix(singleStep, data));
            getLog().err("URL connection Error: " + result.getProperty("ERROR"));
        }
        // Runs on error results too; extendResultUrl does nothing when there is no URL.
        extendResultUrl(result, ssoParams, codeName);
        return result;
    }

    /**
     * Returns a redirect URL when the server accepts the current WebView session cookies for this
     * account-management action, or null. Null means getSsoResult runs the normal token exchange.
     * It is tried only for non-external browsers with a usable WebView, actions that support the
     * check, non-empty cookie and check URLs, and account-management services. Exceptions are
     * logged and give null.
     */
    public static String checkAmSsoRedirect(SsoAuthRequest pRequest, final ServerRequest action, String acctId) {
        String amSsoRedirect = null;
        if (pRequest.getBrowserType() != SsoActionBrowserType.EXTERNAL && GuardedWebView.isAvailableOrOld()) {
            if (!action.supportsAmSsoCheck()) {
                return null;
            }
            String cookieUrl = BaseClient.instance().getCookieUrl();
            String check_url = pRequest.getCheckUrl();

            if (StringUtils.isNotEmpty(cookieUrl) &&
                    StringUtils.isNotEmpty(check_url)
                    && ServerRequest.isAmService(action.getService())) {
                // Cookies come from the WebView CookieManager for the configured cookie URL, so
                // only sessions created inside the app's web views are checked.
                String cookieStr = CookieManager.getInstance().getCookie(cookieUrl);
                Map cookieParams = parseCookies(cookieStr);
                String amSsoDataRequest = prepareAmSsoCheckRequest(cookieParams, action, acctId);
                try {
                    URL url = new URL(check_url);
                    HttpURLConnection urlConnection = openSsoConnectionNoRedirect(url, null);
                    String responseJson = exchangeHttpData(urlConnection, amSsoDataRequest);
                    int responseCode = urlConnection.getResponseCode();
                    // Only 302 counts as success; any other status, including 200 or other
                    // redirect codes, is logged with the response body and gives null.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                        List<String> locations = urlConnection.getHeaderFields().get("Location");
                        if (Logger2.isNotEmpty(locations)) {
                            String location = locations.get(0);
                            if (StringUtils.isNotEmpty(location)) {
                                amSsoRedirect = location;
                            } else {
                                getLog().err(".isAMSSODataValid redirect URL missed or empty");
                            }
                        } else {
                            getLog().err(".isAMSSODataValid Location header was not found or empty");
                        }
                    } else {
                        getLog().err(".isAMSSODataValid unexpected service response. HTTP code: " + responseCode + " response: " + responseJson);
                    }
                } catch (Exception e) {
                    getLog().err(".isAMSSODataValid exception occured: " + e.getMessage());
                }
            }
        }
        return amSsoRedirect;
    }

    /**
     * An empty result counts as failure even without an ERROR key.
     */
    public static boolean isSuccessful(Properties props) {
        return !props.isEmpty() && !props.containsKey("ERROR");
    }

    /**
     * Runs the whole SSO exchange synchronously on the calling thread; AuthDialog's worker and
     * createSsoTask call it off the UI thread.
     */
    public static void processSsoRequest(SsoAuthRequest pRequest) {
        runSsoAuth(pRequest);
    }

    /**
     * The Context argument is not used; the request goes to the shared AuthDialog from obtain.
     */
    public static void showAuthDialog(SsoAuthRequest pRequest, Context pContext) {
        AuthDialog.obtain(pRequest).start();
    }

    /**
     * Calls BaseClient.invalidateTokens before starting the internal-browser flow with a
     * WebAppParamsListener around the callback.
     */
    public static void startInternalBrowserSso(ServerRequest action, SsoWebAppCallback ssoCallback, Context pContext) {
        BaseClient.instance().invalidateTokens();
        openSsoBrowser(pContext, action, SsoActionBrowserType.INTERNAL, new WebAppParamsListener(ssoCallback));
    }

    /**
     * Runs on the UI thread through handleSsoParams. Success requires no raw ERROR and a non-null
     * URL; the URL goes to openUrlCallback. For the recurring-investment action, its manager and
     * the account subscriptions are then cleared. On failure, dialogMessage is set first so the
     * SSO dialog shows it. The account-management action uses the host's own dialog, and other
     * actions use the host or current activity. errorCallback always runs on failure, even when no
     * dialog can be shown.
     */
    public static void onAccountManagementParams(String err,
                                                 String openUrl,
                                                 String error,
                                                 final ServerRequest request,
                                                 ErrorCallback errorCallback,
                                                 OpenUrlCallback openUrlCallback) {
        Toast currentToast = toast;
        if (currentToast != null) {
            currentToast.cancel();
        }
        if (err == null && openUrl != null) {
            log.log(".onParamsReceived Account management auth done. openUrl: " + openUrl, true);
            openUrlCallback.onOpenUrl(openUrl);
            if (StringUtils.equalsStr(ServerRequest.RECURRING_INVESTMENT.getActionName(), request.getActionName())) {
                RecurringInvestmentManager.instance().clear();
                ConnectionController.instance().getAccountSubscriptions().clear();
            }
        } else {
            // err is the raw ERROR value and decides success; error is the text already given a
            // fallback message by handleSsoParams and is used in the report.
            error = "Failed to access to account management:" + error;
            getLog().err(error);

            dialogMessage = new LocalizedText(ResourceStrings.getString(StringIds.sso_not_available));
            ActivityHost activityHost = BaseClient.instance().getActivityHost();
            if (ServerRequest.ACCOUNT_MANAGEMENT == request) {
                activityHost.showAccountManagementDialog();
            } else {
                Activity activity = activityHost.activity();
                if (activity == null) {
                    activity = NavigationHub.getCurrentActivity();
                }
                if (activity != null) {
                    activity.showDialog(48);
                } else {
                    getLog().err(".onParamsReceived Account management access failed dialog can't be shown. Activity was not found");
                }
            }
            errorCallback.onError(error);
        }
    }

    public static void openWebAppActivity(ServerRequest action, Context pContext) {
        // The reloadable and modal settings are applied to the value returned by copy(); the
        // transparent flag below is still read from the passed action.
        ServerRequest webAppAction = action.copy().setReloadable(false).setModal(false);
        Intent intent = new Intent(pContext,
                webAppAction.getActivityClass() != null ? webAppAction.getActivityClass() : factory.ActivityFactory.getInstance().webAppActivityClass());
        intent.putExtra("atws.activity.webapp.url.data",
                new WebAppParams()
                        .serverRequest(webAppAction)
                        .setTitle(webAppAction.getTitle())
                        .setNewWindow(webAppAction.isNewWindow())
        );
        intent.putExtra("atws.activity.transparent", action.isTransparent());
        pContext.startActivity(intent);
    }

    /**
     * Must run on the UI thread; runSsoAuth posts it with runOnUi because it runs on the worker
     * thread. The new toast replaces the reference in the toast field.
     */
    public static void showLoadingToast() {
        int length = Toast.LENGTH_LONG;
        Context context = NavigationHub.getPortfolioIntents().getContext();
        toast = Toast.makeText(context, StringIds.sso_loading, length);
        toast.show();
    }

    /**
     * If the AuthDialog was dismissed or now serves another request, the error "Auth cancelled by
     * user" is reported on the calling thread and no UI is touched. Otherwise an empty ERROR is
     * replaced with the generic failure text before the result is handled on the UI thread.
     */
    public static void handleSsoParams(SsoAuthRequest req,
                                       Properties props,
                                       OpenUrlCallback openUrlCallback,
                                       ErrorCallback errorCallback) {
        if (!isCurrentSsoRequest(req.getAction())) {
            errorCallback.onError("Auth cancelled by user");
            return;
        }
        String errorMsg = props.getProperty("ERROR");
        String openUrl = props.getProperty("URL");
        final String error = StringUtils.isNotEmpty(errorMsg) ? errorMsg : ResourceStrings.getString(StringIds.sso_failed);
        final ServerRequest request = req.getAction();
        BaseTwsPlatform.runOnUi(() -> onAccountManagementParams(errorMsg, openUrl, error, request, errorCallback, openUrlCallback));
    }

    /**
     * Any browser type other than INTERNAL, including null, takes the external path with
     * defaultListener.
     */
    public static boolean openSsoByBrowserType(Context pContext, ServerRequest action) {
        return action.getBrowserType() == SsoActionBrowserType.INTERNAL ? openInternalBrowser(pContext, action) : openSsoExternal(pContext, action);

    }

    /** Opens the SSO page of the action, in the browser its type names (openSsoByBrowserType). */
    public static boolean open(Context pContext, ServerRequest action) {
        return openSsoByBrowserType(pContext, action);
    }

    /**
     * Same behavior as open and openSsoFeature; all three delegate to openSsoByBrowserType.
     */
    public static boolean openSso(Context pContext, ServerRequest action) {
        return openSsoByBrowserType(pContext, action);
    }

    /** Opens the SSO page of a feature's action (FeaturesHelper.ssoAction). */
    public static boolean openSsoFeature(Context pContext, ServerRequest action) {
        return openSsoByBrowserType(pContext, action);
    }

    /**
     * Opens a named SSO link with no description text.
     */
    public static boolean openSsoLink(Context pContext, String externalReqName) {
        return openBrowserForSsoLink(pContext, externalReqName, null);
    }

    /**
     * Resolves the link to a ServerRequest. When logged in, it opens that request directly. When
     * not logged in but an activity is on top, it stores the action as the startup SSO action and
     * opens the web-app activity, returning true. It returns false when the link cannot be
     * resolved, or when the user is logged out and no activity is found.
     */
    public static boolean openBrowserForSsoLink(Context pContext, String externalReqName, String pDescription) {
        ServerRequest link = ServerRequest.fromLink(externalReqName, pDescription);
        if (link != null) {
            Activity topActivity = DialogFactory.getCurrentActivity();
            if (ConnectionController.instance().isLoggedIn()) {
                getLog().log(".processSsoLinkClick handled SSO Link '" + externalReqName + "'");
                return openSsoByBrowserType(pContext, link);
            } else if (topActivity != null) {
                AppStartupParamsMgr.StartupMode.OTHER_SSO_ACTION.setSsoAction(link);
                // The map carries only the key; the action itself was handed over by setSsoAction
                // on the line above.
                Map<String, Object> params = Collections.<String, Object>singletonMap("otherSSOAction", null);
                AppStartupParamsMgr.getInstance().applyParams(null, params);
                NavigationHub.getPreviewIntents().openActivity(topActivity, NavigationHub.getLaunchIntents().getWebAppActivity(), null);
                return true;
            } else {
                getLog().err(".openBrowserForSSOLink can't process SSO link. User is not logged in and top activity was not found");
            }
        } else {
            getLog().err(".openBrowserForSSOLink: failed to open Link'" + externalReqName + "'");
        }
        return false;
    }

    /**
     * If COMPLETE_APPLICATION is enabled and has a direct URL, that URL is opened with its extra
     * parameters and no SSO. If it is enabled without a direct URL, it is opened through SSO. If
     * it is disabled, the alternative or default action is chosen by the useAlternativeApplication
     * feature and opened through SSO.
     */
    public static void openCompleteApplicationSso(Context pContext) {
        ServerRequest actionToUse = null;

        if (ServerRequest.COMPLETE_APPLICATION.isEnabled()) {
            if (log.extLogEnabled()) {
                log.log(String.format(".openCompleteApplicationSsoOrHttpsUrl: using %s to 'Complete Application'", ServerRequest.COMPLETE_APPLICATION));
            }

            String newAcctUrl = ServerRequest.COMPLETE_APPLICATION.getDirectUrl();
            if (StringUtils.isNotEmpty(newAcctUrl)) {
                BaseClient.instance().openUrl(UrlParams.appendParams(new StringBuilder(newAcctUrl), ServerRequest.COMPLETE_APPLICATION.getExtraParams()).toString());
            } else {
                openSsoByBrowserType(pContext, ServerRequest.COMPLETE_APPLICATION);
            }
        } else {
            actionToUse = ConnectionController.instance().getFeatures().useAlternativeApplication()
                    ? ServerRequest.COMPLETE_APPLICATION_ALTERNATIVE
                    : ServerRequest.COMPLETE_APPLICATION_DEFAULT;

            if (log.extLogEnabled()) {
                log.log(String.format(": using %s to 'Complete Application'", actionToUse));
            }
            openSsoByBrowserType(
                    pContext,
                    actionToUse
            );
        }
    }

    /**
     * Fails with false only when GuardedWebView is unavailable. Actions allowed in read-only mode
     * open the web-app activity at once; other actions are handed to RoRwSwitchLogic2, which calls
     * back with a Context. Either way it returns true once the open is started or handed over.
     */
    public static boolean openInternalBrowser(Context context, final ServerRequest action) {
        if (!GuardedWebView.isAvailable()) {
            log.err(".openIntBrowser. Error: WebView is not available or old");
            return false;
        }

        ResultCallback callback = (ctx) -> openWebAppActivity(action, (Context) ctx);
        if (action.allowedInReadOnly()) {
            callback.onResult(context);
        } else {
            RoRwSwitchLogic2.startAllowedFromContext(context, action, callback);
        }
        return true;
    }

    /**
     * Builds the JSON body for the account-management session check from WebView cookies. Example:
     * cookies {XYZAB=s1, USERID=7} give
     * {"sid":"s1","uid":"7","service":...,"acct_id":...,"action":...,"client_app":...,"IB_LANG":...}.
     * It returns null when the XYZAB or USERID cookie, the service, the account id or the action
     * name is empty. partnerID is included only when present.
     */
    public static String prepareAmSsoCheckRequest(Map cookieParams, final ServerRequest action, String acctId) {
        String sid = (String) cookieParams.get("XYZAB");
        if (StringUtils.isEmpty(sid)) {
            getLog().err(".prepareAMSSOCheckRequest can't compose request. Param: XYZAB was not found");
            return null;
        }

        String service = action.getService();
        if (StringUtils.isEmpty(service)) {
            getLog().err(".prepareAMSSOCheckRequest can't compose request. Param: service is null");
            return null;
        }

        String uid = (String) cookieParams.get("USERID");
        if (StringUtils.isEmpty(uid)) {
            getLog().err(".prepareAMSSOCheckRequest can't compose request. Param: USERID was not found");
            return null;
        }

        if (StringUtils.isEmpty(acctId)) {
            getLog().err(".prepareAMSSOCheckRequest can't compose request. Param: acct_id is null");
            return null;
        }

        String actionName = action.getActionName();
        if (StringUtils.isEmpty(actionName)) {
            getLog().err(".prepareAMSSOCheckRequest can't compose request. Param: action is null");
            return null;
        }

        String clientApp = getClientAppName();
        String lang = LanguageManager.getLanguage().toString();
        String partnerId = (String) cookieParams.get("partnerID");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sid", sid);
            jsonObject.put("service", service);
            jsonObject.put("uid", uid);
            jsonObject.put("acct_id", acctId);
            jsonObject.put("action", actionName);
            jsonObject.put("client_app", clientApp);
            jsonObject.put("IB_LANG", lang);
            if (StringUtils.isNotEmpty(partnerId)) {
                jsonObject.put("partnerID", partnerId);
            }
            return jsonObject.toString();
        } catch (JSONException e) {
            getLog().err(".prepareAMSSOCheckRequest can't compose request", e);
            return null;
        }
    }

    /**
     * Writes data as the UTF-8 request body, then reads the reply. readLine drops line ends, so
     * "<a>\n<b>" comes back as "<a><b>". Both streams are closed and the connection disconnected
     * even when writing or reading throws; the exception still propagates to the caller.
     */
    public static String exchangeHttpData(HttpURLConnection pUrlConnection, String data) throws IOException {
        BufferedReader in = null;
        String result;
        BufferedWriter out = null;
        StringBuilder sb = new StringBuilder();
        try {
            // Get the output stream, so we can write post data
            out = new BufferedWriter(new OutputStreamWriter(pUrlConnection.getOutputStream(), "UTF-8"));
            out.write(data);
            out.flush();

            // Get input from the server
            in = new BufferedReader(new InputStreamReader(pUrlConnection.getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            result = sb.toString();
        } finally {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
            pUrlConnection.disconnect();
        }
        return result;
    }

    /**
     * The handler collects the parsed elements into the returned Properties. Malformed input
     * throws SAXParseException, which getSsoResult turns into an "invalid SSO response" error.
     */
    public static Properties parseSsoResponse(String response) throws IOException, ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser saxParser = factory.newSAXParser();
        XMLReader xReader = saxParser.getXMLReader();
        // server responses must not pull in external entities
        xReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        SsoResponseHandler sh = new SsoResponseHandler();
        xReader.setContentHandler(sh);
        StringReader sr = null;
        try {
            sr = new StringReader(response);
            InputSource is = new InputSource(sr);
            xReader.parse(is);
        } finally {
            if (sr != null) {
                sr.close();
            }
        }
        return sh.getResult();
    }

    /** Opens the url of the link of the type (e.g. deposit, withdraw). */
    public static void requestUrlViaLinks(Activity activity, String linkType) {
        processLink(activity, linkType);
    }

    /**
     * Uses the cached links when available, without forcing a refresh.
     */
    public static void processLink(Activity activity, String linkKey) {
        requestUrlViaLinksAndProcess(activity, linkKey, false);
    }

    /**
     * Looks up the link list for linkKey and opens the first item's resolved URL on the activity's
     * UI thread, passing the item's text as description. The resolved URL is given to
     * openBrowserForSsoLink as the link name for ServerRequest.fromLink. An empty list and request
     * errors are only logged.
     */
    public static void requestUrlViaLinksAndProcess(final Activity activity, final String linkKey, boolean forceRefresh) {
        LinksCache.getInstance().requestLinks(linkKey, forceRefresh, new LinksCallback() {
            @Override
            public void onError(String reason) {
                AssoAuthenticator.getLog().err(".requestUrlViaLinksAndProcess cache request failed. reason = " + reason);
            }

            @Override
            public void deliver(Map links) {
                List items = (List) links.get(linkKey);
                if (items != null && !items.isEmpty()) {
                    LinkItem linkItem = (LinkItem) items.get(0);
                    String url = linkItem.getResolvedUrl();
                    String description = linkItem.getText();
                    activity.runOnUiThread(() -> openBrowserForSsoLink(activity, url, description));
                } else {
                    AssoAuthenticator.getLog().err(".requestUrlViaLinksAndProcess failed. No link received");
                }
            }
        });
    }

    /**
     * Runs on the AuthDialog worker thread. Checks happen in order: SSO allowed, SSO URL present,
     * credentials and session token present. A failed check delivers an ERROR through
     * onParamsReceived. Otherwise a cache hit is delivered through onSsoResult with no network
     * call and no save. A miss runs getSsoResult, retrying once as two-step after a failed
     * single-step attempt, records telemetry for each attempt, delivers the result and then saves
     * it.
     */
    public static void runSsoAuth(SsoAuthRequest ssoAuthRequest) {
        SsoParamsReceiver paramsReceiver = ssoAuthRequest.getReceiver();
        ConnectionController cfg = ConnectionController.instance();
        Account baseSsoAccount = cfg.getCurrentAccount();
        if (AllowedFeatures.ssoAllowed()) {
            String ssoBaseUrl = ssoAuthRequest.getSsoUrl();
            if (StringUtils.isNotEmpty(ssoBaseUrl)) {
                ServerRequest request = ssoAuthRequest.getAction();
                // The toast appears only when the request asks for progress and the action type
                // shows a toast; it is posted to the UI thread because this code runs on the
                // worker.
                if (ssoAuthRequest.isShowProgress() && ServerRequest.showsProgressToast(request)) {
                    BaseTwsPlatform.runOnUi(() -> showLoadingToast());
                }
                String macAddr = MacAddressProvider.instance().getMacAddress();
                UserSession session = BaseClient.instance().getTokenManager();
                UserCredentials cr = session != null ? session.getUser() : null;
                XYZSessionToken token = AuthenticationHandler.currentSessionToken();
                if (cr == null || token == null) {
                    String error = cr == null ? "UserCredentials is undefined" : "Session-token is undefined";
                    log.log("error: " + error, true);
                    Properties props = new Properties();
                    props.put("ERROR", error);
                    paramsReceiver.onParamsReceived(ssoAuthRequest, props);
                } else {
                    Properties p = findCachedSsoParameters(ssoAuthRequest, token);
                    // An empty cached Properties is treated as a miss and triggers a live request.
                    if (p != null && !p.isEmpty()) {
                        if (AuthenticationHandler.isOverrideActive()) {
                            log.log(String.format("findCashedSsoParameters: %s -> using cached SSO parameters: %s", request.getActionName(), p));
                        } else {
                            log.log(String.format("findCashedSsoParameters: %s -> using cached SSO parameters", request.getActionName()), true);
                        }
                        simulateInvalidate(ssoAuthRequest, p);
                        paramsReceiver.onSsoResult(ssoAuthRequest, p, token);
                    } else {
                        String userName = cr.getUserName();
                        LoginTelemetryListener logCollector = AlertManager.telemetryListener();
                        LoginTelemetryDataHolder loginData = new LoginTelemetryDataHolder().withType(LoginTelemetryDataHolder.TelemetryType.SSO);
                        // The user name is passed lower-cased, after StringUtils.safeString, with
                        // the current account's id.
                        p = getSsoResult(ssoAuthRequest,
                                StringUtils.safeString(userName).toLowerCase(),
                                token,
                                baseSsoAccount.getId(),
                                request,
                                macAddr,
                                ssoAuthRequest.getAccessType(),
                                ssoAuthRequest.isSingleStepAuth(),
                                ssoAuthRequest.getSsoType()
                        );

                        boolean isSuccess = isSuccessful(p);
                        if (!isSuccess) {
                            loginData.setError(p.getProperty("ERROR"));
                        }
                        loginData.setSingleStep(ssoAuthRequest.isSingleStepAuth());
                        logCollector.onLoginResult(loginData, isSuccess, ssoBaseUrl);

                        // a failed single-step attempt is retried with two-step authentication
                        if (ssoAuthRequest.isSingleStepAuth() && !isSuccess) {
                            // A fresh telemetry holder lets the retry be reported as its own
                            // attempt, marked not single-step.
                            loginData = new LoginTelemetryDataHolder().withType(LoginTelemetryDataHolder.TelemetryType.SSO);
                            p = getSsoResult(ssoAuthRequest,
                                    StringUtils.safeString(userName).toLowerCase(),
                                    token,
                                    baseSsoAccount.getId(),
                                    request,
                                    macAddr,
                                    ssoAuthRequest.getAccessType(),
                                    false,
                                    ssoAuthRequest.getSsoType()
                            );

                            isSuccess = isSuccessful(p);
                            if (!isSuccess) {
                                loginData.setError(p.getProperty("ERROR"));
                            }
                            loginData.setSingleStep(false);
                            logCollector.onLoginResult(loginData, isSuccess, ssoBaseUrl);
                        }
                        simulateInvalidate(ssoAuthRequest, p);
                        paramsReceiver.onSsoResult(ssoAuthRequest, p, token);
                        // Saved after delivery. Failed results usually lack USERID or an XYZAB
                        // key, so this call then removes the stale entry for the request.
                        saveSsoParametersIfNeeded(ssoAuthRequest, p, token);
                    }
                }
            } else { //SSO_URL is null
                log.log("error: ssoBaseUrl is null", true);
                Properties props = new Properties();
                props.put("ERROR", ResourceStrings.getString(StringIds.sso_url_missing));
                paramsReceiver.onParamsReceived(ssoAuthRequest, props);
            }
        } else {
            // The values are gathered only for the log line; the receiver gets the generic "not
            // available" error.
            boolean localeChecked = MacAddressProvider.instance().hasCoverage();
            boolean isLoggedIn = cfg.isLoggedIn();
            log.log("error: haveCoverage=" + localeChecked + ", isLoggedIn=" + isLoggedIn + ", baseSsoAccount=" + baseSsoAccount, true);
            Properties props = new Properties();
            props.put("ERROR", ResourceStrings.getString(StringIds.sso_not_available));
            paramsReceiver.onParamsReceived(ssoAuthRequest, props);
        }
    }

    /**
     * Only cacheable actions are stored, and only when the result has USERID and an XYZAB*
     * property; otherwise this request's entry is removed. The entry stores the token type id, the
     * token value encrypted with the default key in Base64, FLAG_FALLBACK or 0, the save time and
     * every string property. It is merged into the stored JSON object under buildCacheKey; a
     * corrupt stored string is replaced. Any exception clears this request's entry.
     */
    public static void saveSsoParametersIfNeeded(SsoAuthRequest pRequest, Properties pProps, XYZSessionToken curToken) {
        if (!ServerRequest.isCacheable(pRequest.getAction())) {
            return;
        }

        String userId = pProps.getProperty("USERID");
        String xyzabToken = getXyzabToken(pProps);
        if (!StringUtils.isEmpty(userId) && !StringUtils.isEmpty(xyzabToken)) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject();
                jsonObject.put("token_type", curToken.getType().id());
                EncryptedTokenData encTokValue = BaseClient.instance().getKeyStore().encryptWithDefaultKey(curToken.getTokenValue().toByteArray());
                jsonObject.put("token_value", Base64.encodeToString(encTokValue.getData(), 0));
                jsonObject.put("token_flags", (encTokValue.isFallback() ? XYZSessionToken.FLAG_FALLBACK : 0L));
                jsonObject.put("token_saving_tme", System.currentTimeMillis());
                JSONObject jsonProps = new JSONObject();
                // stringPropertyNames lists only entries whose key and value are both Strings, so
                // other entries are not cached.
                for (Object o : pProps.stringPropertyNames()) {
                    String key = (String) o;
                    jsonProps.put(key, pProps.get(key));
                }
                jsonObject.put("sso_response", jsonProps);
                String savedParams = AppConfig.INSTANCE.getCachedSsoParams();
                JSONObject ssoData = new JSONObject();
                if (!StringUtils.isEmpty(savedParams)) {
                    try {
                        ssoData = new JSONObject(savedParams);
                    } catch (JSONException e) {
                        ssoData = new JSONObject();
                    }
                }
                // The stored object keeps entries cached under other keys; only this request's key
                // is replaced before setCachedSsoParams writes the whole string.
                ssoData.put(buildCacheKey(pRequest), jsonObject);
                if (AuthenticationHandler.isOverrideActive()) {
                    getLog().log("saveSsoParametersIfNeeded: saving" + ssoData);
                }
                AppConfig.INSTANCE.setCachedSsoParams(ssoData.toString());
            } catch (Throwable e1) {
                clearCachedSsoParameters(pRequest);
                getLog().err("saveSsoParametersIfNeeded failed", e1);
            }
        } else {
            getLog().err(String.format("saveSsoParametersIfNeeded: failed to save %s, %s or %s is missing", pProps, "USERID", "XYZAB"));
            clearCachedSsoParameters(pRequest);
        }
    }

    public static Logger getLog() {
        return log;
    }

    /**
     * Returns true for the event-trader action when event contracts are disabled, even if no
     * activity is found to show the dialog, so openSsoBrowser stops in either case. Every other
     * action returns false with no UI.
     */
    public static boolean showEventTradeUnsupportedDialog(ServerRequest action) {
        boolean result = false;
        if (StringUtils.equalsObj(ServerRequest.EVENT_TRADER, action) && !ConnectionController.instance().getFeatures().isEventContractsEnabled()) {
            ActivityHost host = BaseClient.instance().getActivityHost();
            Activity activity = host.activity();
            if (activity == null) {
                activity = NavigationHub.getCurrentActivity();
            }
            if (activity != null) {
                activity.showDialog(206);
            } else {
                getLog().err(".execute EventTrade is not supported dialog can't be shown. Activity was not found");
            }
            result = true;
        }
        return result;
    }

    /**
     * Same check as isCurrentSsoRequest, including its call to setState when the request matches.
     */
    public static boolean isCurrentSsoAction(ServerRequest req) {
        return isCurrentSsoRequest(req);
    }

    /**
     * Works only in simulation mode and changes p in place. For requests with an SSO type whose
     * simulateInvalidate() is true, the XYZAB_WEB_APP_ACTION value is reversed, for example
     * "abc123" becomes "321cba". For requests without an SSO type, the one-shot flag replaces the
     * first "&TOKEN=<letters/digits>" in the URL, for example "?a=1&TOKEN=Ab9" becomes
     * "?a=1&TOKEN=FAKE". A TOKEN that directly follows "?" does not match the pattern.
     */
    public static void simulateInvalidate(SsoAuthRequest req, Properties p) {
        RestWebAppSsoParamsMgr.SSOTypeForWebApps codeName = req.getSsoType();
        if (MacAddressProvider.instance().isSimulationMode()) {
            if (codeName != null) {
                if (p.containsKey("XYZAB_WEB_APP_ACTION") && codeName.simulateInvalidate()) {
                    p.put("XYZAB_WEB_APP_ACTION",
                            new StringBuffer(p.getProperty("XYZAB_WEB_APP_ACTION")).reverse().toString());
                    log.warning("simulated to invalidateXYZAB");
                }
            } else if (p.containsKey("URL") && simulateInvalidateOnce.getAndSet(false)) {
                final String url = p.getProperty("URL");
                if (StringUtils.isNotEmpty(url)) {
                    p.put("URL", url.replaceFirst("&TOKEN=[A-Za-z0-9]+", "&TOKEN=FAKE"));
                }
            }
        }
    }

    /**
     * Shared entry point for both receivers; handleSsoParams does the current-dialog check and the
     * hop to the UI thread.
     */
    public static void dispatchSsoParams(SsoAuthRequest req, Properties p, final OpenUrlCallback callback, final ErrorCallback errorCallback) {
        handleSsoParams(req, p, callback, errorCallback);
    }

    /**
     * The data is masked with BaseUIUtil.maskSensitiveData unless the authentication override is
     * active, so normal logs do not carry raw parameters.
     */
    public static String ssoLogPrefix(boolean singleStep, String pData) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("SSO Params%s: ", (singleStep ? "(SingleStepAuth)" : "")));
        sb.append(!AuthenticationHandler.isOverrideActive() ? BaseUIUtil.maskSensitiveData(pData) : pData);
        return sb.toString();
    }

    /**
     * Called from the AuthDialog worker's handleMessage; it runs the exchange on that background
     * thread.
     */
    public static void runSsoAuthDelegate(SsoAuthRequest req) {
        runSsoAuth(req);
    }

    /**
     * Only HOSTED_WEBAPP gets hostedWebapp=true. The name is not in EXCLUDED_PARAM_NAMES, so
     * extendResultUrl also copies it to the result URL.
     */
    public static void addHostedWebappParam(Map pParams, ServerRequest request) {
        if (StringUtils.equalsObj(request, ServerRequest.HOSTED_WEBAPP)) {
            pParams.put("hostedWebapp", "true");
        }
    }

    /**
     * Adds the single-step fields. The challenge is a fresh RejoinAuthParams as JSON, and the
     * response is a key derived from the token value with that random value and timestamp, written
     * in hex; stoken_type is the token's name. If derivation throws, the failure is logged and
     * none of the three fields are added, so the request is sent without them.
     */
    public static void addSingleStepParams(Map pParams, XYZSessionToken token) {
        RejoinAuthParams authParams = RejoinAuthParams.create();
        String challenge = authParams.toJson();
        BigNumber response = null;
        try {
            response = SharedSecretHolder.deriveKey(token.getTokenValue(), authParams.getRandom(), authParams.getTimestamp());
        } catch (Exception e) {
            log.err(e);
        }

        if (response != null) {
            if (simulateSingleStepFail.get()) {
                log.warning(".addSingleStepParams: Simulate Single Step SSO authentication FAIL is ON(MOBILEPLAT-6714)");
                pParams.put("Challenge", challenge);
            } else {
                pParams.put("challenge", challenge);
            }
            pParams.put("response", response.toRadixString(16));
            pParams.put("stoken_type", String.valueOf(token.getType().tokenName()));
        }
    }

    /**
     * Key is the action name, "_" and the SSO type's service, e.g. action "X" with service "am"
     * gives "X_am". A request without an SSO type throws here; callers reach this inside try
     * blocks, so that ends as a logged exception.
     */
    public static String buildCacheKey(SsoAuthRequest pRequest) {
        return pRequest.getAction().getActionName() + "_" + pRequest.getSsoType().service;
    }

    /**
     * Expired when the time elapsed since saving is at least cacheTimeoutMs. With 170 minutes, an
     * entry saved 10,200,000 ms ago is expired, and the log says "2 hours" because toHours
     * truncates. Timeouts under one hour are logged in minutes. A timestamp of 0 is always
     * expired; a timestamp in the future gives a negative difference and is not expired.
     */
    public static boolean isCacheExpired(long pSavingTimestamp, String pClsName) {
        boolean isExpired = false;
        if (System.currentTimeMillis() - pSavingTimestamp >= cacheTimeoutMs) {
            isExpired = true; // cache expired long time ago, don't try to reuse re-request live auth url
            long hours = TimeUnit.MILLISECONDS.toHours(cacheTimeoutMs);
            String measure = "hours";
            if (hours == 0) {
                hours = TimeUnit.MILLISECONDS.toMinutes(cacheTimeoutMs);
                measure = "minutes";
            }
            log.log(String.format("%s:timestamp is older that %s %s, re-request", pClsName, hours, measure));
        }
        return isExpired;
    }

    /**
     * This is true only when the current subscription is an undismissed AuthDialog whose request
     * has this exact ServerRequest instance, compared by reference. On success the dialog is
     * settled (ActivityHost.setState): its progress leaves the screen.
     */
    public static boolean isCurrentSsoRequest(ServerRequest req) { //to check that user could wait for SSO auth or not
        ActivityHost activityHost = BaseClient.instance().getActivityHost();
        ActivityHost.SubscriptionState activity = activityHost.getCurrentState();
        if (activity instanceof AuthDialog) {
            AuthDialog dialog = (AuthDialog) activity;
            if (!dialog.isDismissed()) {
                if (dialog.ssoRequest.getAction() == req) {
                    activityHost.setState(dialog);
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Removes only this request's key and rewrites the rest. A stored string that fails to parse
     * is logged and left unchanged.
     */
    public static void clearCachedSsoParameters(SsoAuthRequest pRequest) {
        String params = AppConfig.INSTANCE.getCachedSsoParams();
        if (StringUtils.isEmpty(params)) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(params);
            obj.remove(buildCacheKey(pRequest));
            AppConfig.INSTANCE.setCachedSsoParams(obj.toString());
        } catch (Exception e) {
            log.err(e);
        }
    }

    /**
     * Shared by buildSsoParams and prepareAmSsoCheckRequest, so both requests send the same
     * client_app value built from the platform name.
     */
    public static String getClientAppName() {
        return "IBKRMOBILE_" + MacAddressProvider.instance().getPlatformName();
    }

    /**
     * Splits a Cookie header into name/value pairs. Example: "a=1; b=2" gives {a=1, b=2}. Parts
     * without a value, such as "a" or "a=", are dropped.
     */
    public static Map parseCookies(String acctCookie) {
        Map result = new HashMap<String, String>();
        if (StringUtils.isNotEmpty(acctCookie)) {
            String[] params = acctCookie.split(";");
            for (String param : params) {
                String[] pair = param.split("=");
                if (pair.length >= 2) {
                    result.put(pair[0].trim(), pair[1] != null ? pair[1].trim() : null);
                }
            }
        }
        return result;
    }

    /**
     * Uses dialogMessage as its text, so onAccountManagementParams must set it before this dialog
     * is created.
     */
    public static SsoDialog createSsoDialog(final Activity pActivity) {
        return createSsoDialogWithListener(pActivity, null);
    }

    /**
     * Uses the same dialog id that onAccountManagementParams requests with showDialog. The
     * optional listener runs each time the dialog is dismissed.
     */
    public static SsoDialog createSsoDialogWithListener(final Activity pActivity, final Runnable pListener) {
        SsoDialog dialog = BaseUIUtil.createDialog(pActivity, 48, dialogMessage);
        if (pListener != null) {
            dialog.setOnDismissListener(listener -> pListener.run());
        }
        return dialog;
    }

    /**
     * Same dialog id, but with a fixed formatted access-error text instead of dialogMessage.
     */
    public static SsoDialog createErrorDialog(final Activity pActivity) {
        return BaseUIUtil.createDialog(
                pActivity,
                48,
                new LocalizedText(
                        ResourceStrings.getFormatted(
                                StringIds.sso_access_error,
                                FeaturesHelper.ExchangeNameFormatter.format(false)
                        )
                )
        );
    }

    /**
     * Redirects are not followed, so checkAmSsoRedirect can read the 302 Location header itself.
     * The JSON content type matches the body built by prepareAmSsoCheckRequest.
     */
    public static HttpURLConnection openSsoConnectionNoRedirect(URL url, String jSessionId) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setInstanceFollowRedirects(false);
        urlConnection.setDoOutput(true);
        urlConnection.setRequestProperty("Content-Type", "application/json");
        if (StringUtils.isNotEmpty(jSessionId)) {
            urlConnection.setRequestProperty("Cookie", "JSESSIONID=" + jSessionId);
        }
        return urlConnection;
    }

    /**
     * Wraps a synchronous SSO run for whichever executor or thread the caller picks.
     */
    public static Runnable createSsoTask(SsoAuthRequest pRequest) {
        return () -> processSsoRequest(pRequest);
    }

    /**
     * Unlike startInternalBrowserSso, this does not invalidate tokens first, and it returns
     * openSsoBrowser's result.
     */
    public static boolean openInternalSso(Context context, ServerRequest action, SsoWebAppCallback ssoCallback) {
        return openSsoBrowser(context, action, SsoActionBrowserType.INTERNAL, new WebAppParamsListener(ssoCallback));
    }

    /**
     * Returns false only in the unsupported event-trade case; otherwise it starts an asynchronous
     * chain and returns true before the SSO runs. The request is set up for web access with
     * progress shown. The "auth_redirect" link supplies the SSO URL, and the read-only switch
     * logic runs on the main thread before AuthDialog starts through showAuthDialog.
     */
    public static boolean openSsoBrowser(final Context context,
                                         final ServerRequest action,
                                         final SsoActionBrowserType browserType,
                                         SsoParamsReceiver receiver) {
        if (showEventTradeUnsupportedDialog(action)) {
            return false;
        }

        SsoAuthRequest ssoAuthRequest = new SsoAuthRequest(action,
                browserType,
                receiver
        ).setAccessType("WEB")
                .setShowProgress(true)
                .setSsoType(ServerRequest.getSsoType(action))
                .setSingleStepAuth(action.isSingleStepAuth())
                .setTitle(action.getTitle());

        ResultCallback openSso = (ctx) -> showAuthDialog(ssoAuthRequest, (Context) ctx);
        // Link callbacks may arrive on any thread; finishOnMainThread moves the switch check to
        // the main looper. A lookup error still continues to openAllowed, with the SSO URL left as
        // the request had it.
        LinksCache.getInstance().requestLinks("auth_redirect", new LinksCallback() {
            @Override
            public void onError(String reason) {
                AssoAuthenticator.getLog().err(".execute links request for auth_redirect failed. Reason: " + reason);
                finishOnMainThread();
            }

            public final void finishOnMainThread() {
                if (IndexedStringBuilder.isMainThread()) {
                    openAllowed();
                } else {
                    new Handler(Looper.getMainLooper()).post(() -> openAllowed());
                }
            }

            @Override
            public void deliver(Map m) {
                LinkItem linkItem = LinksCache.firstLink("auth_redirect", m);
                if (linkItem != null) {
                    String linkError = linkItem.getError();
                    // A link error is routed through onError, which already calls
                    // finishOnMainThread, so the return keeps it from running twice.
                    if (!StringUtils.isEmpty(linkError)) {
                        onError(linkError);
                        return;
                    }
                    ssoAuthRequest.setSsoUrl(linkItem.getResolvedUrl());
                } else {
                    AssoAuthenticator.getLog().err(".execute links request for auth_redirect failed");
                }
                finishOnMainThread();
            }

            public final void openAllowed() {
                RoRwSwitchLogic2.startAllowedFromContext(context, action, openSso);
            }
        });
        return true;
    }

    public static boolean showSsoDialog(SsoAuthRequest pRequest) {
        AuthDialog.obtain(pRequest).start();
        return true;
    }

    /**
     * Receives the web-app parameters on success, or null when SSO failed.
     */
    public interface SsoWebAppCallback {
        void onWebAppParams(WebAppParams rebAppParams);
    }

    /**
     * Turns a successful result into WebAppParams marked as SSO-authenticated, with the result URL
     * and no new window. A failure is logged and reported as null to the same callback.
     */
    public static class WebAppParamsListener implements SsoParamsReceiver {
        public final SsoWebAppCallback callback;

        public WebAppParamsListener(SsoWebAppCallback pCallback) {
            callback = pCallback;
        }

        @Override
        public void onParamsReceived(final SsoAuthRequest pReq, final Properties props) {
            dispatchSsoParams(pReq, props,
                    (rslt) -> openWebAppWith(pReq, rslt),
                    (err) -> reportError(err)
            );
        }

        public final void openWebAppWith(SsoAuthRequest pReq, String webAppUrl) {
            WebAppParams webAppParams = new WebAppParams()
                    .serverRequest(pReq.getAction())
                    .setSsoAuth(true)
                    .setUrl(webAppUrl)
                    .setNewWindow(false);
            callback.onWebAppParams(webAppParams);
        }

        public final void reportError(String error) {
            getLog().err(".SsoRestWebAppParamsListener.onParamsReceived Error: " + error);
            callback.onWebAppParams(null);
        }
    }

    /**
     * Opens the returned URL as a URI intent in the root task, but only while the AuthDialog still
     * serves this request. A missing URL, a null intent or no current activity is only logged,
     * with no callback.
     */
    public static class SessionIdRequesterAction implements SsoParamsReceiver {
        public SessionIdRequesterAction() {
        }

        @Override
        public void onParamsReceived(SsoAuthRequest pReq, Properties props) {
            if (!isCurrentSsoAction(pReq.getAction())) {
                return;
            }
            Activity activity = NavigationHub.getCurrentActivity();
            if (activity != null) {
                String url = props.getProperty("URL");
                if (url != null) {
                    Uri uri = Uri.parse(url);
                    Intent intent = NavigationHub.getLaunchIntents().createUriIntent(activity, uri);
                    if (intent != null) {
                        intent.putExtra("open_in_root", true);
                        BaseUIUtil.startActivitySafe(activity, intent);
                        return;
                    }
                    getLog().err(".SessionIdRequesterAction.onParamsReceived Could not start IB Key/Enable User via Session Id from aTWS because URL returned by SSO is lack of Session Id.");
                } else {
                    getLog().err(".SessionIdRequesterAction.onParamsReceived Could not start IB Key/Enable User via Session Id" +
                            " from aTWS because URL returned by SSO is missing.");
                }
            } else {
                getLog().err(".SessionIdRequesterAction.onParamsReceived Could not start IB Key/Enable User via Session Id" +
                        " from aTWS because\"top most\" Activity was not found");
            }

        }
    }

    /**
     * One shared progress dialog plus a background worker for SSO requests. instance is reused
     * across requests. handler posts work to the worker thread. dismissed records a user cancel,
     * and ssoRequest is the request the worker will run next.
     */
    public static class AuthDialog extends ActivityHost.ActivityHandler {
        public static AuthDialog instance;
        public Handler handler;
        public boolean dismissed;
        public SsoAuthRequest ssoRequest;

        public AuthDialog(final ActivityHost activity, SsoAuthRequest req) {
            // Qualified superclass constructor call, needed because ActivityHandler is an inner
            // class of ActivityHost.
            activity.super(true);
            // Cancelling marks the dialog dismissed, so later results fail isCurrentSsoRequest and
            // handleSsoParams reports "Auth cancelled by user".
            setOnCancelAction(new Runnable() {
                @Override
                public void run() {
                    dismissed = true;
                    activity.setState(AuthDialog.this);
                }
            });
            ssoRequest = req;
        }

        /**
         * The first call creates the dialog. Later calls reuse it with the new request and a
         * cleared dismissed flag, and reuse also calls setState. The handler and its thread
         * survive reuse.
         */
        public static AuthDialog obtain(SsoAuthRequest pRequest) {
            ActivityHost activity = BaseClient.instance().getActivityHost();
            if (instance == null) {
                instance = new AuthDialog(activity, pRequest);
            } else {
                instance.reuse(activity, pRequest);
            }
            return instance;
        }

        @Override
        public void onExecute() {
            // The worker thread is created once per instance; since the instance is shared, all
            // requests run on one thread, one after another.
            if (handler == null) {
                startWorker();
            }
            // Removing pending messages leaves only the latest request queued, while a run already
            // in progress finishes. The handler reads ssoRequest when the message is handled, not
            // when it is posted.
            handler.removeCallbacksAndMessages(null);
            handler.sendMessage(Message.obtain());
        }

        @Override
        public Dialog createDialog() {
            // No dialog is created when the request does not ask for progress.
            return ssoRequest.isShowProgress() ? super.createDialog() : null;
        }

        public boolean isDismissed() {
            return dismissed;
        }

        public final void startWorker() {
            HandlerThread serverThread = new HandlerThread("AssoAuthenticatorWorker");
            serverThread.start();
            handler = new Handler(serverThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    runSsoAuthDelegate(ssoRequest);
                }
            };
        }

        public final void reuse(ActivityHost activity, SsoAuthRequest req) {
            ssoRequest = req;
            dismissed = false;
            activity.setState(this);
        }
    }

    /**
     * Receives the error text of a failed or cancelled SSO result.
     */
    public interface ErrorCallback {
        void onError(String error);
    }

    /**
     * Receives the result URL of a successful SSO result.
     */
    public interface OpenUrlCallback {
        void onOpenUrl(String url);
    }

    public static class SsoUrlOpenBrowserAction implements SsoParamsReceiver {
        public SsoUrlOpenBrowserAction() {
        }

        private static void openSsoUrl(SsoAuthRequest req, String url) {
            ServerRequest request = req.getAction();
            // For this action no browser is opened. The URL goes to the pending logout, and the
            // session logs out keeping its tokens.
            if (StringUtils.equalsObj(request, ServerRequest.EVENT_TRADER)) {
                getLog().log("open SSO EVENT_TRADER, do logout and keep tokens", true);
                LoginSessionListener sessionListener = app.bridge.ConnectionClient.getInstance().loginManager();
                sessionListener.onLogoutRequested(new WebAppParams()
                        .setUrl(url)
                        .setNewWindow(true)
                        .serverRequest(request)
                );
                sessionListener.onLogoutTask(true);
            } else {
                // Other actions open in the BaseClient browser with the request's title and the
                // action's new-window setting.
                BaseClient.instance().openBrowser(url, false, req.getTitle(), request.isNewWindow(), request);
            }
        }

        private static void reportBrowserError(String error) {
            getLog().err(".SsoUrlOpenBrowserAction.onParamsReceived Error: " + error);
        }

        /**
         * Errors are only logged; success opens the URL through openSsoUrl on the UI thread.
         */
        @Override
        public void onParamsReceived(final SsoAuthRequest pReq, final Properties props) {
            dispatchSsoParams(pReq, props,
                    (rslt) -> openSsoUrl(pReq, rslt),
                    (err) -> reportBrowserError(err)
            );
        }
    }
}
