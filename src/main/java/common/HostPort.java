package common;

/**
 * A server address (text.HostPort) under this package's name.
 */
public class HostPort extends text.HostPort {

    public HostPort(String host, int port) {
        super(host, port);
    }
}
