/*
 * Sends REST calls to backend services through the shared HTTP task queue and returns the replies
 * as strings or parsed JSON. Each load or send method fills in a path, an HTTP method and query
 * parameters, then calls requestRestApi, which uses the "rest_api" link type; the discovery
 * handshake uses "rest_iframes" instead. resolveAndRequest asks LinksCache for a host of that
 * type, falls back to the given default host, joins host and path, and enqueues a
 * RestApiAccessTask. Raw reply bytes become a String, and the JSON wrappers parse that into a
 * JSONObject or JSONArray before calling the caller's callback.
 */
package atws.shared.web;

import android.content.Context;

import atws.shared.activity.login.LanguageManager;
import atws.shared.uar.UserAccessRight;
import atws.shared.util.ThemeUtil;

import control.ConnectionController;
import control.LinksCache;

import httptask.HttpTask;
import httptask.HttpTaskQueue;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import app.links.LinkItem;
import app.links.LinksCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cqe.CqeManager;

import resources.DimenRes;

import ssoserver.RestWebAppSsoParamsMgr;
import ssoserver.ServerRequest;

import app.resources2.ResourceStrings;

import utils.FeaturesHelper;
import utils.Logger2;
import utils.ResultCallback;

public abstract class ImpactRemoteAPI {

    /**
     * Adapts a callback to receive a JSONArray: the reply text is parsed, and errors go to the
     * wrapped callback's onError, including unparseable text, which is reported with the raw reply
     * appended.
     */
    public static class JsonArrayCallback implements ResultCallback {

        public final ResultCallback callback;

        public JsonArrayCallback(ResultCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onError(String errMsg) {
            callback.onError(errMsg);
        }

        @Override
        public void onResult(Object object) {
            onJsonArray((String) object);
        }

        public void onJsonArray(String data) {
            try {
                JSONArray json = new JSONArray(data);
                callback.onResult(json);
            } catch (JSONException e) {
                callback.onError("Can't parse service response to JSON: " + data);
            }
        }
    }

    /**
     * Same adapter as JsonArrayCallback, but it parses the reply text into a JSONObject.
     */
    public static class JsonObjectCallback implements ResultCallback {

        public final ResultCallback callback;

        public JsonObjectCallback(ResultCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onError(String errMsg) {
            callback.onError(errMsg);
        }

        @Override
        public void onResult(Object object) {
            onJsonObject((String) object);
        }

        public void onJsonObject(String data) {
            try {
                JSONObject json = new JSONObject(data);
                callback.onResult(json);
            } catch (JSONException e) {
                callback.onError("Can't parse service response to JSON: " + data);
            }
        }
    }

    /**
     * HTTP task for REST API calls: it adds an X-SERVICE header naming the REST API service to the
     * inherited headers and asks for one fixed SSO type for web apps.
     */
    public static class RestApiAccessTask extends HttpTask {

        public RestApiAccessTask(HttpTaskQueue queue, String url, String data, String method, Map headers, Map params, Context context) {
            super(queue, url, data, method, headers, params, context);
        }

        @Override
        public String getTaskName() {
            return "RestAPIAccessHTTPTask";
        }

        @Override
        public Map getHeaders(RestWebAppSsoParamsMgr.SsoParams ssoParams) {
            Map result = super.getHeaders(ssoParams);
            result.put("X-SERVICE", ServerRequest.restApi.getId());
            return result;
        }

        @Override
        public RestWebAppSsoParamsMgr.SSOTypeForWebApps getSsoType() {
            return RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2;
        }
    }

    /**
     * Shared counter for x-request-id: each buildRequestHeaders call sends the current value and
     * then increments it, starting from 0.
     */
    public static int requestCounter = 0;

    /**
     * Builds the extra headers that only the discovery handshake sends: the session id from the
     * last route, the embedding platform name and a per-call request id. Example: the first call
     * sends x-request-id "0" and the next sends "1".
     */
    public static Map buildRequestHeaders() {
        Map headers = new HashMap(3);
        headers.put("x-ccp-session-id", ConnectionController.getInstance().getLastRouteInfo());
        headers.put("x-embedded-in", CqeManager.getPlatformName());
        headers.put("x-request-id", Integer.toString(requestCounter++));
        return headers;
    }

