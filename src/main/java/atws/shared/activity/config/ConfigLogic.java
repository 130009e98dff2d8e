package atws.shared.activity.config;

/**
 * Base of the logic behind a settings screen: it works on the screen's preferences through its host.
 */
public abstract class ConfigLogic {

    public final SettingsHost host;

    protected ConfigLogic(SettingsHost host) {
        this.host = host;
    }
}
