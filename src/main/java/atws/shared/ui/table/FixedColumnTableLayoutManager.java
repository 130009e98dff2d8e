package atws.shared.ui.table;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lays table rows out top to bottom and scrolls them both ways: vertically like a list, and
 * sideways by scrolling the "scroll part" of every row (FixedColumnRowLayout.setupScrollPart) by
 * the same offset, while the fixed first column stays. The sideways range is what the widest scroll
 * part hides. Each direction can be switched off, e.g. to lock a gesture to one direction; an
 * inactive manager (a page that is not shown) scrolls neither way.
 */
public class FixedColumnTableLayoutManager extends LinearLayoutManager {

    /** Told when sideways scrolling starts (true) and ends (false). */
    public interface HorizontalScrollListener {
        void onHorizontalScroll(boolean hScroll);
    }

    private final int m_leftFixedColumnWidth;
    private final int m_endInset;
    private HorizontalScrollListener m_hScrollListener;
    private boolean m_horizontalScrollEnabled = true;
    private boolean m_verticalScrollEnabled = true;
    private boolean m_active = true;
    private boolean m_layoutLocked;
    private boolean m_needsRelayout;
    private boolean m_horizontalScrolling;
    private int m_horizontalOffset;
    private int m_pendingRow = RecyclerView.NO_POSITION;

    /**
     * @param leftFixedColumnWidth width in pixels of the column that does not scroll sideways
     */
    public FixedColumnTableLayoutManager(Context context, int leftFixedColumnWidth) {
        this(context, leftFixedColumnWidth, 0);
    }

    /**
     * @param endInset pixels the rows may scroll sideways beyond their content, a gap after the
     *        last column
     */
    public FixedColumnTableLayoutManager(Context context, int leftFixedColumnWidth, int endInset) {
        super(context, RecyclerView.VERTICAL, false);
        m_leftFixedColumnWidth = leftFixedColumnWidth;
        m_endInset = endInset;
    }

    public int getLeftFixedColumnWidth() {
        return m_leftFixedColumnWidth;
    }

    public void setHScrollListener(HorizontalScrollListener listener) {
        m_hScrollListener = listener;
    }

    public void setHorizontalScrollEnabled(boolean enabled) {
        m_horizontalScrollEnabled = enabled;
    }

    public void setVerticalScrollEnabled(boolean enabled) {
        m_verticalScrollEnabled = enabled;
    }

    public void setScrollEnabled(boolean enabled) {
        m_horizontalScrollEnabled = enabled;
        m_verticalScrollEnabled = enabled;
    }

    /**
     * An inactive manager (its page is not shown) does not scroll.
     */
    public void setActive(boolean active) {
        m_active = active;
        if (!active) {
            resetScrollState();
        }
    }

    /**
     * While locked, data changes keep the sideways position; unlocking lets the next change reset
     * it.
     */
    public void setLayoutLocked(boolean locked) {
        m_layoutLocked = locked;
    }

    /**
     * Marks that the rows changed their widths, so the next layout puts every row to the current
     * sideways position again.
     */
    public void setNeedsRelayout(boolean needsRelayout) {
        m_needsRelayout = needsRelayout;
        if (needsRelayout) {
            requestLayout();
        }
    }

    /**
     * A scroll to a row asked for before the rows were laid out is done (true) or dropped (false).
     */
    public void setScrollPending(boolean pending) {
        if (!pending) {
            m_pendingRow = RecyclerView.NO_POSITION;
        } else if (m_pendingRow != RecyclerView.NO_POSITION) {
            scrollToPositionWithOffset(m_pendingRow, 0);
        }
    }

    /**
     * Ends a sideways scroll in progress.
     */
    public void resetScrollState() {
        setHorizontalScrolling(false);
    }

    /**
     * Forgets what was laid out, so the rows are laid out anew.
     */
    public void invalidateLayout() {
        m_needsRelayout = true;
        removeAllViews();
        requestLayout();
    }

    public void scrollToRow(int row) {
        if (getChildCount() == 0) {
            m_pendingRow = row;
        }
        scrollToPositionWithOffset(row, 0);
    }

