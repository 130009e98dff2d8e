package atws.shared.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

/**
 * A nested scroll view that tells a listener of each fling (its vertical velocity, positive
 * downward) before it scrolls.
 */
public class FlingInterceptNestedScrollView extends NestedScrollView {

    public interface OnFlingListener {
        void onFling(int velocityY);
    }

    private OnFlingListener m_listener;

    public FlingInterceptNestedScrollView(Context context) {
        super(context);
    }

    public FlingInterceptNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnFlingListener(OnFlingListener listener) {
        m_listener = listener;
    }

    @Override
    public void fling(int velocityY) {
        if (m_listener != null) {
            m_listener.onFling(velocityY);
        }
        super.fling(velocityY);
    }
}
