package threads;

import android.os.Looper;

/**
 * The main (UI) thread.
 */
public class UiThread {

    public static boolean isCurrent() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
