package httptask;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import ssoserver.RestWebAppSsoParamsMgr;

/**
 * An HTTP request for the HttpTaskQueue, sent with the SSO parameters of its kind: its URL, body
 * (may be null), method, headers, query and context.
 */
public abstract class HttpTask {

    public final HttpTaskQueue queue;
    public final String url;
    public final String data;
    public final String method;
    public final Map headers;
    public final Map params;
    public final Context context;

    public HttpTask(HttpTaskQueue queue, String url, String data, String method, Map headers, Map params, Context context) {
        this.queue = queue;
        this.url = url;
        this.data = data;
        this.method = method;
        this.headers = headers;
        this.params = params;
        this.context = context;
    }

    public abstract String getTaskName();

    /** The SSO that the task is sent with; null (the default) sends it without SSO. */
    public RestWebAppSsoParamsMgr.SSOTypeForWebApps getSsoType() {
        return null;
    }

    /**
     * The task's headers plus the SSO ones: "Authorization: Bearer <token>", "X-USERID" and
     * "X-SESSION"; without SSO parameters only the task's own.
     */
    public Map getHeaders(RestWebAppSsoParamsMgr.SsoParams ssoParams) {
        Map result = new HashMap();
        if (headers != null) {
            result.putAll(headers);
        }
        if (ssoParams == null) {
            return result;
        }
        result.put("Authorization", "Bearer " + ssoParams.getToken());
        result.put("X-USERID", ssoParams.getUserId());
        if (ssoParams.getSession() != null) {
            result.put("X-SESSION", ssoParams.getSession());
        }
        return result;
    }

    @Override
    public String toString() {
        return getTaskName() + "[" + url + "]";
    }
}
