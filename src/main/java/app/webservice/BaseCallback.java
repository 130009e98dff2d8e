package app.webservice;

import cqe.BaseHttpCallbackResult;
import cqe.HttpCallback;

import utils.Logger;
import utils.ResultCallback;

/**
 * The reply of a web service request: processResult gets the body (the caller's callback hears
 * it), a failure goes to the callback's onError.
 */
public class BaseCallback implements HttpCallback {
    protected final Logger logger;
    public final ResultCallback callback;
    private final CancellableTask m_task;

    public BaseCallback(String name, ResultCallback callback, CancellableTask task) {
        logger = new Logger(name);
        this.callback = callback;
        m_task = task;
    }

    /** Whether the request of this reply goes out signed on (see CancellableTask). */
    public boolean requiresSso() {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return m_task != null && m_task.isTaskCancelled();
    }

    @Override
    public boolean onResult(String response) {
        processResult(new BaseHttpCallbackResult(null, response));
        return true;
    }

    @Override
    public void onError(String error) {
        logger.err(".onError " + error);
        if (callback != null) {
            callback.onError(error);
        }
    }

    public void processResult(BaseHttpCallbackResult result) {
        if (callback != null) {
            callback.onResult(result.second);
        }
    }
}
