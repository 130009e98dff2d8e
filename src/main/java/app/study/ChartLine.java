package app.study;

/**
 * A line drawn across the chart at a price, with the text shown for it (e.g. the backend's
 * probability that the price of an attached order is reached).
 */
public class ChartLine {

    private final double m_price;
    private final String m_text;

    public ChartLine(double price, String text) {
        m_price = price;
        m_text = text;
    }

    public double getPrice() {
        return m_price;
    }

    public String getText() {
        return m_text;
    }

    @Override
    public String toString() {
        return "ChartLine[" + m_price + ", " + m_text + "]";
    }
}