    public void onRowsRemoved(int positionStart, int itemCount) {
        if (m_pendingRow >= positionStart + itemCount) {
            m_pendingRow -= itemCount;
        } else if (m_pendingRow >= positionStart) {
            m_pendingRow = RecyclerView.NO_POSITION;
        }
        requestLayout();
    }

    public int findFirstVisibleRow() {
        return findFirstVisibleItemPosition();
    }

    public int getFirstVisibleRow() {
        return findFirstVisibleItemPosition();
    }

    public int findLastVisibleRow() {
        return findLastVisibleItemPosition();
    }

    public int getVisibleRowCount() {
        int first = findFirstVisibleItemPosition();
        return first == RecyclerView.NO_POSITION ? 0 : findLastVisibleItemPosition() - first + 1;
    }

    @Override
    public boolean canScrollVertically() {
        return m_active && m_verticalScrollEnabled && super.canScrollVertically();
    }

    @Override
    public boolean canScrollHorizontally() {
        return m_active && m_horizontalScrollEnabled && maxHorizontalOffset() > 0;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        if (m_pendingRow != RecyclerView.NO_POSITION && getChildCount() > 0) {
            m_pendingRow = RecyclerView.NO_POSITION;
        }
        m_needsRelayout = false;
        m_horizontalOffset = Math.min(m_horizontalOffset, maxHorizontalOffset());
        applyOffsetToChildren();
    }

    @Override
    public void onItemsChanged(RecyclerView recyclerView) {
        super.onItemsChanged(recyclerView);
        if (!m_layoutLocked) {
            m_horizontalOffset = 0;
        }
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollVerticallyBy(dy, recycler, state);
        // Rows that came into view get the current sideways position.
        applyOffsetToChildren();
        return scrolled;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int newOffset = Math.max(0, Math.min(maxHorizontalOffset(), m_horizontalOffset + dx));
        int scrolled = newOffset - m_horizontalOffset;
        if (scrolled != 0) {
            setHorizontalScrolling(true);
            m_horizontalOffset = newOffset;
            applyOffsetToChildren();
        }
        return scrolled;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            setHorizontalScrolling(false);
        }
    }

    private void setHorizontalScrolling(boolean scrolling) {
        if (m_horizontalScrolling != scrolling) {
            m_horizontalScrolling = scrolling;
            if (m_hScrollListener != null) {
                m_hScrollListener.onHorizontalScroll(scrolling);
            }
        }
    }

    /**
     * How far the widest scroll part can be moved: the width of its content beyond its own width.
     */
    private int maxHorizontalOffset() {
        int max = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            if (row != null && FixedColumnRowLayout.scrollsHorizontally(row)) {
                max = Math.max(max, hiddenWidth(row));
            }
        }
        return max > 0 ? max + m_endInset : 0;
    }

    private static int hiddenWidth(View view) {
        if (FixedColumnRowLayout.isScrollPart(view) && view instanceof ViewGroup) {
            ViewGroup part = (ViewGroup) view;
            int contentRight = 0;
            for (int i = 0; i < part.getChildCount(); i++) {
                contentRight = Math.max(contentRight, part.getChildAt(i).getRight());
            }
            return Math.max(0, contentRight + part.getPaddingRight() - part.getWidth());
        }
        int max = 0;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                max = Math.max(max, hiddenWidth(group.getChildAt(i)));
            }
        }
        return max;
    }

    private void applyOffsetToChildren() {
        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            if (row != null) {
                applyHorizontalOffset(row, FixedColumnRowLayout.scrollsHorizontally(row) ? m_horizontalOffset : 0);
            }
        }
    }

    /**
     * Scrolls every scroll part under the view to the given sideways offset.
     */
    static void applyHorizontalOffset(View view, int offset) {
        if (FixedColumnRowLayout.isScrollPart(view)) {
            if (view.getScrollX() != offset) {
                view.scrollTo(offset, view.getScrollY());
            }
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyHorizontalOffset(group.getChildAt(i), offset);
            }
        }
    }
}
