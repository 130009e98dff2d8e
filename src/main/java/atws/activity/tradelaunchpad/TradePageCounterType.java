package atws.activity.tradelaunchpad;

/**
 * The counters of the trade page: open orders, trades (fills), market data and recurring
 * investments. A click on a counter reports its type.
 */
public enum TradePageCounterType {
    OPEN_ORDERS,
    TRADES,
    MARKET_DATA,
    RECURRING_INVESTMENTS
}
