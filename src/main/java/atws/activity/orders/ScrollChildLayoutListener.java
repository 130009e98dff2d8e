/*
 * After each layout pass, compares the height of the scroll container's first child with the space
 * available and switches the toolbar's scroll flag. The toolbar can scroll away only when the
 * content overflows. A one-shot pendingAction then runs and is cleared. toolbarView must carry
 * AppBarLayout.LayoutParams, because the code casts them.
 */
package atws.activity.orders;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.android.material.appbar.AppBarLayout;

import utils.Logger2;

public class ScrollChildLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final View toolbarView;
    public final ViewGroup scrollContainer;
    /**
     * Set this before a layout pass. It runs once after the flag check on the next global layout,
     * then resets to null.
     */
    public Runnable pendingAction;

    public ScrollChildLayoutListener(View toolbarView, ViewGroup scrollContainer) {
        this.toolbarView = toolbarView;
        this.scrollContainer = scrollContainer;
    }

    @Override
    public void onGlobalLayout() {
        View scrollableChild = scrollContainer.getChildAt(0);

        if (scrollableChild != null) {
            int scrollableChildHeight = scrollableChild.getHeight();
            // Padding is added so the content height is compared on the same footing as the
            // container height.
            scrollableChildHeight += scrollContainer.getPaddingTop() + scrollContainer.getPaddingBottom();
            AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) toolbarView.getLayoutParams();

            // Toolbar scrolling is only enabled while the content does not fit into the container
            if ((layoutParams.getScrollFlags() & AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL) > 0) {
                // With exit-until-collapsed, the toolbar keeps its minimum height. Example:
                // container 1000, toolbar 200, minimum 56 give a threshold of 856, so content of
                // 800 turns scrolling off.
                if ((layoutParams.getScrollFlags() & AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED) > 0) {
                    if (scrollableChildHeight <= (scrollContainer.getHeight() - toolbarView.getHeight() + toolbarView.getMinimumHeight())) {
                        layoutParams.setScrollFlags(layoutParams.getScrollFlags() & ~AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
                        // The changed flags take effect only after a new layout.
                        toolbarView.requestLayout();
                    }
                } else {
                    // Otherwise the whole toolbar height is subtracted: 1000 - 200 = 800, and
                    // content of 800 or less turns scrolling off.
                    if (scrollableChildHeight <= (scrollContainer.getHeight() - toolbarView.getHeight())) {
                        layoutParams.setScrollFlags(layoutParams.getScrollFlags() & ~AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
                        toolbarView.requestLayout();
                    }
                }
            } else {
                // Scrolling turns back on only when the content exceeds the whole container, for
                // example 1001 > 1000. Heights between the two thresholds leave the flag
                // unchanged.
                if (scrollableChildHeight > scrollContainer.getHeight()) {
                    layoutParams.setScrollFlags(layoutParams.getScrollFlags() | AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
                    toolbarView.requestLayout();
                }
            }
        } else {
            Logger2.warning("ScrollView doesn't have a child in Order Edit screen. It is strange.");
        }

        // Runs even when no child was found.
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }
}
