/*
 * Runs telemetry tasks in submission order on one scheduled background thread named
 * TelemetryManager at minimum priority. Also builds a process-interrupt JSON payload carrying the
 * client request id and reason WindowClose, and reports readiness only when the shared connection
 * controller is both connected and authorized.
 */
package control;

import threads.NamedThread;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * Helpers for telemetry work run on a single low-priority background thread.
 */
public abstract class TelemetryHelper {

    public static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> newThread(runnable));

    /**
     * Lets any checked exception from the put calls propagate without a throws clause.
     */
    @SneakyThrows
    public static JSONObject interruptPayload(String clientRequestId) {
        return new JSONObject()
                .put("a", "process_interrupt")
                .put("c", clientRequestId)
                .put("reason", "WindowClose");
    }

    public static ConnectionController session() {
        return ConnectionController.getInstance();
    }

    public static void submit(Runnable runnable) {
        executor.execute(runnable);
    }

    public static Thread newThread(Runnable runnable) {
        Thread thread = new NamedThread(runnable, "TelemetryManager");
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    }

    public boolean isReady() {
        ConnectionController session = session();
        return session.isConnected() && session.isAuthorizedFlag();
    }
}
