/*
 * Turns a held button into repeated steps. ACTION_DOWN starts a timer that waits 300 ms, then
 * fires the callback again and again with shrinking delays; ACTION_UP or ACTION_CANCEL stops it,
 * and ACTION_UP alone adds one last fire, so a quick tap fires once. Timer tasks run off the UI
 * thread, so fires are posted through the Handler, and timer changes hold lock.
 */
package atws.shared.activity.orders;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class RepeatTouchListener implements View.OnTouchListener {
    public final PressCallback callback;
    public final boolean up;
    public Timer timer;
    /**
     * Counts repeats to shorten the delay; reset to 0 whenever a timer is cancelled.
     */
    public final AtomicInteger pressCount = new AtomicInteger();

    /**
     * Bound to the looper of the thread that creates the listener, where fires are delivered.
     */
    public final Handler handler = new Handler();
    public final Object lock = new Object();

    public RepeatTouchListener(boolean up, PressCallback callback) {
        this.up = up;
        this.callback = callback;
    }

    public final void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            pressCount.set(0);
        }
    }

    public final void fire() {
        callback.onPressChanged(up);
    }

    public void postFire() {
        handler.post(() -> fire());
    }

    /**
     * A null timer means the press ended, which breaks the chain. The first tick runs at once;
     * repeat n waits 500 − 50·n ms while positive, else 50: repeat 1 waits 450, 9 waits 50, 10
     * falls back to 50.
     */
    public final void scheduleTick(boolean repeat) {
        synchronized (lock) {
            if (timer == null)
                return;

            int delay = 0;
            if (repeat) {
                int speedup = pressCount.incrementAndGet();
                delay = 50;
                int newDelay = 500 - speedup * delay;
                if (newDelay > 0)
                    delay = newDelay;
            }

            timer.schedule(new TimerTask() {
                public void run() {
                    // the callback updates the UI, so it is run on the UI thread
                    postFire();
                    scheduleTick(true);
                }
            }, delay);
        }
    }

    public void stopRepeat() {
        synchronized (lock) {
            cancelTimer();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // A hidden view stops any repeat so a vanished button cannot keep firing.
        if (view.getVisibility() != View.VISIBLE) {
            stopRepeat();
            return false;
        }

        int action = motionEvent.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                synchronized (lock) {
                    cancelTimer();
                    // Any earlier timer is cancelled first, so only one repeat chain exists per
                    // listener.
                    timer = new Timer("Long Press-" + (up ? "UP" : "DOWN") + "-Spinner");
                    timer.schedule(new TimerTask() {
                        public void run() {
                            scheduleTick(false);
                        }
                    }, 300);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                synchronized (lock) {
                    if (timer != null) {
                        cancelTimer();
                        if (action == MotionEvent.ACTION_UP) {
                            postFire();
                        }
                    }
                }
                break;
            }

        }

        // Returns false so the view still gets its own touch handling.
        return false;
    }

    public interface PressCallback {
        void onPressChanged(boolean up);
    }
}
