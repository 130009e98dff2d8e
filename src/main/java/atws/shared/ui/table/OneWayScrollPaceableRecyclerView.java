/*
 * Locks each touch gesture to vertical or horizontal scrolling and sets the adapter's update delay
 * from the scroll state: m_scrollPace while a gesture or scroll runs, m_pace once scrolling is
 * idle. Every intercepted and handled touch event first passes through eventManipulation, which
 * turns scroll directions on or off in the FixedColumnTableLayoutManager. The scroll listener
 * restores the idle pace and refreshes all rows when scrolling stops. Flings are scaled down, and
 * the row click listener reaches the adapter whichever of setAdapter and setOnRowClickListener is
 * called first.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import atws.shared.ui.component.PaintStatsBase;
import atws.shared.util.BaseUIUtil;

import control.AllowedFeatures;

import resources.DimenRes;

import app.resources2.ResourceStrings;

/**
 * RecyclerView that scrolls in one direction per touch gesture and paces the adapter updates while scrolling.
 */
public class OneWayScrollPaceableRecyclerView extends RecyclerView {
    /**
     * Non-null only for a BaseFixedColumnTableRowAdapter while m_pace is positive; all pacing and
     * click forwarding go through it.
     */
    private BaseFixedColumnTableRowAdapter m_adapter;
    /**
     * m_pace is the idle delay and m_scrollPace the delay during gestures and scrolling. m_pace is
     * never reassigned here, and a positive m_pace is what turns pacing on.
     */
    private long m_pace = BaseFixedColumnTableRowAdapter.PACE_DELAY_DEFAULT,
            m_scrollPace = BaseFixedColumnTableRowAdapter.PACE_DELAY_MAX;
    // m_scrollDir values: 1 - means interception depends on touch screen manipulations; 0 - means scroll only one of directions
    private int m_scrollDir = 1, m_scrollState;
    /**
     * Position of the first pointer at ACTION_DOWN, the origin for the tolerance check.
     */
    private float m_initX, m_initY;
    private boolean m_allowHorizontalScroll;
    private static final double FLING_SCALE = .82; // Magic number to decrease the automatic scroll after screen swipe
    private static final int TOLERANCE = ResourceStrings.getDimensionPixelSize(DimenRes.scrollTolerance); // Prevent accidental swiping
    /**
     * UNSPEC holds from ACTION_DOWN until a direction is chosen; the starting m_scrollDir of 1
     * equals UNSPEC.
     */
    private static final int SPEC = 0, UNSPEC = 1;
    private BaseFixedColumnTableRowAdapter.OnRowClickListener m_clickListener;

