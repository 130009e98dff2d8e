package atws.shared.ui.component;

import android.os.SystemClock;

import utils.Logger2;

/**
 * Developer switch (off by default): logs the steps of page switch animations, each with the time
 * since the last mark.
 */
public final class AnimationTrace {
    public static boolean enabled = false;

    private static long s_markTime = SystemClock.elapsedRealtime();

    private AnimationTrace() {
    }

    /** Logs the step and starts timing from it. */
    public static void mark(String step) {
        trace(step);
        s_markTime = SystemClock.elapsedRealtime();
    }

    /** Logs the step with the time since the last mark. */
    public static void trace(String step) {
        Logger2.log("AnimationTrace " + step + " +" + (SystemClock.elapsedRealtime() - s_markTime) + "ms");
    }
}
