/*
 * Wraps one HttpURLConnection for a cloud storage request. The open and openUpload factories both
 * build it through the connect helper, which applies the method, the shared HttpCnx timeouts and
 * the headers. The only difference is whether output is enabled, so a body can be written through
 * getOutputStream only on an openUpload connection. Callers then read the status, length and body
 * through the accessors and disconnect with close.
 */
package http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * One HTTP(S) request of the cloud storage: a download or delete (open) or an upload whose body goes
 * through getOutputStream (openUpload); closed (disconnected) after use.
 */
public final class HttpConnection {
    private final HttpURLConnection connection;

    private HttpConnection(HttpURLConnection connection) {
        this.connection = connection;
    }

    public static HttpConnection open(String url, String method, Map headers) throws IOException {
        return new HttpConnection(connect(url, method, headers, false));
    }

    public static HttpConnection openUpload(String url, String method, Map headers) throws IOException {
        return new HttpConnection(connect(url, method, headers, true));
    }

    /**
     * Header keys and values become strings through String.valueOf, so a null value is sent as the
     * text null. A null map adds no headers.
     */
    private static HttpURLConnection connect(String url, String method, Map headers, boolean upload) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(HttpCnx.TIMEOUT_MILLIS);
        c.setReadTimeout(HttpCnx.TIMEOUT_MILLIS);
        if (headers != null) {
            for (Object key : headers.keySet()) {
                c.setRequestProperty(String.valueOf(key), String.valueOf(headers.get(key)));
            }
        }
        c.setDoOutput(upload);
        return c;
    }

    public OutputStream getOutputStream() throws IOException {
        return connection.getOutputStream();
    }

    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }

    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    public int getContentLength() {
        return connection.getContentLength();
    }

    /**
     * Unlike getContentLength, which returns -1 for lengths above Integer.MAX_VALUE, this returns
     * the full value. Both return -1 when the length is unknown.
     */
    public long getContentLengthLong() {
        return connection.getContentLengthLong();
    }

    public void close() throws IOException {
        connection.disconnect();
    }
}