    private final RecyclerView.OnScrollListener m_scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, final int newState) {
            // Stored so touch handling can tell whether a scroll, such as a fling after the finger
            // lifts, is still running.
            m_scrollState = newState;
            boolean isStopped = newState == SCROLL_STATE_IDLE;
            long delay = isStopped ? m_pace : m_scrollPace;

            setPaceInAdapter(delay);

            if (isStopped && m_adapter != null) {
                // Once scrolling stops, every row is refreshed at the restored pace.
                m_adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

        }
    };

    /**
     * Created only when PaintStatsBase.enabled; otherwise the timers and the overlay are skipped.
     */
    private final PaintStatsBase m_stat = PaintStatsBase.enabled ? new PaceInfoStats(Color.CYAN) : null;
    private final boolean m_countStat = m_stat != null;

    private FixedColumnTableLayoutManager m_manager;
    private FixedColumnTableLayoutManager.HorizontalScrollListener m_listener;

    public OneWayScrollPaceableRecyclerView(Context context) {
        super(context);
        // Horizontal scrolling is allowed unless AllowedFeatures.isImpactBuild(); each constructor
        // does the same and registers the scroll listener.
        m_allowHorizontalScroll = !AllowedFeatures.isImpactBuild();
        super.addOnScrollListener(m_scrollListener);
    }

    public OneWayScrollPaceableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_allowHorizontalScroll = !AllowedFeatures.isImpactBuild();
        super.addOnScrollListener(m_scrollListener);
    }

    public OneWayScrollPaceableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        m_allowHorizontalScroll = !AllowedFeatures.isImpactBuild();
        super.addOnScrollListener(m_scrollListener);
    }

    public static OneWayScrollPaceableRecyclerView findChildParent(final View view) {
        return (OneWayScrollPaceableRecyclerView) BaseUIUtil.findAncestorOfClass(view, OneWayScrollPaceableRecyclerView.class);
    }

    /**
     * Remembers the first touched point and, once the finger moved beyond the tolerance,
     * locks the scrolling to the dominant direction.
     */
    private MotionEvent eventManipulation(MotionEvent ev) {
        MotionEvent.PointerCoords pointerCoords = new MotionEvent.PointerCoords();
        MotionEvent event = ev;
        event.getPointerCoords(0, pointerCoords); // takes only one point

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Both directions are turned off at touch-down, so nothing scrolls until the
                // gesture has shown its direction; the scroll pace applies from here.
                m_scrollDir = UNSPEC;
                if (m_manager != null) {
                    m_manager.setHorizontalScrollEnabled(false);
                    m_manager.setVerticalScrollEnabled(false);
                    m_manager.resetScrollState();
                }
                m_initX = pointerCoords.x;
                m_initY = pointerCoords.y;
                setPaceInAdapter(m_scrollPace);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // If a fling keeps scrolling after the finger lifts, the idle pace is left to the
                // scroll listener.
                if (m_scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    setPaceInAdapter(m_pace);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (m_scrollDir == UNSPEC) {
                    float lastX = pointerCoords.x, lastY = pointerCoords.y;
                    // accidental swipe prevention
                    float xOffset = Math.abs(m_initX - lastX),
                            yOffset = Math.abs(m_initY - lastY);

                    // Example: a move of 30 px across and 10 px down, past the tolerance, gives
                    // xOffset 30 > yOffset 10, so the gesture goes horizontal, provided horizontal
                    // scrolling is allowed. A tie goes vertical.
                    if (xOffset > TOLERANCE || yOffset > TOLERANCE) {

                        boolean direction;
                        if (yOffset >= xOffset) {
                            direction = true;
                        } else direction = false;

                        if (m_manager != null) {
                            m_manager.setHorizontalScrollEnabled(m_allowHorizontalScroll && !direction);
                            m_manager.setVerticalScrollEnabled(direction);
                        }

                        m_scrollDir = SPEC;
                    }
                }
                // Runs on every move, even after the direction is locked: while RecyclerView has
                // not started scrolling, the idle pace replaces the scroll pace set at touch-down.
                if (m_scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    setPaceInAdapter(m_pace);
                }
                break;
            default:
                return event;
        }
        return event;
    }

    /**
     * Does nothing when there is no paced adapter or when m_pace is not positive.
     */
    private void setPaceInAdapter(final long paceVal) {
        if (m_adapter != null && m_pace > 0) {
            m_adapter.setPaceDelay(paceVal);
        }
    }

    /**
     * Takes effect at once on the layout manager, even mid-gesture, and also governs later
     * direction decisions.
     */
    public void allowHorizontalScroll(final boolean allow) {
        m_allowHorizontalScroll = allow;
        if (m_manager != null) {
            m_manager.setHorizontalScrollEnabled(allow);
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (m_countStat) {
            m_stat.drawOverlay(canvas, this, false);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (m_countStat) m_stat.drawTimer.start();
        super.draw(canvas);
        if (m_countStat) m_stat.drawTimer.stop();
    }

    /**
     * Scaled-down fling method. Allows to limit automatic scroll speed.
     */
    @Override
    public boolean fling(int velocityX, int velocityY) {
        // Example: velocityX 1000 becomes 820; the cast truncates toward zero.
        return super.fling((int) (velocityX * FLING_SCALE), (int) (velocityY * FLING_SCALE));
    }

    public FixedColumnTableLayoutManager.HorizontalScrollListener getHScrollListener() {
        return m_listener;
    }

    @Override
    public void invalidate() {
        if (m_countStat) m_stat.invalidateTimer.start();
        super.invalidate();
        if (m_countStat) m_stat.invalidateTimer.stop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(eventManipulation(ev));
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        if (m_countStat) m_stat.layoutTimer.start();
        // Only a paced adapter can trigger this, and the scroll to row 0 is requested before
        // super.onLayout runs.
        if (m_adapter != null) {
            if (m_adapter.consumeFlag()) { // Scroll to first row of table
                scrollToRow(0);
            }
        }

        super.onLayout(changed, l, t, r, b);
        if (m_countStat) m_stat.layoutTimer.stop();
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        if (m_countStat) m_stat.measureTimer.start();
        super.onMeasure(widthSpec, heightSpec);
        if (m_countStat) m_stat.measureTimer.stop();
    }

    public void onRowsRemoved(final int positionStart, final int itemCount) {
        // Requires a FixedColumnTableLayoutManager to have been set; otherwise m_manager is null
        // and this throws NullPointerException.
        m_manager.onRowsRemoved(positionStart, itemCount);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(eventManipulation(ev));
    }

    public void scrollToRow(final int rowNumber) {
        LayoutManager manager = getLayoutManager();
        // Checks the current layout manager rather than m_manager; with any other manager this
        // does nothing.
        if (manager instanceof FixedColumnTableLayoutManager) {
            ((FixedColumnTableLayoutManager) manager).scrollToRow(rowNumber);
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        // Only a BaseFixedColumnTableRowAdapter with pacing on is kept. Any other adapter gets neither pace delays
        // nor the row click listener.
        m_adapter = (adapter instanceof BaseFixedColumnTableRowAdapter && m_pace > 0) ? (BaseFixedColumnTableRowAdapter) adapter : null;
        if (m_adapter != null) {
            m_adapter.setPaceDelay(m_pace);
        }
        // Applying a listener stored earlier here means setOnRowClickListener may be called before
        // or after setAdapter.
        if (m_adapter != null && m_clickListener != null) {
            m_adapter.setRowClickListener(m_clickListener);
        }
    }

    public void setHScrollListener(FixedColumnTableLayoutManager.HorizontalScrollListener listener) {
        m_listener = listener;
    }

    @Override
    public void setLayoutManager(LayoutManager manager) {
        super.setLayoutManager(manager);
        // A manager of another type leaves any earlier m_manager reference in place.
        if (manager instanceof FixedColumnTableLayoutManager) {
            m_manager = (FixedColumnTableLayoutManager) manager;
            m_manager.setHorizontalScrollEnabled(m_allowHorizontalScroll);
        }
    }

    public void setOnRowClickListener(BaseFixedColumnTableRowAdapter.OnRowClickListener listener) {
        m_clickListener = listener;
        if (m_adapter != null) {
            m_adapter.setRowClickListener(m_clickListener);
        }
    }

    @Override
    public void smoothScrollBy(int dx, int dy) {
        // Turns the directions on again so a programmatic scroll is not limited by the direction
        // lock of the last gesture.
        if (m_manager != null) {
            m_manager.setVerticalScrollEnabled(true);
            m_manager.setHorizontalScrollEnabled(m_allowHorizontalScroll);
        }
        super.smoothScrollBy(dx, dy);
    }

    @Override
    public void smoothScrollToPosition(int position) {
        // Only vertical scrolling is turned on again here; horizontal keeps whatever state the
        // last gesture left.
        if (m_manager != null) {
            m_manager.setVerticalScrollEnabled(true);
        }
        super.smoothScrollToPosition(position);
    }

    /**
     * Appends the adapter's static paintCounter to the standard statistics text.
     */
    public class PaceInfoStats extends PaintStatsBase {
        public PaceInfoStats(int color) {
            super(color);
        }

        @Override
        public String describe() {
            return super.describe() + " inf:" + BaseFixedColumnTableRowAdapter.paintCounter;
        }
    }
}