    /**
     * POSTs the given content as the request data to the CES config endpoint and expects a JSON
     * array reply; the local named body holds the HTTP method, not the payload.
     */
    public static void sendCesConfig(Context context, String content, ResultCallback callback) {
        String data = content;
        String body = "POST";
        String path = "tws.proxy/ces/config";
        String url = path;
        requestRestApi(context, url, data, body, null, null, new JsonArrayCallback(callback));
    }

    /**
     * GETs impact settings with content sent as the "accounts" query parameter; the reply is
     * parsed as a JSON object.
     */
    public static void loadImpactSettings(Context context, String content, ResultCallback callback) {
        String body = "GET";
        Map params = new HashMap();
        params.put("accounts", content);
        String path = "tws.proxy/impact/settings/load";
        requestRestApi(context, path, null, body, null, params, new JsonObjectCallback(callback));
    }

    /**
     * Requests the discovery handshake on the "rest_iframes" link type. It sends the theme name,
     * app language, default time zone ID, A/B feature string and font size in pixels as query
     * parameters, plus the headers from buildRequestHeaders, and parses the reply as a JSON
     * object.
     */
    public static void requestDiscoveryHandshake(Context context, ResultCallback callback) {
        String host = "https://api.example/";
        String url = "entry_points/discover/handshake";
        Map headers = buildRequestHeaders();
        Map params = new HashMap(5);
        params.put("theme", ThemeUtil.getThemeName(context));
        params.put("lang", LanguageManager.getAppLanguage());
        params.put("tz", TimeZone.getDefault().getID());
        params.put("abfeatures", FeaturesHelper.getInstance().getAbFeatures());
        params.put("font_size", Integer.toString(ResourceStrings.getDimensionPixelSize(DimenRes.fontSize)));
        resolveAndRequest(context, "rest_iframes", host, url, null, "GET", headers, params, new JsonObjectCallback(callback));
    }

    /**
     * GETs popular items for the id in content; the reply is parsed as a JSON object.
     */
    public static void loadPopularItems(Context context, String content, ResultCallback callback) {
        Map params = new HashMap();
        params.put("id", content);
        requestRestApi(context, "tws.proxy/impact/popular/get", null, "GET", null, params, new JsonObjectCallback(callback));
    }

    /**
     * MessageFormat puts content in place of {0}; for example "42" gives
     * "tws.proxy/recinv/recurringInvestments/trade/42/recurringInvestmentId". The callback
     * receives the raw String, unparsed.
     */
    public static void loadRecurringInvestmentId(Context context,  String content, ResultCallback callback) {
        String url = "tws.proxy/recinv/recurringInvestments/trade/{0}/recurringInvestmentId";
        requestRestApi(context, MessageFormat.format(url, content), null, "GET", null, null, callback);
    }

    /**
     * Joins the account numbers with commas into one custacctnumber parameter, for example
     * ["A","B"] becomes "A,B"; the callback receives the raw text.
     */
    public static void loadRecurringInvestments(Context context, List list, ResultCallback callback) {
        String custacctnumber = "custacctnumber";
        String body = "GET";
        String path = "tws.proxy/recinv/recurringInvestment";
        Map params = new HashMap();
        params.put(custacctnumber, String.join(",", list));
        requestRestApi(context, path, null, body, null, params, callback);
    }

    /**
     * POSTs with a JSON Content-Type header and no request data; the access-right codes travel in
     * the URL query that addUARCodesAsParamsToURL appends. The reply is passed on as raw text.
     */
    public static void loadUserAccessRights(Context context, ResultCallback callback) {
        String path = "tws.proxy/acesws/userHasAccessRights";
        String url = UserAccessRight.addUARCodesAsParamsToURL(path);
        String content_type = "Content-Type";
        String body = "POST";
        String content_type_json = "application/json";
        Map headers = new HashMap();
        headers.put(content_type, content_type_json);
        requestRestApi(context, url, null, body, headers, null, callback);
    }

