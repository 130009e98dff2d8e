/*
 * Waits for SSO parameters and, when valid ones arrive, sends one HTTP request that carries them.
 * onSuccess builds the parameter map from the subclass and adds the token, session and version
 * under keys the subclass chooses. It then merges the caller's params and passes the request to
 * RequestExecutor with the executor for requestType. Once cancel nulls the callback, onError and
 * onSuccess do nothing.
 */
package sso.request;

import cqe.HttpCallback;
import http.RequestExecutor;

import java.util.Map;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.ResultCallback;

public abstract class SsoRequestListener implements RestWebAppSsoParamsMgr.ISsoParametersListener {
    public ResultCallback callback;
    public final String url;
    public final String resource;
    public final Map params;
    public final String sessionId;
    public HttpRequestExecutorProvider.RequestType requestType;

    public SsoRequestListener(String url, String resource, Map params, String sessionId, ResultCallback resultCallback, HttpRequestExecutorProvider.RequestType requestType) {
        this.url = url;
        this.resource = resource;
        this.params = params;
        this.sessionId = sessionId;
        this.callback = resultCallback;
        this.requestType = requestType;
    }

    @Override
    public void onError(String errorText, RestWebAppSsoParamsMgr.ISsoParametersListener.ErrorCode code) {
        if (callback != null) {
            callback.fail(errorText);
        }
    }

    @Override
    public void onSuccess(RestWebAppSsoParamsMgr.SsoParams ssoParams) {
        if (callback != null) {
            // Invalid parameters are reported through fail with the parameters' text, and no
            // request is sent.
            if (!ssoParams.isValid()) {
                callback.fail("SSO token is invalid: " + ssoParams);
                return;
            }

            Map newParams = buildParams();
            newParams.put(getTokenKey(), ssoParams.getToken());
            newParams.put(getSessionKey(), ssoParams.getSession());
            newParams.put(getVersionKey(), getVersion());
            // The caller's params go in last, so a caller key equal to the token, session or
            // version key replaces the SSO value.
            if (params != null) {
                newParams.putAll(params);
            }
            HttpCallback httpCallback = createRequest(callback);
            RequestExecutor.getInstance().execute(url, resource, newParams, sessionId, httpCallback, HttpRequestExecutorProvider.getExecutor(requestType));
        }
    }

    public void cancel() {
        // Unregisters only while the callback is still set, so a second cancel skips the removal.
        if (callback != null) {
            RestWebAppSsoParamsMgr.removeListener(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, this);
        }
        callback = null;
    }

    public abstract HttpCallback createRequest(ResultCallback callback);

    /**
     * Must return a map that accepts put, since onSuccess adds entries to it.
     */
    public abstract Map buildParams();

    public abstract String getVersionKey();

    public abstract String getSessionKey();

    public abstract String getTokenKey();

    public abstract String getVersion();

    public ResultCallback getCallback() {
        return callback;
    }
}
