package foreground;

/**
 * Tracks whether the app is in the foreground, from start until stop, and since when it has been
 * in the background. State changes are applied on the platform's thread.
 */
public class ForegroundTracker {
    private static ForegroundListener s_listener;
    private static volatile boolean s_foreground = true;
    private static volatile long s_backgroundSince;

    public static synchronized void start(ForegroundListener listener) {
        s_listener = listener;
        s_foreground = true;
        s_backgroundSince = 0;
    }

    public static synchronized void stop() {
        s_listener = null;
    }

    public static void onBackground() {
        apply(false);
    }

    public static void onForeground() {
        apply(true);
    }

    private static void apply(final boolean foreground) {
        final ForegroundListener listener;
        synchronized (ForegroundTracker.class) {
            listener = s_listener;
        }
        if (listener == null || !listener.isAvailable() || !listener.isEnabled()) {
            return;
        }
        listener.execute(() -> {
            if (s_foreground != foreground) {
                s_foreground = foreground;
                s_backgroundSince = foreground ? 0 : System.currentTimeMillis();
            }
        });
    }

    public static boolean isInForeground() {
        return s_foreground;
    }

    /** When the app went to the background, or 0 while it is in the foreground. */
    public static long backgroundSince() {
        return s_backgroundSince;
    }
}
