/*
 * Passes vertical drags on the page to a nested scrolling parent through a
 * NestedScrollingChildHelper. A touch down starts a nested scroll, and each move is offered to the
 * parent before the page scrolls. What the page scrolled and what it left over are then reported
 * back, and up or cancel ends the nested scroll. Every NestedScrollingChild method delegates to
 * the helper, so the helper's enabled flag and current parent are the state they share.
 */
package atws.shared.ui.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

/**
 * Web view that takes part in nested scrolling, so a collapsing app bar above it collapses and
 * expands as the page is dragged; scroll changes of the page are reported to a listener.
 */
public class NestedScrollingWebView extends GuardedWebView implements NestedScrollingChild {

    /** Told of each vertical scroll of the page, with the scrolled distance. */
    public interface OnVerticalScrollChangeListener {
        void onVerticalScrollChanged(int dy);
    }

    /**
     * Holds the nested scroll state for this view: whether it is enabled and which parent takes
     * part.
     */
    private final NestedScrollingChildHelper m_childHelper = new NestedScrollingChildHelper(this);
    /**
     * Reused buffer filled by dispatchNestedPreScroll; index 1 holds the vertical pixels the
     * parent consumed.
     */
    private final int[] m_consumed = new int[2];
    private final int[] m_offset = new int[2];
    /**
     * Y of the previous touch event; a move's delta is m_lastY minus the new y.
     */
    private int m_lastY;
    private OnVerticalScrollChangeListener m_listener;

    public NestedScrollingWebView(Context context) {
        super(context);
        // The helper's start and dispatch calls do nothing until nested scrolling is enabled, so
        // each constructor turns it on.
        setNestedScrollingEnabled(true);
    }

    public NestedScrollingWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNestedScrollingEnabled(true);
    }

    public NestedScrollingWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setNestedScrollingEnabled(true);
    }

    public void setOnVerticalScrollChangeListener(OnVerticalScrollChangeListener listener) {
        m_listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Reports the change in scroll offset, e.g. 40 for a scroll from 100 to 140;
        // horizontal-only changes are not reported.
        if (m_listener != null && t != oldt) {
            m_listener.onVerticalScrollChanged(t - oldt);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The copy can be shifted without altering the caller's event, and each path recycles it
        // exactly once.
        MotionEvent copy = MotionEvent.obtain(event);
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_lastY = y;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_MOVE: {
                // Moving the finger up from y 500 to 480 gives dy 20, which scrolls the content
                // down.
                int dy = m_lastY - y;
                m_lastY = y;
                // The parent (e.g. the app bar) takes its share first; the page scrolls by the rest.
                if (dispatchNestedPreScroll(0, dy, m_consumed, m_offset)) {
                    // If dy is 20 and the parent takes 12, the copy is shifted by 12, so the web
                    // view sees only the remaining 8 of movement.
                    dy -= m_consumed[1];
                    copy.offsetLocation(0, m_consumed[1]);
                }
                int oldScrollY = getScrollY();
                boolean handled = super.onTouchEvent(copy);
                int scrolled = getScrollY() - oldScrollY;
                // The page's actual scroll goes as consumed and the rest as unconsumed, so a page
                // already at its top can pass an upward drag to the parent.
                dispatchNestedScroll(0, scrolled, 0, dy - scrolled, m_offset);
                copy.recycle();
                return handled;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                break;
            default:
                break;
        }
        // Down, up, cancel and other actions still reach the web view after the nested scroll
        // bookkeeping.
        boolean handled = super.onTouchEvent(copy);
        copy.recycle();
        return handled;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        m_childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return m_childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return m_childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        m_childHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return m_childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return m_childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return m_childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return m_childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return m_childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
