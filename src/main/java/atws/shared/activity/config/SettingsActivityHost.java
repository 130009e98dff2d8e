package atws.shared.activity.config;

/**
 * The activity that hosts the settings screens.
 */
public interface SettingsActivityHost extends AutoReconnectActivity {
}
