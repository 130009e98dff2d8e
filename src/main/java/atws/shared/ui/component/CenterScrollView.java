package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A scroll view that keeps its content at the top, the middle or the bottom; recenter() scrolls
 * there again, e.g. after the view's height changed.
 */
public class CenterScrollView extends ScrollView {

    public enum ScrollPosition {
        TOP, CENTER, BOTTOM
    }

    private ScrollPosition m_position = ScrollPosition.CENTER;

    public CenterScrollView(Context context) {
        super(context);
    }

    public CenterScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void scrollToPosition(ScrollPosition position) {
        m_position = position;
        recenter();
    }

    /** Scrolls to the last asked position once the current layout pass is done. */
    public void recenter() {
        post(() -> scrollTo(0, scrollYFor(m_position)));
    }

    /** The scroll offset that shows the top, the middle or the bottom of the content. */
    public int scrollYFor(ScrollPosition position) {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        int range = child == null ? 0 : Math.max(0, child.getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
        switch (position) {
            case TOP:
                return 0;
            case BOTTOM:
                return range;
            default:
                return range / 2;
        }
    }
}
