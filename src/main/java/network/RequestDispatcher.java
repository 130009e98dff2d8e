/*
 * Queues REST tasks for one background thread. submit first fetches SSO parameters when the task
 * names an SSO type, then execute sends the HTTP request and hands the bytes or error text to the
 * callback. A generation counter shared by both paths lets clear silence every request already
 * under way.
 */
package network;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.HttpRequest;
import ssoserver.RestWebAppSsoParamsMgr;
import utils.Logger2;
import utils.ResultCallback;

/**
 * Runs REST requests one at a time off the main thread. A request that needs SSO first gets the
 * SSO parameters of its kind. The callback gets the response bytes (onSuccess) or the error text
 * (onError). clear drops the answers of requests still under way.
 */
public class RequestDispatcher {

    private static final RequestDispatcher INSTANCE = new RequestDispatcher();

    private final ExecutorService m_executor = Executors.newSingleThreadExecutor();
    /**
     * Bumped by clear; each request keeps the value read at submit and its callback fires only if
     * it is still equal, e.g. submit at 0, clear makes it 1, and the late answer is dropped.
     */
    private final AtomicInteger m_generation = new AtomicInteger();

    public static RequestDispatcher getInstance() {
        return INSTANCE;
    }

    public void clear() {
        m_generation.incrementAndGet();
    }

    public void submit(final BaseRequestTask task, final ResultCallback callback) {
        // Read before the SSO lookup, so a clear during that wait drops this request's answer too.
        final int generation = m_generation.get();
        RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoType = task.getSsoType();
        if (ssoType == null) {
            execute(task, null, callback, generation);
            return;
        }
        RestWebAppSsoParamsMgr.requestParameters(task.context, ssoType, new RestWebAppSsoParamsMgr.ISsoParametersListener() {
            // The first outcome wins; later calls are ignored and the listener unregisters itself.
            private boolean m_done;

            @Override
            public void onSuccess(RestWebAppSsoParamsMgr.SsoParams params) {
                if (m_done) {
                    return;
                }
                m_done = true;
                RestWebAppSsoParamsMgr.removeListener(ssoType, this);
                // Missing or invalid parameters end the request with an error and no HTTP call.
                if (params == null || !params.isValid()) {
                    if (generation == m_generation.get()) {
                        callback.onError("No valid SSO parameters for " + task);
                    }
                } else {
                    execute(task, params, callback, generation);
                }
            }

            @Override
            public void onError(String message, ErrorCode code) {
                if (!m_done) {
                    m_done = true;
                    RestWebAppSsoParamsMgr.removeListener(ssoType, this);
                    if (generation == m_generation.get()) {
                        callback.onError(message);
                    }
                }
            }
        }, false);
    }

    private void execute(final BaseRequestTask task, final RestWebAppSsoParamsMgr.SsoParams params, final ResultCallback callback, final int generation) {
        // One worker thread runs the sends in queue order, and the callbacks run on that thread.
        m_executor.execute(() -> {
            byte[] result;
            try {
                result = HttpRequest.send(task.url, task.postPayload != null ? "POST" : "GET", task.getHeaders(), task.buildQuery(params), task.postPayload);
            } catch (Exception e) {
                // A null exception message reaches the callback as the text "null".
                Logger2.err(task + " failed: " + e.getMessage());
                if (generation == m_generation.get()) {
                    callback.onError(String.valueOf(e.getMessage()));
                }
                return;
            }
            if (generation == m_generation.get()) {
                callback.onSuccess(result);
            }
        });
    }
}
