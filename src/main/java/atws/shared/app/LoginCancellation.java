package atws.shared.app;

/**
 * Remembers that the user cancelled the login (the app then runs offline until the next login).
 */
public final class LoginCancellation {

    private static volatile boolean s_cancelled;

    private LoginCancellation() {
    }

    public static void setCancelled(boolean cancelled) {
        s_cancelled = cancelled;
    }

    public static boolean isCancelled() {
        return s_cancelled;
    }
}
