/*
 * Builds a GET URL from a base, a resource and encoded parameters (buildUrl), maps it to the web
 * host, and sends it with a session cookie when one is given. execute only schedules send on the
 * caller's executor, skipping it if the callback is already cancelled; send itself runs on
 * whatever thread calls it. The singleton keeps no per-request state, so one instance can serve
 * every caller.
 */
package http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import cqe.HttpCallback;

/**
 * Sends the HTTP requests of the web services (SSO protected ones included): a GET of the url and
 * resource with the parameters in the query and the session, if any, in a cookie. It runs on the
 * executor it is given; the body goes to the callback, a failure (no answer, status 400 or more)
 * to its fail().
 */
public class RequestExecutor {
    public static final int CONNECT_TIMEOUT = 15000;
    public static final int READ_TIMEOUT = 30000;
    private static final RequestExecutor INSTANCE = new RequestExecutor();

    public static RequestExecutor getInstance() {
        return INSTANCE;
    }

    public void execute(final String url, final String resource, final Map params, final String sessionId, final HttpCallback callback,
            Executor executor) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Cancellation is checked here and again after the body is read, so a request
                // cancelled while it waits in the executor never opens a connection.
                if (!callback.isCancelled()) {
                    send(url, resource, params, sessionId, callback);
                }
            }
        });
    }

    public void send(String url, String resource, Map params, String sessionId, HttpCallback callback) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(net.HttpRequest.toWebHost(buildUrl(url, resource, params))).openConnection();
            c.setConnectTimeout(CONNECT_TIMEOUT);
            c.setReadTimeout(READ_TIMEOUT);
            if (sessionId != null && sessionId.length() > 0) {
                c.setRequestProperty("Cookie", "session=" + sessionId);
            }
            int status = c.getResponseCode();
            // Statuses of 400 or more are read from the error stream, which can be null, so the
            // error text passed to fail may have no body part.
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            // The callback gets the first chance to read the stream; only when it returns null is
            // the stream read here as UTF-8 text.
            String body = in == null ? null : callback.readBody(in);
            if (body == null && in != null) {
                body = readText(in);
            }
            if (callback.isCancelled()) {
                return;
            }
            if (status >= 400) {
                callback.fail("HTTP " + status + (body == null ? "" : ": " + body));
            } else {
                callback.onResult(body);
            }
        } catch (IOException | RuntimeException e) {
            // Connection, read and encoding failures, and runtime exceptions thrown by the
            // callback's own handlers, all end in fail. The finally block still disconnects.
            callback.fail(e.toString());
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    /** url + "/" + resource (one slash between them) + "?k=v&..." of the parameters, encoded. */
    public static String buildUrl(String url, String resource, Map params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder(url);
        if (resource != null && resource.length() > 0) {
            boolean slash = url.endsWith("/");
            boolean leading = resource.startsWith("/");
            // Exactly one slash joins url and resource: "a/" with "/b" drops one slash to give
            // a/b, "a/" with "b" or "a" with "/b" appends as is, and "a" with "b" inserts one.
            sb.append(slash && leading ? resource.substring(1) : slash || leading ? resource : "/" + resource);
        }
        if (params != null && !params.isEmpty()) {
            // If the url or resource already holds a query, the parameters are appended with &
            // rather than starting a new one. A null value is encoded as empty, so {q: null} gives
            // q=.
            sb.append(sb.indexOf("?") < 0 ? '?' : '&');
            for (Iterator i = params.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                sb.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : String.valueOf(e.getValue()), "UTF-8"));
                if (i.hasNext()) {
                    sb.append('&');
                }
            }
        }
        return sb.toString();
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
