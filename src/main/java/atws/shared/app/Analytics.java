/*
 * Keeps a bounded in-memory history of usage and error events and writes each one to the Android
 * log. Every logEvent, report and e overload builds a parameter map and passes it to record.
 * record wraps it in an immutable Record, appends that under the history's lock, then logs it.
 * recentEvents returns a snapshot taken under the same lock. userHash, which anonymize, encode and
 * formatMethod call, turns user names into a short SHA-256 prefix.
 */
package atws.shared.app;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Usage and error events of the app (logins, sign ups, direct debit steps, crashes and non-fatal exceptions) with
 * their parameters. No analytics service is reachable here: events go to the log and to a short in-memory
 * history ({@link #recentEvents()}). User names are only ever sent hashed ({@link #userHash}).
 */
public final class Analytics {

    private static final String TAG = "Analytics";
    /**
     * Cap on s_history: when record adds the 101st entry it drops the oldest, so the list never
     * holds more than 100.
     */
    private static final int HISTORY = 100;

    public enum Event {
        LOGIN("login"),
        SIGN_UP("sign_up"),
        CRASH("crash"),
        EXCEPTION("exception"),
        AB_FEATURES("ab_features"),
        FIREBASE_NEW_TOKEN("firebase_new_token"),
        DD_ENABLED("dd_enabled"),
        DD_APPROVED("dd_approved"),
        DD_DENIED("dd_denied"),
        DD_LINK("dd_link"),
        DD_PUSH("dd_push"),
        DD_WEBAPP("dd_webapp");

        private final String m_id;

        Event(String id) {
            m_id = id;
        }

        public String id() {
            return m_id;
        }
    }

    public enum Param {
        METHOD("method"),
        ERROR("error"),
        VALUE("value"),
        LAUNCHER_NAME("launcher_name"),
        SCREEN_DENSITY("screen_density"),
        SCREEN_HEIGHT("screen_height"),
        SCREEN_WIDTH("screen_width");

        private final String m_id;

        Param(String id) {
            m_id = id;
        }

        public String id() {
            return m_id;
        }
    }

    /** One logged event. */
    public static final class Record {
        public final Event event;
        public final Map<String, String> params;
        public final Throwable error;

        Record(Event event, Map<String, String> params, Throwable error) {
            this.event = event;
            // record passes a fresh LinkedHashMap, so later changes to the caller's map do not
            // reach the Record, and this wrapper makes params read-only for readers of
            // recentEvents.
            this.params = Collections.unmodifiableMap(params);
            this.error = error;
        }

        @Override
        public String toString() {
            // For example, LOGIN with value "x" prints as login{value=x}; the map's own toString
            // supplies the braces.
            return event.id() + params + (error != null ? " " + error : "");
        }
    }

    /**
     * Shared by all threads; every read and write synchronizes on the list itself.
     */
    private static final List<Record> s_history = new ArrayList<>();

    private Analytics() {
    }

    private static void record(Event event, Map<String, String> params, Throwable error) {
        Record r = new Record(event, new LinkedHashMap<>(params), error);
        synchronized (s_history) {
            s_history.add(r);
            // remove(0) shifts the remaining entries down, so the oldest record always sits at
            // index 0.
            if (s_history.size() > HISTORY) {
                s_history.remove(0);
            }
        }
        // An attached throwable raises the level to warn and puts its stack trace in the log.
        if (error != null) {
            Log.w(TAG, r.toString(), error);
        } else {
            Log.i(TAG, r.toString());
        }
    }

    private static Map<String, String> valueParams(String value) {
        Map<String, String> p = new LinkedHashMap<>();
        // A null value leaves the map empty instead of storing a null VALUE entry.
        if (value != null) {
            p.put(Param.VALUE.id(), value);
        }
        return p;
    }

    public static void logEvent(Event event) {
        record(event, new LinkedHashMap<>(), null);
    }

    public static void logEvent(Event event, String value) {
        record(event, valueParams(value), null);
    }

    public static void logEvent(Event event, Throwable error, Map<String, String> params) {
        // A null map is treated as no parameters, so Record never wraps null.
        record(event, params != null ? params : new LinkedHashMap<>(), error);
    }

    public static void logEvent(Event event, Throwable error, String message) {
        Map<String, String> p = new LinkedHashMap<>();
        // A null message is stored as a null ERROR entry, which LinkedHashMap accepts.
        p.put(Param.ERROR.id(), message);
        record(event, p, error);
    }

    public static void report(Event event, String value) {
        logEvent(event, value);
    }

    public static void report(Event event, Throwable error, Map<String, String> params) {
        logEvent(event, error, params);
    }

    public static void report(Event event, Throwable error, String message) {
        logEvent(event, error, message);
    }

    public static void e(Event event, Throwable error, String message) {
        logEvent(event, error, message);
    }

    /** The events logged last, oldest first. */
    public static List<Record> recentEvents() {
        synchronized (s_history) {
            // The copy lets callers iterate while other threads keep logging.
            return new ArrayList<>(s_history);
        }
    }

    /** A user name as it may leave the device: the first 16 hex digits of its SHA-256; "" for none. */
    public static String userHash(String user) {
        if (user == null || user.isEmpty()) {
            return "";
        }
        try {
            // The name is trimmed and lower-cased before hashing, so " Bob " and "bob" give the
            // same hash.
            byte[] d = MessageDigest.getInstance("SHA-256").digest(user.trim().toLowerCase().getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // 8 bytes at two hex digits each make 16 characters; %02x keeps leading zeros, so byte
            // 0x0a becomes "0a" and byte -1 becomes "ff".
            for (int i = 0; i < 8; i++) {
                sb.append(String.format("%02x", d[i]));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException(ex);
        }
    }

    public static String anonymize(String user) {
        return userHash(user);
    }

    public static String encode(String user) {
        return userHash(user);
    }

    /** The method (user) parameter of a crash: hashed, except the marker of a crash before the config existed. */
    public static String formatMethod(String method) {
        // Only the exact marker "earlycr" passes through unhashed; any other value, including
        // null, goes through userHash.
        return "earlycr".equals(method) ? method : userHash(method);
    }
}
