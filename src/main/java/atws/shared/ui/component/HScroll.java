package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * A horizontal scroll view that tells its listener when its scroll reaches or leaves the end edge (its content's
 * right end); the option chain turns its page on it.
 */
public class HScroll extends HorizontalScrollView {

    public interface ScrollEdgeListener {
        void onScrollEdge(boolean atEdge);
    }

    private ScrollEdgeListener m_listener;
    private Boolean m_atEdge;

    public HScroll(Context context) {
        super(context);
    }

    public HScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHScrollListener(ScrollEdgeListener listener) {
        m_listener = listener;
    }

    /** The listener hears each change between at the end edge and away from it. */
    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        View content = getChildCount() > 0 ? getChildAt(0) : null;
        boolean atEdge = content != null && left + getWidth() >= content.getWidth();
        if (m_atEdge == null || m_atEdge != atEdge) {
            m_atEdge = atEdge;
            if (m_listener != null) {
                m_listener.onScrollEdge(atEdge);
            }
        }
    }
}
