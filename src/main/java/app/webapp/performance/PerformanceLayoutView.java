package app.webapp.performance;

import android.view.View;

import atws.shared.ui.ExpandableSection;

/**
 * The performance details section of the order entry: its header (the title) expands and
 * collapses the container of the performance web app.
 */
public class PerformanceLayoutView extends ExpandableSection {

    public PerformanceLayoutView(View root, int contentViewId, int focusableViewId, String title, boolean initiallyExpanded) {
        super(root, contentViewId, focusableViewId, title, initiallyExpanded);
    }

    @Override
    public void initViews() {
    }

    public boolean isExpanded() {
        return expanded;
    }
}
