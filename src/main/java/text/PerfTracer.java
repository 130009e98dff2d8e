package text;

/**
 * Measures how long a repeated piece of work takes: start and stop around each run, report gives
 * the count, the total and the average, minimum and maximum in milliseconds.
 */
public class PerfTracer {

    private long m_start = -1;
    private long m_count;
    private long m_totalNanos;
    private long m_minNanos = Long.MAX_VALUE;
    private long m_maxNanos;

    public synchronized void start() {
        m_start = System.nanoTime();
    }

    /** Ends a run; without a start it does nothing. */
    public synchronized void stop() {
        if (m_start < 0) {
            return;
        }
        long took = System.nanoTime() - m_start;
        m_start = -1;
        m_count++;
        m_totalNanos += took;
        m_minNanos = Math.min(m_minNanos, took);
        m_maxNanos = Math.max(m_maxNanos, took);
    }

    public synchronized void reset() {
        m_start = -1;
        m_count = 0;
        m_totalNanos = 0;
        m_minNanos = Long.MAX_VALUE;
        m_maxNanos = 0;
    }

    public synchronized String report() {
        if (m_count == 0) {
            return "[count=0]";
        }
        return String.format(java.util.Locale.US, "[count=%d total=%.3fms avg=%.3fms min=%.3fms max=%.3fms]", m_count,
                m_totalNanos / 1e6, m_totalNanos / 1e6 / m_count, m_minNanos / 1e6, m_maxNanos / 1e6);
    }
}
