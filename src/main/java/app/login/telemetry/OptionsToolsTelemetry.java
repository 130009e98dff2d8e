/*
 * Sends each options tools action as one checkpoint of the "options_tools" screen, uploaded on its
 * own through the login telemetry manager.
 */
package app.login.telemetry;

import control.LoginTelemetryManager;

/**
 * Reports the use of the options tools as screen telemetry events.
 */
public final class OptionsToolsTelemetry {

    public static final OptionsToolsTelemetry instance = new OptionsToolsTelemetry();

    private static final String SCREEN = "options_tools";

    private OptionsToolsTelemetry() {
    }

    public void reportOptionsToolsMenuOpened() {
        report("options_tools_menu_opened");
    }

    public void reportTradingPermissionOptionsTapped() {
        report("options_trading_permission_tapped");
    }

    private static void report(String event) {
        LoginTelemetryManager manager = LoginTelemetryManager.getInstance();
        // Without a manager instance the event is dropped, not kept for later.
        if (manager != null) {
            manager.addCheckPointAndUploadSingle(event, SCREEN);
        }
    }
}
