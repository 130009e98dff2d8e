package net;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

/**
 * An HTTP request with a body: open sets the method and headers, the caller writes the body to
 * getOutputStream and reads the response status; close disconnects.
 */
public class HttpRequest implements AutoCloseable {

    public static final int TIMEOUT_MS = 30000;

    private final HttpURLConnection m_connection;

    public HttpRequest(HttpURLConnection connection) {
        m_connection = connection;
    }

    public static HttpRequest open(String url, String method, Map headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(toWebHost(url)).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestMethod(method);
        connection.setDoOutput(!"GET".equalsIgnoreCase(method));
        if (headers != null) {
            for (Iterator it = headers.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry e = (Map.Entry) it.next();
                connection.setRequestProperty(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        }
        return new HttpRequest(connection);
    }

    /**
     * The web host is a setting, as the backend's is (com.connection.connect.DefaultHosts): with the system property
     * "backend.web" ("host:port") every web request goes there over plain HTTP, path and query kept.
     */
    public static String toWebHost(String url) {
        String web = System.getProperty("backend.web");
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return web == null || !url.contains("://") ? url : "http://" + web + (path < 0 ? "/" : url.substring(path));
    }

    public OutputStream getOutputStream() throws IOException {
        return m_connection.getOutputStream();
    }

    public int getResponseCode() throws IOException {
        return m_connection.getResponseCode();
    }

    public String getResponseMessage() throws IOException {
        return m_connection.getResponseMessage();
    }

    /** The response body; an error status throws. */
    public byte[] readBody() throws IOException {
        int code = m_connection.getResponseCode();
        if (code < 200 || code >= 300) {
            throw new IOException("HTTP " + code + " " + m_connection.getResponseMessage());
        }
        try (java.io.InputStream in = m_connection.getInputStream()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Sends a request: the query parameters are added to the URL, the body (if any) is written as
     * UTF-8, and the response body comes back.
     */
    public static byte[] send(String url, String method, Map headers, Map query, String body) throws IOException {
        StringBuilder fullUrl = new StringBuilder(url);
        if (query != null && !query.isEmpty()) {
            utils.UrlParams.appendTo(fullUrl, query);
        }
        try (HttpRequest request = open(fullUrl.toString(), method, headers)) {
            if (body != null) {
                try (OutputStream out = request.getOutputStream()) {
                    out.write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }
            }
            return request.readBody();
        }
    }

    @Override
    public void close() {
        m_connection.disconnect();
    }
}
