package atws.shared.app;

import android.os.SystemClock;

/**
 * The app's start: when the platform was set up (elapsed real time, ms), for the start-up's duration.
 */
public final class AppStartupHelper {

    private static volatile long s_startTime;

    private AppStartupHelper() {
    }

    public static void init() {
        s_startTime = SystemClock.elapsedRealtime();
    }

    /** How long ago (ms) the platform was set up; 0 before. */
    public static long sinceStart() {
        return s_startTime == 0 ? 0 : SystemClock.elapsedRealtime() - s_startTime;
    }
}
