package app.study;

/**
 * The lowest and highest values seen while scanning the visible bars of the series of a chart.
 * Nothing seen yet reads as min Long.MAX_VALUE and max Long.MIN_VALUE.
 */
public class RangeAccumulator {

    private long m_min = Long.MAX_VALUE;
    private long m_max = Long.MIN_VALUE;

    /** Widens the range to take in low and high. */
    public void extend(long low, long high) {
        if (low < m_min) {
            m_min = low;
        }
        if (high > m_max) {
            m_max = high;
        }
    }

    public long getMin() {
        return m_min;
    }

    public void setMin(long min) {
        m_min = min;
    }

    public long getMax() {
        return m_max;
    }

    public void setMax(long max) {
        m_max = max;
    }

    @Override
    public String toString() {
        return "[" + m_min + ".." + m_max + "]";
    }
}