    /**
     * GETs capabilities for the account id in content; the reply is parsed as a JSON object.
     */
    public static void loadAccountCapabilities(Context context, String content, ResultCallback callback) {
        String query = "accountId";
        String body = "GET";
        Map params = new HashMap();
        params.put(query, content);
        String path = "tws.proxy/acesws/accountCapabilities";
        requestRestApi(context, path,  null, body, null, params, new JsonObjectCallback(callback));
    }

    /**
     * GETs the application status for the platform value in content; the reply is parsed as a JSON
     * object.
     */
    public static void loadApplicationStatus(Context context, String content, ResultCallback callback) {
        String query = "platform";
        String body = "GET";
        Map params = new HashMap();
        params.put(query, content);
        String path = "tws.proxy/acesws/applicationStatus";
        requestRestApi(context, path, null, body, null, params, new JsonObjectCallback(callback));
    }

    /**
     * Resolves the host for apiType through LinksCache and then sends the request. A links error
     * is logged and the default host is used, and a missing link also falls back to it, so a links
     * failure alone never drops the request.
     */
    public static void resolveAndRequest(Context context,
            final String apiType,
            final String defaultHost,
            final String path,
            final String data,
            final String body,
            final Map headers,
            final Map params,
            final ResultCallback callback) {
        LinksCache.getInstance().requestLinks(apiType, new LinksCallback() {
            @Override
            public void onError(String errMsg) {
                Logger2.warning("ImpactRemoteAPI.resolveAPIHostAndRequest can't receive link with type '" + apiType + "' from iServer. Reason: '" + errMsg + "'");
                send(defaultHost, path, data, body, headers, params, context, callback);
            }

            @Override
            public void deliver(Map linksMap) {
                LinkItem linkItem = LinksCache.firstLink(apiType, linksMap);
                // host + path is plain concatenation, so paths here carry no leading slash and a
                // host has to end with '/', as the default hosts do.
                String host = linkItem != null ? linkItem.getResolvedUrl() : defaultHost;
                send(host, path, data, body, headers, params, context, callback);
            }

            // Builds the task with body passed as the HTTP method argument and content as the
            // request data, enqueues it on the shared queue, and relays the error or the decoded
            // text to the caller's callback.
            private void send(String host, String path, String content, String body,Map headers,Map params,Context context,ResultCallback callback) {
                String url = host + path;
                HttpTaskQueue taskQueue;
                HttpTaskQueue queue = taskQueue = HttpTaskQueue.getInstance();
                RestApiAccessTask parameters = new RestApiAccessTask(queue, url, content, body, headers, params, context);
                taskQueue.enqueue(parameters, new ResultCallback() {
                    @Override
                    public void onError(String errMsg) {
                        callback.onError(errMsg);
                    }

                    @Override
                    public void onResult(Object o) {
                        onBytes((byte[]) o);
                    }

                    public void onBytes(byte[] bytes) {
                        // Decodes the reply bytes with the platform default charset; the JSON
                        // wrappers, where used, parse this String afterwards.
                        String content = new String(bytes);
                        callback.onResult(content);
                    }
                });
            }
        });
    }

    /**
     * Entry point for the "rest_api" link type, with a fixed default host used whenever no link is
     * resolved.
     */
    public static void requestRestApi(Context context, String path, String data, String body,Map headers, Map params,ResultCallback callback) {
        String host = "https://api.example/";
        String type = "rest_api";
        resolveAndRequest(context, type, host, path, data, body, headers, params, callback);
    }

    /**
     * POSTs with no request data to restore impact settings; the callback gets the raw reply text.
     */
    public static void restoreImpactSettings(Context context, ResultCallback callback) {
        String path = "tws.proxy/impact/settings/restore";
        String body = "POST";
        requestRestApi(context, path, null, body, null, null, callback);
    }
}
