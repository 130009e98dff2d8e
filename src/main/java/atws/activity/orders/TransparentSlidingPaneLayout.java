package atws.activity.orders;

import android.content.Context;
import android.util.AttributeSet;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

/**
 * The order entry's sliding panel: the chart trader pane slides over the order form, which shows
 * through the pane's transparent placeholder.
 */
public class TransparentSlidingPaneLayout extends SlidingPaneLayout {

    public TransparentSlidingPaneLayout(Context context) {
        super(context);
    }

    public TransparentSlidingPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TransparentSlidingPaneLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
