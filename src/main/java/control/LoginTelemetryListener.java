/*
 * Receives login telemetry events (user change, login result with reason, server reason code) and
 * exposes the captured login data.
 */
package control;

public interface LoginTelemetryListener {

	public void onUserChanged(String username);

	public void onLoginResult(LoginTelemetryDataHolder loginData, boolean success, String reason);

	public void onServerMessage(String reasonCode);

	/**
	 * @return the captured login data
	 */

	public LoginTelemetryDataHolder getTelemetryData();

}
