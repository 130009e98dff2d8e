package atws.shared.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import app.navigation.NavigationHub;
import resources.DrawableIds;
import utils.Logger2;

/**
 * Used to perform some action if the app is stuck more than allowed timeout time.
 */
public abstract class TimeoutWatchdog {

    // debug switch: the next tick posts a notification and then blocks for ten minutes
    public static boolean stuckDebug = false;

    /**
     * Measured with SystemClock.elapsedRealtime(), so changes to the wall clock do not shift the
     * timeout, and time spent in deep sleep still counts.
     */
    public long m_startTime;
    public long m_timeout;
    /**
     * Doubles as the running flag: null means stopped. It is volatile because stop(), start() and
     * tick() may run on different threads.
     */
    public volatile Runnable m_onTimeout;

    /**
     * Use to stop the watchdog.
     */
    public void stop() {
        if (isRunning()) {
            Logger2.debug(getClass().getName() + " stop");
        }
        cancel();
    }

    /**
     * Checks the time passed since start and runs the timeout action once the timeout is reached.
     */
    public void tick() {
        // The switch is cleared before anything else so that it fires on one tick only. That tick
        // then blocks its calling thread for 10 * 60 * 1000 ms, which is ten minutes.
        if (stuckDebug) {
            //noinspection ConstantConditions
            stuckDebug = false;
            Logger2.info("Tick will be stuck");
            try {
                Context c = NavigationHub.getPortfolioIntents().context();

                Notification n = new NotificationCompat.Builder(c, "default")
                        .setSmallIcon(DrawableIds.notificationIcon)
                        .setContentTitle("this Tick will be stuck")
                        .setContentText("this Tick will be stuck !!")
                        .setContentIntent(PendingIntent.getActivity(c, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE))
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .build();
                NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

                nm.notify(123, n);
                Logger2.info("notification sent");
                Thread.sleep(10 * 60 * 1000);
            } catch (Throwable e) {
                Logger2.error("error in tick stuck: " + e, e);
            }
        }
        // The action is read once into a local. A cancel() from another thread between the check
        // and the run then cannot turn it into null.
        final Runnable onTimeout = m_onTimeout;
        final long timeSinceStart = elapsed();
        Logger2.debug(getClass().getName() + " time since start: " + timeSinceStart / 1000L + " sec; timeout: " + m_timeout / 1000L + " sec; started: " + isRunning());
        if (onTimeout != null && timeSinceStart >= m_timeout) {
            // Cancel comes before run so the action can call start() again from inside. Cancelling
            // afterwards would wipe the new action.
            cancel();
            onTimeout.run();
        }
    }

    /**
     * Use to start the watchdog.
     *
     * @param timeoutInMs time in milliseconds, measured from start, after which the action is run
     * @param onTimeout   action to execute on the first tick after the timeout has passed
     */
    public void start(long timeoutInMs, Runnable onTimeout) {
        // Calling start again while running resets the start time and replaces the action.
        m_startTime = SystemClock.elapsedRealtime();
        m_timeout = timeoutInMs;
        m_onTimeout = onTimeout;
    }

    /**
     * @return {@code true} if timeout watchdog has been started.
     */
    public boolean isRunning() {
        return m_onTimeout != null;
    }

    public void cancel() {
        m_onTimeout = null;
    }

    public long elapsed() {
        // Only meaningful after start(). Before that, m_startTime is 0 and the result is the time
        // since boot.
        return SystemClock.elapsedRealtime() - m_startTime;
    }
}
