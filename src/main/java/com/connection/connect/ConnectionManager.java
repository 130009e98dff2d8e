package com.connection.connect;

/**
 * Decides where the app connects.
 */
public interface ConnectionManager {
    /**
     * The parameters for the servers of the type (see ConnectionType.toServerType) and the farm.
     */
    ConnectionParams createParams(ConnectionType serverType, String farm, boolean forApiClient);

    /**
     * Connects to this "host:port" from now on, as the backend redirected.
     */
    void setHost(String hostPort);

    void reset();
}
