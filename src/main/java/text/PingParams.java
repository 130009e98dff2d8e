package text;

/**
 * Where and how often a connection pings its server to check that it is alive.
 */
public class PingParams {

    private final String m_host;
    private final int m_port;
    private final long m_intervalMs;

    public PingParams(String host, int port, long intervalMs) {
        m_host = host;
        m_port = port;
        m_intervalMs = intervalMs;
    }

    public String getHost() {
        return m_host;
    }

    public int getPort() {
        return m_port;
    }

    public long getIntervalMs() {
        return m_intervalMs;
    }

    /** A host, a port in 1..65535 and a positive interval. */
    public boolean isValid() {
        return StringUtils.isNotEmpty(m_host) && m_port > 0 && m_port <= 65535 && m_intervalMs > 0;
    }

    @Override
    public String toString() {
        return "PingParams[" + m_host + ":" + m_port + ", every " + m_intervalMs + "ms]";
    }
}
