package app.trades.state;

/**
 * A row that shows one trade.
 */
public interface OrderHolder {
    Order getOrder();
}
