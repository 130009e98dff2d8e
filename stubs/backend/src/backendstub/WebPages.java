// Stand-in for the broker's web servers: a plain local HTTP server that the app reaches through the setting
// "backend.web" (net.HttpRequest.toWebHost). It answers the URL delivery service (/tws.proxy/url-delivery/urls: each
// alias asked for -> a page of this server; "nossl" = "1", as the stand-in's backend speaks without SSL), the REST
// services that the screens after login ask for (the backend's "rest_api" link points at this server): the account
// application's status and the impact user information of the user logged in to the backend (an applicant's
// application is not complete), the capabilities that an account waits on, the searchable news languages of the user,
// the impact settings and recurring investments of the accounts (none of which the stand-in keeps), the option
// exercise page's exercise of a held option (Backend.exercise), the users' files of the cloud storage
// (backendstub.CloudFiles, bucket /cl.ibllc), the status service's maintenance bulletins of the backend
// (/v1/gstat/bulletins), and serves every other path as a plain page that names it.
package backendstub;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WebPages implements Closeable {
    private final HttpServer server;
    private volatile JSONArray newsLanguages = new JSONArray();
    private final Backend backend;

    public WebPages(int port) throws IOException {
        this(port, null);
    }

    /** Pages of the backend stand-in's users (the owner of an account that a service names); null = none known. */
    public WebPages(int port, Backend backend) throws IOException {
        this.backend = backend;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 8);
        server.createContext("/tws.proxy/url-delivery/urls", this::urls);
        server.createContext("/tws.proxy/acesws/applicationStatus", e -> send(e, "application/json",
                "{\"status\":\"" + (applicant() ? "INCOMPLETE" : "COMPLETE") + "\"}"));
        server.createContext("/tws.proxy/impact/user/info", e -> send(e, "application/json",
                "{\"user\":{\"canFinishApplication\":" + applicant() + "}}"));
        server.createContext("/tws.proxy/acesws/accountCapabilities", this::accountCapabilities);
        server.createContext("/tws.proxy/news2/mysearches/default", this::newsLanguages);
        server.createContext("/tws.proxy/impact/settings/load", this::impactSettings);
        server.createContext("/tws.proxy/impact/settings/restore", e -> send(e, "application/json", "{}"));
        server.createContext("/tws.proxy/recinv/recurringInvestment", this::recurringInvestments);
        server.createContext("/tws.proxy/option/exercise", this::exercise);
        server.createContext(CloudFiles.BUCKET, CloudFiles::handle);
        server.createContext("/page/auth_redirect", this::signOn);
        server.createContext("/sso/transactions", this::transactions);
        server.createContext("/v1/gstat/bulletins", this::bulletins);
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

    /** The languages of the searchable news ({"dtws_lang": [...]}): a POST sets them, the reply gives those now set. */
    private void newsLanguages(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (!body.isBlank()) {
                JSONArray langs = new JSONObject(body).optJSONArray("dtws_lang");
                if (langs != null) {
                    newsLanguages = langs;
                }
            }
            send(exchange, "application/json", new JSONObject().put("dtws_lang", newsLanguages).toString());
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
        }
    }

    /** The impact settings of each account of "accounts": none saved, so each is empty (not configured). */
    private void impactSettings(HttpExchange exchange) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (String account : query(exchange, "accounts")) {
                json.put(account, new JSONObject());
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, "application/json", json.toString());
    }

    /** The recurring investments of each account of "custacctnumber": the stand-in offers none. */
    private void recurringInvestments(HttpExchange exchange) throws IOException {
        JSONArray json = new JSONArray();
        try {
            for (String account : query(exchange, "custacctnumber")) {
                json.put(new JSONObject().put("user", ownerOf(account)).put("custAcctNumber", account)
                        .put("isAcctEligible", false).put("recurringInvestments", new JSONArray()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, "application/json", json.toString());
    }

    /**
     * The status service's bulletins (atws.shared.activity.login.MaintenanceQuery: a POST of {"t": the bulletins' type,
     * "format": "json", ...}): the backend's maintenance bulletins, [{"id", "title", "type", "message", "updated"}];
     * none (or another type asked for): 204.
     */
    private void bulletins(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONArray json = new JSONArray();
        try {
            String type = body.isBlank() ? "" : new JSONObject(body).optString("t");
            boolean maintenance = type.isEmpty() || "maintenance".equalsIgnoreCase(type);
            java.text.SimpleDateFormat time = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            for (String[] b : backend == null || !maintenance ? java.util.List.<String[]>of() : backend.bulletins) {
                json.put(new JSONObject().put("id", "GSTAT-" + (json.length() + 1)).put("title", b[0]).put("type", "maintenance")
                        .put("message", b[1]).put("updated", time.format(new java.util.Date(Long.parseLong(b[2])))));
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        if (json.length() == 0) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        send(exchange, "application/json", json.toString());
    }

    /** The challenges of the web sign-on's first steps, by the JSESSIONID cookie that the second step sends back. */
    private final java.util.Map<String, java.math.BigInteger> challenges = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * The web sign-on at the "auth_redirect" link (navigation2.AssoAuthenticator.getSsoResult; XML, one element per
     * property): a POST without "response" gets a Challenge (hex) and a JSESSIONID cookie; the POST with that cookie and
     * response = SHA-1(challenge, K) in hex, K the session key of the user_name's session logged in to the backend,
     * gets the URL of the page of the "action" (TRANSACTIONS: the account's transactions) and USERID; else an ERROR.
     */
    private void signOn(HttpExchange exchange) throws IOException {
        java.util.Map<String, String> form = new java.util.HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        java.math.BigInteger challenge = cookie == null ? null : challenges.remove(cookie.replaceFirst(".*JSESSIONID=([^;]*).*", "$1"));
        String user = form.get("user_name");
        java.math.BigInteger key = backend == null ? null : backend.sessionKey(user);
        if (!form.containsKey("response") || challenge == null && !form.containsKey("challenge")) {
            String session = java.util.UUID.randomUUID().toString();
            challenge = new java.math.BigInteger(64, new java.security.SecureRandom()).setBit(63);
            challenges.put(session, challenge);
            exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session);
            send(exchange, "text/xml", "<sso><Challenge>" + challenge.toString(16) + "</Challenge></sso>");
        } else if (key != null && challenge != null && new java.math.BigInteger(form.get("response"), 16)
                .equals(new java.math.BigInteger(1, AuthExchange.sha1(AuthExchange.strip(challenge), AuthExchange.strip(key))))) {
            String account = form.get("acct_id");
            send(exchange, "text/xml", "<sso><URL>http://" + hostPort() + "/sso/" + String.valueOf(form.get("action")).toLowerCase()
                    + "?acct_id=" + account + "</URL><USERID>" + user + "</USERID></sso>");
        } else {
            // a single-step request (its own challenge) is not served: the app then signs on in two steps
            send(exchange, "text/xml", "<sso><ERROR>" + (key == null ? "no session of " + user : "wrong response") + "</ERROR></sso>");
        }
    }

    /** The transactions of the account of "acct_id" (a page): its trades at the backend, one row each. */
    private void transactions(HttpExchange exchange) throws IOException {
        java.util.List<String> account = query(exchange, "acct_id");
        StringBuilder rows = new StringBuilder();
        for (JSONObject t : backend == null || account.isEmpty() ? java.util.List.<JSONObject>of() : backend.book(account.get(0)).trades()) {
            rows.append("<tr><td>").append(t.optString("tradeTime")).append("</td><td>").append(t.optString("side"))
                    .append("</td><td>").append(t.optString("quantity")).append("</td><td>").append(t.optString("symbol"))
                    .append("</td><td>").append(t.optString("price")).append("</td></tr>");
        }
        send(exchange, "text/html", "<html><body><h1>Transactions of " + String.join("", account) + "</h1><table>" + rows + "</table></body></html>");
    }

    /**
     * The option exercise page's exercise: a POST of {"account", "conidex" (the option's), "quantity" (contracts)},
     * which the backend carries out (Backend.exercise); its answer, or {"error"}.
     */
    private void exercise(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            send(exchange, "application/json", backend == null ? "{\"error\":\"no backend\"}"
                    : backend.exercise(request.getString("account"), request.getString("conidex"), request.getDouble("quantity")).toString());
        } catch (JSONException e) {
            send(exchange, "application/json", "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    /** The user logged in to the backend has an account application that is not complete (no backend known: none). */
    private boolean applicant() {
        return backend != null && backend.applicantLoggedIn();
    }

    /** The capabilities that the account of "accountId" asked for and waits on: the stand-in keeps no such requests. */
    private void accountCapabilities(HttpExchange exchange) throws IOException {
        try {
            JSONObject account = new JSONObject().put("accountId", String.join(",", query(exchange, "accountId")))
                    .put("pendingCapabilities", new JSONArray());
            send(exchange, "application/json", new JSONObject().put("payload", new JSONObject().put("account", account)).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The user whose account it is ("" when the backend is not known). */
    private String ownerOf(String account) {
        if (backend != null) {
            for (String user : backend.users.keySet()) {
                if (Backend.Session.accountOf(user).equals(account)) {
                    return user;
                }
            }
        }
        return "";
    }

    /** The comma-separated values of the query parameter. */
    private static java.util.List<String> query(HttpExchange exchange, String name) {
        java.util.List<String> values = new java.util.ArrayList<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                for (String v : URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8).split(",")) {
                    if (!v.isEmpty()) {
                        values.add(v);
                    }
                }
            }
        }
        return values;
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
