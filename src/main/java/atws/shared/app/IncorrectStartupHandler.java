package atws.shared.app;

/**
 * Tells an activity that Android re-created in a process where the launcher never ran (the app was killed in the
 * background): such a start is incorrect, the activity finishes and the app restarts from its launcher.
 */
public final class IncorrectStartupHandler {
    private static volatile boolean s_started;
    private static volatile boolean s_restartScheduled;

    private IncorrectStartupHandler() {
    }

    /** Set by the application once the launcher has started it (and cleared when it stops). */
    public static void setStarted(boolean started) {
        s_started = started;
        if (started) {
            s_restartScheduled = false;
        }
    }

    /** True while the app has not been started from its launcher in this process. */
    public static boolean isIncorrectStartup() {
        return !s_started;
    }

    public static void setRestartScheduled(boolean scheduled) {
        s_restartScheduled = scheduled;
    }

    public static boolean isRestartScheduled() {
        return s_restartScheduled;
    }
}
