package sso.request;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * One background thread for each kind of web service request: the requests of a kind go out in
 * order, those of different kinds don't wait for each other.
 */
public final class HttpRequestExecutorProvider {

    public enum RequestType {
        LOGIN, SEARCH, NEWS2_LANGUAGES, IA_PARTITION, REFERRAL
    }

    private static final Map<RequestType, Executor> EXECUTORS = new EnumMap<RequestType, Executor>(RequestType.class);

    private HttpRequestExecutorProvider() {
    }

    public static synchronized Executor getExecutor(final RequestType type) {
        Executor e = EXECUTORS.get(type);
        if (e == null) {
            e = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "http-" + type);
                t.setDaemon(true);
                return t;
            });
            EXECUTORS.put(type, e);
        }
        return e;
    }
}
