package app.orders.cap;

import app.order.CostReportData;

/**
 * The close-all-positions screen as its subscription reports to it.
 */
public interface CloseAllPositionsCallbacks {

    /** The reply of the initial request: whether a cost report can be asked for the orders. */
    void processInitialResponse(CostReportData data);
}
