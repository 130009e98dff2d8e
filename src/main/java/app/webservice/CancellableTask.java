package app.webservice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import cqe.HttpCallback;

import http.RequestExecutor;

import sso.request.HttpRequestExecutorProvider;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.ResultCallback;

/**
 * A request to a web service that signs on first: once the sign-on parameters of its service
 * arrive it goes out with their token and session (a POST of the body with the headers when it
 * has a body, else a GET), and the reply reaches the callback that createCallback makes from the
 * adapter. cancel() drops the request and any reply to it.
 */
public class CancellableTask implements RestWebAppSsoParamsMgr.ISsoParametersListener {
    private static final int TIMEOUT_MILLIS = 30000;

    private final String m_name;
    private final String m_url;
    private final Map m_headers;
    private final String m_body;
    private final Features m_callback;
    private final HttpRequestExecutorProvider.RequestType m_type;
    private volatile boolean m_cancelled;

    public CancellableTask(String name, String url, Map headers, String body, Features callback, HttpRequestExecutorProvider.RequestType type) {
        m_name = name;
        m_url = url;
        m_headers = headers;
        m_body = body;
        m_callback = callback;
        m_type = type;
    }

    public String getName() {
        return m_name;
    }

    /** The name the reply's callback goes by (the request's name unless a subclass names it). */
    public String callbackName() {
        return m_name;
    }

    /** The callback that gets the reply; subclasses read the reply their own way. */
    public HttpCallback createCallback(ResultCallback<Object> callback) {
        return new BaseCallback(callbackName(), callback, this);
    }

    public void cancel() {
        m_cancelled = true;
    }

    public boolean isTaskCancelled() {
        return m_cancelled;
    }

    @Override
    public void onError(String message, ErrorCode code) {
        if (!m_cancelled && m_callback != null) {
            m_callback.onError(message);
        }
    }

    @Override
    public void onSuccess(final RestWebAppSsoParamsMgr.SsoParams params) {
        if (m_cancelled) {
            return;
        }
        if (params == null || !params.isValid()) {
            onError("SSO parameters are invalid: " + params, ErrorCode.FAILED);
            return;
        }
        final HttpCallback callback = createCallback(m_callback);
        HttpRequestExecutorProvider.getExecutor(m_type).execute(() -> send(params, callback));
    }

    private void send(RestWebAppSsoParamsMgr.SsoParams params, HttpCallback callback) {
        HttpURLConnection c = null;
        try {
            java.util.Map<String, String> query = new java.util.LinkedHashMap<String, String>();
            query.put("token", params.getToken());
            c = (HttpURLConnection) new URL(RequestExecutor.buildUrl(m_url, null, query)).openConnection();
            c.setConnectTimeout(TIMEOUT_MILLIS);
            c.setReadTimeout(TIMEOUT_MILLIS);
            if (params.getSession() != null) {
                c.setRequestProperty("Cookie", "session=" + params.getSession());
            }
            if (m_headers != null) {
                for (Iterator i = m_headers.entrySet().iterator(); i.hasNext();) {
                    Map.Entry e = (Map.Entry) i.next();
                    c.setRequestProperty(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
            }
            if (m_body != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(m_body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = c.getResponseCode();
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            String text = in == null ? "" : read(in);
            if (m_cancelled) {
                return;
            }
            if (status >= 400) {
                callback.onError("HTTP " + status + ": " + text);
            } else {
                callback.onResult(text);
            }
        } catch (IOException | RuntimeException e) {
            if (!m_cancelled) {
                callback.onError(e.toString());
            }
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
