package app.trades.state;

/**
 * Receives the answers of a trades request.
 */
public interface TradesResponseListener {
    void onSuccess(TradesResponse response);

    void onFailure(String errMsg);
}
