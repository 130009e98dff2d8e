/*
 * List view that, after each layout pass, scrolls a pending row fully into view. Callers set
 * bottomPosition or selectedPosition, and layoutChildren posts bottomScrollTask or selectionTask,
 * which act on the pending position and then clear it, so each request is served once.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import resources.ColorIds;

import utils.Logger2;

public class ScrollControlListView extends PaceableListView {
    public Integer bottomPosition;
    public Integer selectedPosition;

    public ScrollControlListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * If the pending row is the last visible one, the offset moves the list up by how far the last
     * child's bottom overshoots the view: with height 500, first child top -20 and last child
     * bottom 560 the offset is -80, so the last bottom lands at 500. If it is the first visible
     * row, that row is aligned to the top.
     */
    public final Runnable bottomScrollTask = new Runnable() {
        @Override
        public void run() {
            Integer pollied = peekBottom(ScrollControlListView.this);
            if (pollied != null) {
                // scroll the bottom row into view
                if (pollied == getLastVisiblePosition()) {
                    smoothScrollToPositionFromTop(
                            getFirstVisiblePosition(),
                            -getChildAt(getChildCount() - 1).getBottom() + getHeight() + getChildAt(0).getTop());
                }

                if (pollied == getFirstVisiblePosition()) {
                    smoothScrollToPositionFromTop(getFirstVisiblePosition(), 0);
                }
            }
            assignBottom(ScrollControlListView.this, null);
        }
    };

    public final Runnable selectionTask = new Runnable() {
        @Override
        public void run() {
            Integer selectionPosition = peekSelected(ScrollControlListView.this);
            // Jumps only when the position lies outside the visible range; a row already on screen
            // is left where it is.
            if (selectionPosition != null &&
                    (selectionPosition < getFirstVisiblePosition() || selectionPosition > getLastVisiblePosition())) {
                setSelection(selectionPosition);
            }
            assignSelected(ScrollControlListView.this, null);
        }
    };

    public static Integer peekBottom(ScrollControlListView scrollControlListView) {
        return scrollControlListView.bottomPosition;
    }

    public static Integer peekSelected(ScrollControlListView scrollControlListView) {
        return scrollControlListView.selectedPosition;
    }

    public static void assignBottom(ScrollControlListView scrollControlListView, Integer val) {
        scrollControlListView.bottomPosition = val;
    }

    public static void assignSelected(ScrollControlListView scrollControlListView, Integer val) {
        scrollControlListView.selectedPosition = val;
    }

    /**
     * Tags each footer view with ColorIds.footer_view_tag, so footer rows can be told apart by
     * that tag.
     */
    @Override
    public void addFooterView(View v, Object data, boolean isSelectable) {
        super.addFooterView(v, data, isSelectable);
        v.setTag(ColorIds.footer_view_tag, Boolean.TRUE);
    }

    public Integer getBottomPosition() {
        return bottomPosition;
    }

    public void setBottomPosition(Integer val) {
        bottomPosition = val;
    }

    public void setSelectedPosition(Integer val) {
        selectedPosition = val;
    }

    @Override
    public void layoutChildren() {
        int listItemCount = getCount();
        int adapterItemCount = getAdapter().getCount();
        if (listItemCount != adapterItemCount) {
            Logger2.warning("ScrollControlListView.layoutChildren() items mismatch: listItemCount(" + listItemCount + ") != adapterItemCount(" + adapterItemCount + ")");
        }
        super.layoutChildren();

        // The bottom request takes priority; a pending selection waits for a layout pass with no
        // bottom request.
        if (bottomPosition != null) {
            // schedule bottom position visibility check when this super method is done
            post(bottomScrollTask);
        } else if (selectedPosition != null) {
            post(selectionTask);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A Throwable from the list's own touch handling is logged, and the event is reported as
        // not consumed instead of propagating.
        try {
            return super.onTouchEvent(ev);
        } catch (Throwable e) {
            Logger2.error("onTouchEvent error caught!", e);
            return false;
        }
    }
}
