package atws.shared.activity.config;

/**
 * Keeps the settings screens' logic in step with the session: when the session is cleared the logic of
 * the settings screen created last no longer answers for the user's settings.
 */
public final class ConfigHelper {

    private ConfigHelper() {
    }

    /** loggedIn false: the session was cleared, so ConfigLogic.current() answers null until a settings screen is created again. */
    public static void update(boolean loggedIn) {
        if (!loggedIn) {
            ConfigLogic.clearCurrent();
        }
    }
}
