package app.webservice;

import utils.ResultCallback;

/**
 * Hands the outcome of a web service request on to the caller's callback: the base of the
 * adapters that the requests take.
 */
public abstract class Features implements ResultCallback<Object> {
    private final ResultCallback m_target;

    protected Features(ResultCallback target) {
        m_target = target;
    }

    @Override
    public void onResult(Object result) {
        if (m_target != null) {
            m_target.onResult(result);
        }
    }

    @Override
    public void onError(String error) {
        if (m_target != null) {
            m_target.onError(error);
        }
    }
}
