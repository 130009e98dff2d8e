package strings;

import android.os.Looper;

import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import mapping.IndexMapper;

/**
 * Builds texts piece by piece from an index, masks sensitive values for log lines, and holds the
 * small session helpers that go with them.
 */
public class IndexedStringBuilder {

    private static final AtomicLong s_counter = new AtomicLong(System.currentTimeMillis());

    /** Joins mapper.map(0), map(1), ... until the mapper gives null. */
    public static String build(IndexMapper<Integer, String> mapper) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; ; i++) {
            Object piece = mapper.map(i);
            if (piece == null) {
                return sb.toString();
            }
            sb.append(piece);
        }
    }

    /** Stars in place of all but the last two characters (of at least four); null stays null. */
    public static String mask(String value) {
        if (value == null) {
            return null;
        }
        int keep = value.length() >= 4 ? 2 : 0;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length() - keep; i++) {
            sb.append('*');
        }
        return sb.append(value.substring(value.length() - keep)).toString();
    }

    public static String maskUserSensitiveData(String value) {
        return mask(value);
    }

    public static String encodeValue(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A time stamp as "yyyyMMdd-HH:mm:ss" in UTC. */
    public static String format(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** The first cookie the response sets, or null. */
    public static HttpCookie getSessionCookie(HttpURLConnection connection) {
        Map<String, List<String>> headers = connection.getHeaderFields();
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase("Set-Cookie")) {
                for (String header : e.getValue()) {
                    List<HttpCookie> cookies = HttpCookie.parse(header);
                    if (!cookies.isEmpty()) {
                        return cookies.get(0);
                    }
                }
            }
        }
        return null;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean isUiThread() {
        return isMainThread();
    }

    /** A new number each call. */
    public static long next() {
        return s_counter.incrementAndGet();
    }

    /** Restarts the numbers from the current time. */
    public static void reset() {
        s_counter.set(System.currentTimeMillis());
    }
}
