package control;

/**
 * Hears the events of the connection and the session (see TelemetryEventSink) while it is active.
 */
public interface ConnectionStateListener extends TelemetryEventSink {
    @Override
    boolean isActive();
}
