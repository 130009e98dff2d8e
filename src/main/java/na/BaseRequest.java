package na;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.HttpRequest;

/**
 * An HTTP request run by a RequestManager: the body (if any) goes out with the headers, a success
 * status gives the response bytes, any other status an error. The method is POST when there is
 * a body and none is given, else GET.
 */
public class BaseRequest {

    public final RequestManager requestManager;
    public final String url;
    public final String body;
    public final Map<String, String> headers;
    public final String method;

    public BaseRequest(RequestManager requestManager, String url, String body, Map<String, String> headers, String method) {
        this.requestManager = requestManager;
        this.url = url;
        this.body = body;
        this.headers = headers;
        this.method = method != null ? method : (body != null ? "POST" : "GET");
    }

    /** Whether the response status counts as success: 200 OK. */
    protected boolean isSuccessCode(int code) {
        return code == HttpURLConnection.HTTP_OK;
    }

    /** The name the request is logged under. */
    protected String getLogName() {
        return getClass().getSimpleName();
    }

    /** Sends the request and returns the response body; a status that is not a success throws. */
    public byte[] send() throws IOException {
        try (HttpRequest request = HttpRequest.open(url, method, headers)) {
            if (body != null) {
                try (OutputStream out = request.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = request.getResponseCode();
            if (!isSuccessCode(code)) {
                throw new IOException("HTTP " + code + " " + request.getResponseMessage());
            }
            return request.readBody();
        }
    }

    @Override
    public String toString() {
        return getLogName() + "[" + method + " " + url + "]";
    }
}
