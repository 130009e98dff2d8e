package http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * One HTTP(S) request: opened with its method and headers, closed (disconnected) after use.
 */
public final class HttpCnx implements AutoCloseable {
    public static final int TIMEOUT_MILLIS = 30000;

    private final HttpURLConnection connection;

    private HttpCnx(HttpURLConnection connection) {
        this.connection = connection;
    }

    /**
     * Opens the URL at the web host of the setting (net.HttpRequest.toWebHost); a POST is ready for its body
     * (getOutputStream).
     */
    public static HttpCnx open(String url, String method, Map<String, String> headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(net.HttpRequest.toWebHost(url)).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(TIMEOUT_MILLIS);
        c.setReadTimeout(TIMEOUT_MILLIS);
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                c.setRequestProperty(h.getKey(), h.getValue());
            }
        }
        c.setDoOutput("POST".equals(method));
        return new HttpCnx(c);
    }

    public OutputStream getOutputStream() throws IOException {
        return connection.getOutputStream();
    }

    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }

    @Override
    public void close() {
        connection.disconnect();
    }
}
