/*
 * Immutable host and port pair with value equality. equals compares the port and compares the host
 * null-safely, and hashCode combines the same two fields, so equal pairs hash alike.
 */
package text;

/**
 * A server address: host and port ("host:port").
 */
public class HostPort {

    public final String host;
    public final int port;

    public HostPort(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HostPort && ((HostPort) o).port == port && StringUtils.equals(((HostPort) o).host, host);
    }

    @Override
    public int hashCode() {
        return (host == null ? 0 : host.hashCode()) * 31 + port;
    }

    @Override
    public String toString() {
        // A null host prints as "null", e.g. null:443.
        return host + ":" + port;
    }
}
