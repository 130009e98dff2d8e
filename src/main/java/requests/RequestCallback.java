package requests;

import utils.ResultCallback;

/**
 * The request that an async message's dialog waits on (atws.shared.app.AsyncDialogManager): it keeps the outcome,
 * success or the error text, and runs the given task once the outcome is in.
 */
public class RequestCallback implements ResultCallback<Object> {

    private final Runnable m_onDone;
    private volatile boolean m_succeeded;
    private volatile String m_error;

    public RequestCallback(Runnable onDone) {
        m_onDone = onDone;
    }

    @Override
    public void onResult(Object result) {
        m_succeeded = true;
        m_onDone.run();
    }

    @Override
    public void onError(String error) {
        m_error = error;
        m_onDone.run();
    }

    public boolean isSucceeded() {
        return m_succeeded;
    }

    public String getError() {
        return m_error;
    }
}
