package orders;

/**
 * An order built by the order entry screen (OrderEntryDataHolder.createOrderRequest). It also names the screen that
 * sends it (ORDER_ORIGIN, the quote id slot) and the compliance code of the rules' presets (MUNI_COMPLIANCE).
 */
public class OrderRequest extends Order {

    /** A request with the fields of the given order. */
    public OrderRequest(Order order) {
        super(order.account, order.orderId, order.kind, order.bid, order.ask, order.tokenCode, order.limit, order.stop,
                order.minimum, order.maximum, order.lot, order.currency, order.venue, order.route, order.timestamp,
                order.expired, order.tif, order.trader, order.desk, order.hidden, order.iceberg, order.strategy,
                order.exchange, order.reviewed, order.auto);
        setTicket(order.ticket);
        setSide(order.side);
        setAveragePrice(order.averagePrice);
    }

    /** The screen the order is sent from. */
    public OrderRequest origin(String origin) {
        setQuoteId(origin);
        return this;
    }

    /** The compliance code of the rules' presets (municipal bonds). */
    public OrderRequest complianceCode(String code) {
        setSymbol(code);
        return this;
    }
}
