/*
 * Callback fired when a trade page counter of given type is clicked.
 */
package atws.activity.tradelaunchpad;

public interface TradePageCounterListener {

    void onTradePageCounterClicked(TradePageCounterType counterType);
}
