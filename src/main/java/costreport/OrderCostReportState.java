package costreport;

import utils.ResultCallback;

/**
 * The cost report that an order warning asks the CQE service for: loading until the answer comes,
 * then its text (or the error). The warning dialog is refreshed when the answer comes.
 */
public class OrderCostReportState implements ResultCallback<Object> {
    private final Runnable m_refresh;
    private volatile boolean m_loading = true;
    private volatile String m_result;

    public OrderCostReportState(Runnable refresh) {
        m_refresh = refresh;
    }

    public boolean isLoading() {
        return m_loading;
    }

    /** The report, or the error text; null while loading. */
    public String getResult() {
        return m_result;
    }

    @Override
    public void onSuccess(Object result) {
        finish(result != null ? result.toString() : null);
    }

    @Override
    public void onError(String error) {
        finish(error);
    }

    private void finish(String result) {
        m_result = result;
        m_loading = false;
        if (m_refresh != null) {
            m_refresh.run();
        }
    }
}
