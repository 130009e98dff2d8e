// Part of the backend stand-in: the cloud storage of the users' files (watchlists, scanners; cloud.S3StorageManager),
// which the app reaches through the setting "cloud.storage.endpoint". The backend signs the string of each storage
// request ("DC": the method, content MD5, content type, "600" and the bucket's path of the file) for its logged-in
// user, whose files are named by the hex of the user's name; the web pages (bucket /cl.ibllc) keep the files in memory
// and serve a PUT, GET or DELETE only with the signature of its own string that has not expired.
package backendstub;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

final class CloudFiles {
    static final String BUCKET = "/cl.ibllc";
    private static final long VALID_SECONDS = 600;
    private static final byte[] KEY = java.util.UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
    /** The files by their path in the bucket ("/" + the owner's hex name + "." + the object's name). */
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

    private CloudFiles() {
    }

    /** The DC reply: a signature of each string of the requests, or an error for a file that isn't the user's. */
    static JSONObject sign(JSONObject payload, String user) throws JSONException {
        JSONArray requests = payload.getJSONArray("requests");
        JSONArray responses = new JSONArray();
        String own = BUCKET + "/" + hex(user.toLowerCase(Locale.ROOT)) + ".";
        long expires = System.currentTimeMillis() / 1000 + VALID_SECONDS;
        for (int i = 0; i < requests.length(); i++) {
            String string = requests.getJSONObject(i).getString("string");
            String path = string.substring(string.lastIndexOf('\n') + 1);
            responses.put(path.startsWith(own) ? new JSONObject().put("signature", signature(string, expires)).put("expires", expires)
                    : new JSONObject().put("error", "not a file of " + user + ": " + path));
        }
        return new JSONObject().put("responses", responses);
    }

    /** A request of the bucket: 403 without a valid signature; a GET of a missing file 404, a DELETE 204. */
    static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String md5 = "PUT".equals(method) ? exchange.getRequestHeaders().getFirst("Content-MD5") : "";
        String type = "PUT".equals(method) ? exchange.getRequestHeaders().getFirst("Content-Type") : "";
        String string = method + "\n" + md5 + "\n" + type + "\n" + VALID_SECONDS + "\n" + path;
        long expires = Long.parseLong(param(exchange, "Expires", "0"));
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status;
        byte[] content = null;
        if (expires < System.currentTimeMillis() / 1000 || !signature(string, expires).equals(param(exchange, "Signature", ""))) {
            status = 403;
        } else if ("PUT".equals(method)) {
            FILES.put(path, body);
            status = 200;
        } else if ("DELETE".equals(method)) {
            FILES.remove(path);
            status = 204;
        } else {
            content = FILES.get(path);
            status = content != null ? 200 : 404;
        }
        exchange.sendResponseHeaders(status, content != null ? content.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            if (content != null) {
                out.write(content);
            }
        }
    }

    private static String param(HttpExchange exchange, String name, String otherwise) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return otherwise;
    }

    /** The hex HMAC of the string and its expiry under the stand-in's key. */
    private static String signature(String string, long expires) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            return hex(mac.doFinal((string + "\n" + expires).getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(String text) {
        return hex(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
