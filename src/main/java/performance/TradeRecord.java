package performance;

/**
 * A point of a position's performance as a performance request's reply gives it: the underlying's
 * price and the profit or loss of the position's trades there.
 */
public class TradeRecord extends PerformancePoint {

    public TradeRecord(double price, double profit) {
        super(price, profit);
    }
}
