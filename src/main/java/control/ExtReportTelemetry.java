/*
 * Forwards an external-report JSON payload to the session's telemetry service under the fixed
 * event name ext_report_event.
 */
package control;

import org.json.JSONObject;

public abstract class ExtReportTelemetry extends TelemetryHelper {

  public void sendExtReportEvent(JSONObject examplePayload) {
    session().telemetryService().send("ext_report_event", null, examplePayload);
  }

}
