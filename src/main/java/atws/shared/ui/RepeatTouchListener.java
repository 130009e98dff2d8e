package atws.shared.ui;

import android.graphics.Rect;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import utils.Logger2;

/**
 * This is a utility class for click-and-hold in the same {@link android.view.View}.
 * When you attach this listener to any View, it will repeat {@link #onRepeat(android.view.View)} as long as it is held. This runs on UI thread.
 */
public abstract class RepeatTouchListener implements View.OnTouchListener {

    /**
     * Distance that maps to accelerate step of longTap repeating interval.
     */
    public static int stepDistance = -1;

    /**
     * The rectangle hit for the listener's owner.
     */
    public Rect hitRect = new Rect();

    /**
     * Previous running task to be canceled.
     */
    public RepeatTask repeatTask;

    /**
     * Whether the touch was released; pending repeats are skipped once set.
     */
    public boolean released;

    /**
     * Shared timer running the repeat tasks.
     */
    public final Timer timer;

    /**
     * All instances share one timer for as long as any listener still references it.
     */
    public RepeatTouchListener() {
        timer = obtainTimer();
    }

    /**
     * Reuses the shared timer while it is still reachable, otherwise creates a new one. The timer
     * is a daemon, so it does not keep the process alive.
     */
    public static Timer obtainTimer() {

        final WeakReference timerRef = sharedTimerRef;

        if (timerRef != null) {
            final Timer existing = (Timer) timerRef.get();

            if (existing != null) {
                return existing;
            }
        }

        final Timer timer = new Timer("Repeatable touch listener", true);

        sharedTimerRef = new WeakReference(timer);

        return timer;
    }

    /**
     * Held weakly so the timer can be collected once no listener holds it.
     */
    public static WeakReference sharedTimerRef;

    /**
     * Called as (low edge, high edge, coordinate). The first term is how far the coordinate lies
     * before the low edge, the second how far past the high edge. Inside the range both are
     * negative and 0 is returned. For example, edges 10..50 with x=70 give -60 and 20, so the
     * result is 20.
     */
    public final int axisDistance(int childStart, int rangeStart, int rangeEnd) {
        int distanceStart = childStart - rangeEnd;
        int distanceEnd = rangeEnd - rangeStart;
        if (distanceStart < 0 && distanceEnd < 0) {
            return 0;
        }
        if (distanceStart > 0 && distanceEnd > 0) {
            return Math.min(distanceStart, distanceEnd);
        }

        return Math.max(distanceStart, distanceEnd);
    }

    public final int distanceToRect(Rect rect, int x, int y) {
        int deltaX = axisDistance(rect.left, rect.right, x);
        int deltaY = axisDistance(rect.top, rect.bottom, y);
        // This is the straight-line distance from the point to the rect and is 0 inside it. For
        // example, axis gaps of 30 and 40 give 50.
        return (int) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
    }

    /**
     * Intended to be overridden to perform the appropriate action when touched. This will be called initially after push-time passes,
     * and is continually executed until the finger is lifted.
     *
     * @param view the view being held.
     */
    public abstract void onRepeat(final View view);

    /**
     * For this listener to work, it must be attached to a {@link android.view.View}.
     *
     * @param view  the view being listened to.
     * @param event the touch event occured
     * @return false always, so it behaves like {@link android.widget.Button}
     */
    @Override
    public boolean onTouch(final View view, MotionEvent event) {

        // Invisible views get no repeats, and returning false lets the event pass on.
        if (view.getVisibility() != View.VISIBLE) {
            released = true;
            if (repeatTask != null) {
                repeatTask.cancel();
            }
            return false;
        }

        // Compute the step distance once
        if (stepDistance == -1) {
            // 200dp in pixels, computed once for all listeners from the first touched view's
            // display metrics.
            stepDistance = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    200,
                    view.getResources().getDisplayMetrics());
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Start or restart a repeating action
                released = false;
                if (repeatTask != null) {
                    repeatTask.cancel();
                }
                repeatTask = new RepeatTask(view, 5, true);
                // start first fire after long click delay, then repeat with shorter interval
                timer.schedule(repeatTask, 250, 100);
                break;
            case MotionEvent.ACTION_MOVE:
                // Inside the view nothing changes; outside, the repeat interval shrinks with the distance from the view
                released = false;
                view.getHitRect(hitRect);
                if (hitRect.contains((int) event.getX() + view.getLeft(), (int) event.getY() + view.getTop())) {
                    return false;
                }
                // Leaving the view switches from time-based acceleration to distance-based speed.
                if (repeatTask.accelerate) {
                    // stop the automatic acceleration once the finger leaves the view
                    repeatTask.accelerate = false;
                }
                int distance = distanceToRect(hitRect, (int) event.getX() + view.getLeft(), (int) event.getY() + view.getTop());
                if (distance == 0) {
                    distance = 1;           // avoid division by zero
                }
                // The farther the finger, the fewer ticks between repeats. For example, a
                // stepDistance of 600 px at distance 300 gives 2. The value is capped at 5 near
                // the view and reaches 0 (every tick) beyond stepDistance.
                int ticks = Math.min(stepDistance / distance, 5);
                // update only if we changed it
                if (repeatTask.intervalTicks != ticks) {
                    repeatTask.intervalTicks = ticks;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // released is set so that a repeat already posted to the UI thread is skipped.
                released = true;
                repeatTask.cancel();
                break;
            default:
                released = true;
                repeatTask.cancel();
                Logger2.logWarning("Unexpected MotionEvent.getAction() = " + event.getAction() + " arrived.");
                break;
        }

        // Always returns false so the view's own press and click handling still run.
        return false;
    }

    public class RepeatTask extends TimerTask {
        public final View view;

        /**
         * These fields are written on the UI thread in onTouch and read on the timer thread.
         */
        public volatile boolean accelerate;
        public volatile int intervalTicks;     // intervals between repeated ticks (5 for default interval)

        public int tickCount = 0;  // step counter of how many repeats happened

        public RepeatTask(View view, int intervalTicks, boolean repeatAccelerate) {
            this.view = view;
            this.intervalTicks = intervalTicks;
            accelerate = repeatAccelerate;
        }

        @Override
        public void run() {
            if (tickCount++ >= intervalTicks) {
                tickCount = 0;
                if (accelerate) {
                    // Floors at 0, which means a repeat on every tick.
                    intervalTicks = Math.max(intervalTicks - 1, 0);
                }
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the UI thread when the runnable runs, since cancelling the
                        // task does not remove runnables already posted.
                        if (!RepeatTouchListener.this.released) {
                            onRepeat(view);
                        }
                    }
                });
            }
        }
    }
}
