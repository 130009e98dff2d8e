package atws.shared.ui.component;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;

/**
 * App bar behaviour for content that lies under the bar: the bar stays in place and fades out as
 * the content scrolls up by the bar's height, and back in as it scrolls down.
 */
public class AlphaScrollBehavior extends CoordinatorLayout.Behavior<AppBarLayout> {

    private int m_scrolled;

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull AppBarLayout child, @NonNull View directTargetChild,
                                       @NonNull View target, int axes, int type) {
        return (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull AppBarLayout child, @NonNull View target,
                               int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, @NonNull int[] consumed) {
        int height = Math.max(1, child.getHeight());
        m_scrolled = Math.max(0, Math.min(height, m_scrolled + dyConsumed + dyUnconsumed));
        child.setAlpha(1f - m_scrolled / (float) height);
    }
}
