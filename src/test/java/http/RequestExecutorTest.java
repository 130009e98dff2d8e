/*
 * Starts the JDK's built-in HTTP server on loopback with a handler that echoes back the query and
 * the Cookie header. It then sends two requests through RequestExecutor using the SEARCH executor.
 * The first shows the base URL and path joined, the params form-encoded, and the session sent as a
 * cookie; the second shows a 404 reaching fail with its status and body. The callback puts each
 * outcome on a queue that the test polls with a timeout, since requests run on the executor's
 * threads.
 */
package http;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import cqe.HttpCallback;
import sso.request.HttpRequestExecutorProvider;

public class RequestExecutorTest {

    /** The service on this machine gets the query and the session; its body, or its error, comes back. */
    @Test
    public void requestCarriesParamsAndSessionAndErrorsFail() throws Exception {
        // Port 0 picks a free port, read back from getAddress for the URL; a backlog of 0 takes
        // the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/sso/data", exchange -> {
            // The body is the query, a bar, then the Cookie header, which is null when no cookie
            // was sent.
            String text = exchange.getRequestURI().getQuery() + "|" + exchange.getRequestHeaders().getFirst("Cookie");
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            // Any query containing "bad" gets 404; the body is sent either way, with its exact
            // length.
            exchange.sendResponseHeaders(exchange.getRequestURI().getQuery().contains("bad") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();
            HttpCallback callback = new HttpCallback() {
                @Override
                public boolean onResult(String response) {
                    results.add("ok " + response);
                    return true;
                }

                @Override
                public void fail(String error) {
                    results.add("fail " + error);
                }
            };
            // The base URL ends in "/sso/". The first call passes "/data" and the second "data",
            // and the echoed bodies show that both reach the /sso/data handler.
            String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/sso/";
            Map<String, String> params = new LinkedHashMap<>();
            // The space is sent as "+", as the echoed "q=a+b" shows.
            params.put("q", "a b");
            // Session "S1" arrives as the cookie "session=S1".
            RequestExecutor.getInstance().execute(url, "/data", params, "S1", callback,
                    HttpRequestExecutorProvider.getExecutor(HttpRequestExecutorProvider.RequestType.SEARCH));
            assertEquals("ok q=a+b|session=S1", results.poll(10, TimeUnit.SECONDS));

            // The same map with its value replaced, so q is still the only param.
            params.put("q", "bad");
            // A null session sends no Cookie header, which the echo shows as "null".
            RequestExecutor.getInstance().execute(url, "data", params, null, callback,
                    HttpRequestExecutorProvider.getExecutor(HttpRequestExecutorProvider.RequestType.SEARCH));
            // The fail text is "HTTP", the status and a colon, then the response body.
            assertEquals("fail HTTP 404: q=bad|null", results.poll(10, TimeUnit.SECONDS));
        } finally {
            // stop(0) closes at once, without waiting for open exchanges.
            server.stop(0);
        }
    }
}
