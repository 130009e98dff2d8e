/*
 * Contract for a sink of widget telemetry events; caption notices are optional and ignored by
 * default.
 */
package control;

public interface TelemetryEventSink {

  void onEvent(String widgetClassName, Object eventPayload);

  boolean isActive();

  default void onNotify(String caption) {}

}
