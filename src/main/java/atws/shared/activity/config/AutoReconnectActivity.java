package atws.shared.activity.config;

/**
 * A screen that shows the auto-reconnect setting: it is told to re-read the setting when the login changed it.
 */
public interface AutoReconnectActivity {

    void syncAutoReconnectPreference();
}
