/*
 * Starts a ten-second timeout on a single shared timer thread when constructed, and calls
 * onTimeout if nothing cancels it first. cancelTask clears the task only when TimerTask.cancel
 * succeeds, so onCancel or onTimeout runs at most once per instance, and neither handler runs
 * after the timer has started its task.
 */
package app.watchlist.sync;

import java.util.Timer;
import java.util.TimerTask;

import utils.Logger2;

public abstract class TimeoutGuard {
    public static final Timer timer;
    public volatile TimerTask task;

    static {
        timer = new Timer("WlistExportTimer");
    }

    public TimeoutGuard() {
        TimerTask timeoutTask = new TimerTask() {
            @Override
            public void run() {
                Logger2.warning("Result operation timed out, handler canceled");
                onTimeout();
                task = null;
            }
        };
        timer.schedule(timeoutTask, 10000);
        task = timeoutTask;
    }


    public final boolean cancelTask() {
        TimerTask current = task;
        // Reads the volatile field once so the null check and the cancel act on the same task.
        boolean cancelled = current != null && current.cancel();
        if (cancelled) {
            task = null;
        }
        return cancelled;
    }

    public final void handleCancel() {
        if (cancelTask()) {
            onCancel();
        }
    }

    public abstract void onCancel();

    public final void handleTimeout() {
        if (cancelTask()) {
            onTimeout();
        }
    }

    public abstract void onTimeout();

}
