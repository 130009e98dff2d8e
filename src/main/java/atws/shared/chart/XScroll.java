/*
 * A NestedScrollView whose scrolling can be blocked by bits in a mask. stopScroll sets bits,
 * allowScroll clears them, and touch handling, scrollTo, scrollBy and size changes consult them.
 * Until the first layout finishes, every bit check reports blocked. Touch events also track
 * whether a finger is down, which lets programmatic scrolls through while the user touches the
 * view.
 */
package atws.shared.chart;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.widget.NestedScrollView;

import atws.shared.util.BaseUIUtil;

import app.navigation.NavigationHub;

/**
 * ScrollView that allows temporary disable scrolling(based on flags) both user- and programmatic- scroll.
 */
public class XScroll extends NestedScrollView {

    public interface OnScrollListener {

    }

    public static class OverScrollDetector {
        public OverScrollType overScrollType = OverScrollType.NONE;
        /**
         * Float.MAX_VALUE together with NONE is the reset state.
         */
        public float overScrollDistance = Float.MAX_VALUE;

        public void reset() {
            overScrollType = OverScrollType.NONE;
            overScrollDistance = Float.MAX_VALUE;
        }
    }

    public enum OverScrollType {
        TOP_OVERSCROLLED,
        BOTTOM_OVERSCROLLED,
        NONE
    }

    /**
     * Bits combined into masks for stopScroll and allowScroll.
     */
    public static final long USER_SCROLLING = 0x0000000001L;
    public static final long PROGRAMM_SCROLLING = 0x0000000002L;
    public static final long RESIZE = 0x0000000004L;
    private static final long LAYOUT_DONE = 0x0000010000L;
    public static final long USER_DOWN = 0x0000008000L;

    /**
     * Computed once when the class loads, as 12% of screen height; a 2000-pixel screen gives 240.
     */
    private static final float TOLERANCE = (float) (BaseUIUtil.getScreenHeight(NavigationHub.getPortfolioIntents().context()) * 0.12);

    private final OverScrollDetector m_overScrollDetector = new OverScrollDetector();

    private OnScrollListener m_scrollListener;

    private int m_paddingTop;
    private int m_paddingBottom;
    // bit mask of the reasons for which scrolling is currently blocked
    private long m_stopScroll;

    public XScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public XScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XScroll(Context context) {
        super(context);
    }

    private boolean allowScrolling(MotionEvent ev) {
        // Masking drops the pointer-index bits, so multi-touch actions compare correctly.
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_UP) m_overScrollDetector.reset();
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // The finger-down bit is updated before the blocking check, so it stays accurate
                // even while user scrolling is blocked.
                m_stopScroll &= (~USER_DOWN);
                break;
            case MotionEvent.ACTION_DOWN:
                m_stopScroll |= USER_DOWN;
                break;
        }
        // When blocked, onInterceptTouchEvent declines to intercept and onTouchEvent consumes the
        // event without scrolling.
        if (isScrollBitSet(USER_SCROLLING))
            return false;
        switch (action){
            case MotionEvent.ACTION_MOVE:
                notifyListener(getScrollY(), ev);
        }
        return true;
    }

    private int getXScrollRange() {
        // Child height minus the viewport less insets, never below 0. A 1500 child in a 1000 view
        // with insets of 50 top and 100 bottom gives 1500 - 850 = 650.
        int scrollRange = 0;
        View child;
        if (getChildCount() > 0) {
            child = getChildAt(0);
            scrollRange = Math.max(0,
                    child.getHeight() - (getHeight() - m_paddingBottom - m_paddingTop));
        }
        return scrollRange;
    }

    public void allowScroll(long mask) {
        m_stopScroll &= (~mask);
        invalidate();
    }

    @Override
    public boolean fitSystemWindows(Rect insets) {
        boolean b = super.fitSystemWindows(insets);
        // The insets are recorded only when the superclass reports that it applied them.
        if (b) {
            m_paddingBottom = insets.bottom;
            m_paddingTop = insets.top;
        }
        return b;
    }

    public boolean isScrollBitSet(long flag) {
        // Also true before the first layout, because LAYOUT_DONE is still clear, so every flag
        // reads as blocked until then.
        return (flag & m_stopScroll) > 0 || (m_stopScroll & LAYOUT_DONE) == 0;
    }

    public void notifyListener(int currentTopPos, MotionEvent event) {

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!allowScrolling(ev)) return false;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Marks the first layout done, which ends the all-blocked state in isScrollBitSet.
        m_stopScroll |= LAYOUT_DONE;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Size changes are not passed on while programmatic scrolling is blocked.
        if (!isScrollBitSet(PROGRAMM_SCROLLING))
            super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!allowScrolling(ev)) return true;
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return true;
        }
    }

    @Override
    public void scrollBy(int x, int y) {
        // Runs when programmatic scrolling is not blocked or a finger is down. Before the first
        // layout both checks return true, so the scroll goes through. After layout with
        // PROGRAMM_SCROLLING set and no touch it is ignored, and with a finger down it goes
        // through.
        if (!isScrollBitSet(PROGRAMM_SCROLLING) || isScrollBitSet(USER_DOWN))
            super.scrollBy(x, y);
    }

    @Override
    public void scrollTo(int x, int y) {
        if (!isScrollBitSet(PROGRAMM_SCROLLING) || isScrollBitSet(USER_DOWN))
            super.scrollTo(x, y);
    }

    public void setOnScrollListener(OnScrollListener scrollListener) {

    }

    public void stopScroll(long mask) {
        m_stopScroll |= mask;
        // Invalidates so the view redraws under the new blocking state, as allowScroll does.
        invalidate();
    }
}
