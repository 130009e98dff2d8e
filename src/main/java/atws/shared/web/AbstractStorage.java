/*
 * Acts as the sign-on listener for one download: the sign-on manager calls onSuccess or onError, a
 * valid reply starts a background thread, and download() sends the request and streams the reply
 * into the file. Every outcome reaches the single callback from the thread that found it. onError
 * and invalid parameters report on the caller's thread, and everything inside download() reports
 * on the worker thread.
 */
package atws.shared.web;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import http.RequestExecutor;
import ssoserver.RestWebAppSsoParamsMgr;
import utils.ResultCallback;

/**
 * Downloads a file from a web service that signs on first: once the sign-on parameters arrive, the
 * body is posted (with the headers, the token and the session) and the reply is saved into the
 * file; the callback gets the file, or the error.
 */
public class AbstractStorage implements RestWebAppSsoParamsMgr.ISsoParametersListener {

    /**
     * One minute each for connecting and for every read, so a stalled server ends in a
     * SocketTimeoutException that is reported through onFailure.
     */
    private static final int TIMEOUT_MILLIS = 60000;

    public final String url;
    public final File file;
    public final String body;
    public final Map<String, String> headers;
    public final ResultCallback callback;

    public AbstractStorage(String url, File file, String body, Map<String, String> headers, ResultCallback callback) {
        this.url = url;
        this.file = file;
        this.body = body;
        this.headers = headers;
        this.callback = callback;
    }

    @Override
    public void onError(String message, ErrorCode code) {
        // Only the message goes on; the error code is dropped.
        callback.onFailure(message);
    }

    @Override
    public void onSuccess(final RestWebAppSsoParamsMgr.SsoParams params) {
        if (params == null || !params.isValid()) {
            callback.onFailure("SSO parameters are invalid: " + params);
            return;
        }
        // Android forbids network I/O on the main thread, so each valid sign-on starts its own
        // thread. Two onSuccess calls would start two downloads writing the same file.
        new Thread(() -> download(params), "AbstractStorage").start();
    }

    void download(RestWebAppSsoParamsMgr.SsoParams params) {
        HttpURLConnection c = null;
        try {
            Map<String, String> query = new LinkedHashMap<>();
            // The sign-on token travels as the query parameter "token"; the session, when present,
            // goes as a cookie.
            query.put("token", params.getToken());
            c = (HttpURLConnection) new URL(RequestExecutor.buildUrl(url, null, query)).openConnection();
            c.setConnectTimeout(TIMEOUT_MILLIS);
            c.setReadTimeout(TIMEOUT_MILLIS);
            if (params.getSession() != null) {
                c.setRequestProperty("Cookie", "session=" + params.getSession());
            }
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    c.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            // Without a body no method is set, so the request stays a GET.
            if (body != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Reading the status sends the request; 4xx and 5xx replies end here before the file
            // is touched.
            int status = c.getResponseCode();
            if (status >= 400) {
                callback.onFailure("HTTP " + status + " for " + url);
                return;
            }
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // The file is truncated and rewritten. Both streams close before onSuccess, so the
            // callback sees the whole reply.
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            callback.onSuccess(file);
        } catch (IOException | RuntimeException e) {
            // I/O errors, including a file that cannot be created, and runtime errors all end as
            // onFailure with the exception's text.
            callback.onFailure(e.toString());
        } finally {
            // Runs on every path, the early return on an HTTP error included.
            if (c != null) {
                c.disconnect();
            }
        }
    }
}
