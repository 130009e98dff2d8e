package network;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import ssoserver.RestWebAppSsoParamsMgr;

/**
 * A REST request for the RequestDispatcher: its URL, body (POST when there is one, GET
 * otherwise), headers and query. A task with an SSO type is sent with the SSO parameters of that
 * type added to its query (getSsoParamsWithUser).
 */
public abstract class BaseRequestTask {

    public final RequestDispatcher dispatcher;
    public final String url;
    public final String postPayload;
    public final Map headers;
    public final Map query;
    public final Context context;

    public BaseRequestTask(RequestDispatcher dispatcher, String url, String postPayload, Map headers, Map query, Context context) {
        this.dispatcher = dispatcher;
        this.url = url;
        this.postPayload = postPayload;
        this.headers = headers;
        this.query = query;
        this.context = context;
    }

    public abstract String getTaskName();

    public Map getHeaders() {
        return headers != null ? headers : new HashMap();
    }

    /** The SSO parameters as query parameters: the session's token and user. */
    public Map getSsoParams(RestWebAppSsoParamsMgr.SsoParams ssoParams) {
        Map result = new HashMap();
        result.put("token", ssoParams.getToken());
        result.put("user", ssoParams.getUserId());
        return result;
    }

    public Map getSsoParamsWithUser(RestWebAppSsoParamsMgr.SsoParams ssoParams) {
        return getSsoParams(ssoParams);
    }

    /** The SSO kind the request needs; null sends it without SSO. */
    public RestWebAppSsoParamsMgr.SSOTypeForWebApps getSsoType() {
        return null;
    }

    /** The query to send: the task's query plus the SSO parameters, if any. */
    public Map buildQuery(RestWebAppSsoParamsMgr.SsoParams ssoParams) {
        Map result = new HashMap();
        if (query != null) {
            result.putAll(query);
        }
        if (ssoParams != null) {
            result.putAll(getSsoParamsWithUser(ssoParams));
        }
        return result;
    }

    @Override
    public String toString() {
        return getTaskName() + "[" + url + "]";
    }
}
