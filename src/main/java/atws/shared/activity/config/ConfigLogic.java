package atws.shared.activity.config;

/**
 * Base of the logic behind a settings screen: it works on the screen's preferences through its host.
 */
public abstract class ConfigLogic {

    private static ConfigLogic s_current;

    public final SettingsHost host;

    protected ConfigLogic(SettingsHost host) {
        this.host = host;
        s_current = this;
    }

    /** The logic of the settings screen created last. */
    public static ConfigLogic current() {
        return s_current;
    }

    static void clearCurrent() {
        s_current = null;
    }

    /** The server version of the read-only access the screen works with; none by default. */
    public Integer getType() {
        return null;
    }
}
