package tradedata;

import app.trades.state.Order;

/** Hears the answer to a trade details request (ConnectionController.requestMarketRule): the trade, or why it failed. */
public interface TradeDetailsCallback {
    void onLoaded(Order trade);

    void onFailure(String msg);
}
