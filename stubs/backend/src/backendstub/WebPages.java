// Stand-in for the broker's web servers (issue 11): a plain local HTTP server that the app reaches through the setting
// "backend.web" (net.HttpRequest.toWebHost). It answers the URL delivery service (/tws.proxy/url-delivery/urls: each
// alias asked for -> a page of this server; "nossl" = "1", as the stand-in's backend speaks without SSL) and serves
// every other path as a plain page that names it.
package backendstub;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WebPages implements Closeable {
    private final HttpServer server;

    public WebPages(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 8);
        server.createContext("/tws.proxy/url-delivery/urls", this::urls);
        server.createContext("/", this::page);
    }

    public WebPages start() {
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The "host:port" that the app's setting backend.web takes. */
    public String hostPort() {
        return "127.0.0.1:" + getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** {"alias": "url", ...} for each alias of the query. */
    private void urls(HttpExchange exchange) throws IOException {
        StringBuilder json = new StringBuilder("{");
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (!pair.startsWith("alias=")) {
                continue;
            }
            String alias = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
            String value = "nossl".equals(alias) ? "1" : "http://" + hostPort() + "/page/" + alias;
            json.append(json.length() > 1 ? "," : "").append('"').append(alias).append("\":\"").append(value).append('"');
        }
        send(exchange, "application/json", json.append('}').toString());
    }

    private void page(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        send(exchange, "text/html", "<html><body><h1>" + path.replace("<", "&lt;") + "</h1></body></html>");
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
