package logging;

/**
 * A named logger (utils.Logger) that marks slow steps: a line that comes more than the threshold
 * after the previous one starts with the gap, as "[+2345ms] ".
 */
public class TimedLogger extends utils.Logger {

    private final long m_thresholdMillis;
    private long m_last;

    public TimedLogger(String name, long thresholdMillis) {
        super(name);
        m_thresholdMillis = thresholdMillis;
    }

    @Override
    public synchronized String prefix(String message) {
        long now = System.currentTimeMillis();
        long gap = m_last == 0 ? 0 : now - m_last;
        m_last = now;
        String text = super.prefix(message);
        return gap > m_thresholdMillis ? "[+" + gap + "ms] " + text : text;
    }
}
