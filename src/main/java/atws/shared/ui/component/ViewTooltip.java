/*
 * Shows a small square popup below the anchor, built anew on each show and dropped on dismissal;
 * show does nothing while one is already open or while the anchor has no window. Every dismissal,
 * whether from the timer, a tap or the popup itself, ends in onDismissed. That method cancels the
 * pending timeout, clears the popup so show can run again, and clears the listener before running
 * it.
 */
package atws.shared.ui.component;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;

import atws.shared.util.BaseUIUtil;

/**
 * A small bubble shown at an anchor view for a while: it goes after the duration, or on a tap
 * when cancelable, and then the dismiss listener runs (once).
 */
public class ViewTooltip {

    private final View anchor;
    private int durationSeconds;
    private boolean cancelable;
    private Runnable dismissListener;
    private PopupWindow popup;
    /**
     * Posts the timeout on the main thread, where the popup is shown and dismissed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so onDismissed removes exactly the callback that show posted.
     */
    private final Runnable timeout = this::dismiss;

    public ViewTooltip(View anchor) {
        this.anchor = anchor;
    }

    /** How long the tooltip stays, in seconds (0: until dismissed). */
    public void setDuration(int seconds) {
        durationSeconds = seconds;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setOnDismissListener(Runnable listener) {
        dismissListener = listener;
    }

    public void show() {
        // A null window token means the anchor is not attached, so there is nowhere to show the
        // popup yet.
        if (popup != null || anchor.getWindowToken() == null) {
            return;
        }
        View bubble = new View(anchor.getContext());
        bubble.setBackgroundColor(Color.DKGRAY);
        int size = BaseUIUtil.dpToPx(24);
        popup = new PopupWindow(bubble, size, size, false);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(cancelable);
        popup.setTouchable(cancelable);
        popup.setOnDismissListener(this::onDismissed);
        if (cancelable) {
            bubble.setOnClickListener(v -> dismiss());
        }
        popup.showAsDropDown(anchor, 0, 0);
        if (durationSeconds > 0) {
            // Seconds become milliseconds as a long, e.g. 3 gives 3000; zero or less posts
            // nothing, so only a tap or dismiss ends it.
            handler.postDelayed(timeout, durationSeconds * 1000L);
        }
    }

    public void dismiss() {
        if (popup != null) {
            popup.dismiss();
        }
    }

    private void onDismissed() {
        handler.removeCallbacks(timeout);
        popup = null;
        // Cleared before running, so the listener fires once even if dismissal happens again.
        Runnable listener = dismissListener;
        dismissListener = null;
        if (listener != null) {
            listener.run();
        }
    }
}
