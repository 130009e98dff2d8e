/*
 * Adds a numeric badge to an expandable section: initViews swaps a view stub for the count layout
 * during the base constructor, and showCount, count and hideCount then write or hide that badge,
 * doing nothing when no stub was found.
 */
package atws.shared.ui;

import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import resources.LayoutIds;
import resources.ViewIds;

public class ExpandableCountSection extends ExpandableSection {

    /**
     * Set inside the base constructor through initViews; a field initializer here would run
     * afterwards and reset it to null.
     */
    public TextView countView;

    public ExpandableCountSection(View root, int contentViewId, int focusableViewId, String title,
                                  boolean initiallyExpanded) {
        super(root, contentViewId, focusableViewId, title, initiallyExpanded);
    }

    @Override
    public void initViews() {
        ViewStub stub = (ViewStub) getRootView().findViewById(ViewIds.count_stub);
        if (stub != null) {
            stub.setLayoutResource(LayoutIds.count_badge);
            View inflated = stub.inflate();
            countView = (TextView) inflated.findViewById(ViewIds.count_text);
        }
    }

    public void showCount(int count) {
        if (countView != null) {
            countView.setVisibility(View.VISIBLE);
            countView.setText(Integer.toString(count));
        }
    }

    /** Shows the count of the section's items. */
    public void count(int count) {
        showCount(count);
    }

    public void hideCount() {
        if (countView != null) {
            countView.setVisibility(View.GONE);
        }
    }
}
