package reporting;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import atws.shared.app.CrashHandler;
import utils.Logger2;

/**
 * Tells its listeners about crashes: a crash report the last run left behind (reported when a
 * listener registers) and each uncaught exception of this run (reported before the previous
 * handler takes it).
 */
public class CrashMonitor {

    /** Told when a crash was detected. */
    public interface Listener {
        void onCrashDetected();
    }

    private static final List<Listener> s_listeners = new CopyOnWriteArrayList<>();
    private static boolean s_installed;

    public static synchronized void register(Listener listener) {
        s_listeners.add(listener);
        if (!s_installed) {
            s_installed = true;
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> {
                notifyListeners();
                if (previous != null) {
                    previous.uncaughtException(thread, crash);
                }
            });
        }
        if (CrashHandler.hadCrashReport) {
            notify(listener);
        }
    }

    private static void notifyListeners() {
        for (Listener listener : s_listeners) {
            notify(listener);
        }
    }

    private static void notify(Listener listener) {
        try {
            listener.onCrashDetected();
        } catch (Throwable t) {
            Logger2.err("CrashMonitor: listener failed", t);
        }
    }
}
