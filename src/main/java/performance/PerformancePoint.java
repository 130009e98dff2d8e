package performance;

/** One point of a position's profit and loss curve: the underlying's price and the profit or loss there. */
public class PerformancePoint {
    private final double m_price;
    private final double m_profit;

    public PerformancePoint(double price, double profit) {
        m_price = price;
        m_profit = profit;
    }

    public double getPrice() {
        return m_price;
    }

    public double getProfit() {
        return m_profit;
    }
}
