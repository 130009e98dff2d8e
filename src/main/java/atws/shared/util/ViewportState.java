/*
 * Saves a view's scroll position into an Intent or Bundle and restores it from a Bundle. A
 * ScrollControlListView is stored as one row position and a ScrollView as its x and y scroll
 * offsets. Other view types are ignored by every method.
 */
package atws.shared.util;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

import atws.shared.ui.table.ScrollControlListView;

/**
 * Provides methods for saving and restoring viewport (position where list/grid scrolled to) information
 * within bundle/intennt to easily return/relaunch on proper position of Activity when it's recreated,
 *
 */
public class ViewportState {

    public final View view;

    /**
     * Keys for the ScrollView offsets; the single list position uses VIEWPORT_POSITION.
     */
    private static final String VIEWPORT_POSITION_X = "viewport_position_x";
    private static final String VIEWPORT_POSITION_Y = "viewport_position_y";

    private static final String VIEWPORT_POSITION = "viewport_position";

    public ViewportState(View view) {
        this.view = view;
    }

    /**
     * A null intent is ignored. The keys are the same ones saveViewport writes, so the extras can
     * later be restored as a bundle.
     */
    public void saveViewportToIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (view instanceof ScrollControlListView) {
            intent.putExtra(VIEWPORT_POSITION, getViewportPosition());
        } else if (view instanceof ScrollView) {
            ScrollView scrollView = (ScrollView) view;
            int x = scrollView.getScrollX();
            int y = scrollView.getScrollY();

            intent.putExtra(VIEWPORT_POSITION_X, x);
            intent.putExtra(VIEWPORT_POSITION_Y, y);
        }
    }

    public void saveViewport(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        if (view instanceof ScrollControlListView) {
            bundle.putInt(VIEWPORT_POSITION, getViewportPosition());
        } else if (view instanceof ScrollView) {
            ScrollView scrollView = (ScrollView) view;
            int x = scrollView.getScrollX();
            int y = scrollView.getScrollY();

            bundle.putInt(VIEWPORT_POSITION_X, x);
            bundle.putInt(VIEWPORT_POSITION_Y, y);
        }
    }

    public void restoreViewport(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        if (view instanceof ScrollControlListView) {
            final int viewportPos = bundle.getInt(VIEWPORT_POSITION);
            // Zero is also what getInt returns for a missing key, so a saved position of 0 is
            // treated as nothing saved and no scroll is applied.
            if (viewportPos != 0) {
                ((ScrollControlListView) view).setBottomPosition(viewportPos);
            }

        } else if (view instanceof ScrollView) {
            ScrollView scrollView = (ScrollView) view;
            final int x = bundle.getInt(VIEWPORT_POSITION_X);
            final int y = bundle.getInt(VIEWPORT_POSITION_Y);

            // Both offsets being zero means nothing to restore, which also covers a bundle saved
            // from another view type.
            if (x != 0 || y != 0) {
                scrollView.scrollTo(x, y);
            }
        }
    }

    /**
     * Only valid for a ScrollControlListView, or the cast throws. The list's bottom position is
     * preferred, and the first visible position is used when it is null.
     */
    public int getViewportPosition() {
        ScrollControlListView listView = (ScrollControlListView) view;
        Integer bottomPosition = listView.getBottomPosition();
        if (bottomPosition == null) {
            return listView.getFirstVisiblePosition();
        } else {
            return bottomPosition;
        }
    }
}
