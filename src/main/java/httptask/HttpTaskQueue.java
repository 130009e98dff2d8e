/*
 * Sends HttpTasks through net.HttpRequest on a single background thread, so tasks run one at a
 * time in the order they reach send. A task without an SSO type goes straight to that thread. Any
 * other task first asks RestWebAppSsoParamsMgr for parameters, and it is sent, with the headers
 * getHeaders adds from them, only once valid ones arrive.
 */
package httptask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.HttpRequest;
import ssoserver.RestWebAppSsoParamsMgr;
import utils.Logger2;
import utils.ResultCallback;

/**
 * Runs HTTP tasks one at a time off the main thread, each after getting the SSO parameters of its
 * kind. The callback gets the response bytes (onResult) or the error text (onError).
 */
public class HttpTaskQueue {

    private static final HttpTaskQueue INSTANCE = new HttpTaskQueue();

    private final ExecutorService m_executor = Executors.newSingleThreadExecutor();

    public static HttpTaskQueue getInstance() {
        return INSTANCE;
    }

    public void enqueue(final HttpTask task, final ResultCallback callback) {
        final RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoType = task.getSsoType();
        if (ssoType == null) {
            send(task, null, callback);
            return;
        }
        RestWebAppSsoParamsMgr.requestParameters(task.context, ssoType, new RestWebAppSsoParamsMgr.ISsoParametersListener() {
            // Makes the listener act only on the first answer, success or error; any later answer
            // is ignored. On that first answer the listener also unregisters itself.
            private boolean m_done;

            @Override
            public void onSuccess(RestWebAppSsoParamsMgr.SsoParams params) {
                if (m_done) {
                    return;
                }
                m_done = true;
                RestWebAppSsoParamsMgr.removeListener(ssoType, this);
                // Null or invalid parameters end the task through onError, and the task is not
                // sent.
                if (params == null || !params.isValid()) {
                    callback.onError("No valid SSO parameters for " + task);
                    return;
                }
                send(task, params, callback);
            }

            @Override
            public void onError(String message, ErrorCode code) {
                if (!m_done) {
                    m_done = true;
                    RestWebAppSsoParamsMgr.removeListener(ssoType, this);
                    callback.onError(message);
                }
            }
        }, false);
    }

    private void send(final HttpTask task, final RestWebAppSsoParamsMgr.SsoParams params, final ResultCallback callback) {
        m_executor.execute(() -> {
            try {
                // A task with no method is sent as GET. Any exception here, including one thrown
                // by the callback's onResult, is logged and reported through onError.
                callback.onResult(HttpRequest.send(task.url, task.method != null ? task.method : "GET",
                        task.getHeaders(params), task.params, task.data));
            } catch (Exception e) {
                Logger2.err(task + " failed: " + e.getMessage());
                callback.onError(String.valueOf(e.getMessage()));
            }
        });
    }
}
