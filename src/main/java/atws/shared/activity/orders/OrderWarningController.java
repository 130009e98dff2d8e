/*
 * Toggles a warning message view and a detail view from three inputs: whether a warning is
 * showing, whether output is suppressed, and whether the attach rules are available. Each setter
 * stores its input and calls onUpdate, which recomputes both visibilities. At most one of the two
 * views is visible at a time.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import app.resources2.ResourceStrings;

import resources.StringIds;
import resources.ViewIds;

/**
 * Controls visibility of the warning message and detail views.
 */
public class OrderWarningController extends AttachController {

    public final TextView messageView;
    public final TextView detailView;
    public final OrderExtraControl[] extraControls;
    public final AttachToggleController rules;

    public boolean suppressed;
    public boolean warningVisible;
    public String warningText;

    public OrderWarningController(View container, Activity activity, OrderDropDownParamItem orderTypes, AttachToggleController rules, OrderExtraControl
            ... extraControls) {

        super(container, activity, orderTypes);
        this.rules = rules;
        this.extraControls = extraControls;

        messageView = (TextView) container.findViewById(ViewIds.MESSAGE_VIEW);
        detailView = (TextView) container.findViewById(ViewIds.DETAIL_VIEW);
    }

    @Override
    public boolean hasAnyFlag(int flags) {
        // Any flags value above 1 counts as a match.
        return flags > 1;
    }

    public void showWarning(boolean show, String message) {
        warningVisible = show;
        warningText = message;
        // The text is set even when show is false, so it is in place when the warning is later
        // shown.
        messageView.setText(ResourceStrings.formatString(StringIds.WARNING_FORMAT, message));
        onUpdate();
    }

    public void setSuppressed(boolean show) {
        suppressed = show;
        onUpdate();
    }

    @Override
    public void onUpdate() {
        super.onUpdate();

        // Available only when attach is enabled, the rules are displayed, and no extra control
        // reports itself valid.
        boolean available = isAttachEnabled() && rules.isDisplayed();
        for (OrderExtraControl extraControl : extraControls) {
            available = available && !extraControl.isValid();
        }

        // Detail shows only when available with no warning and no suppression; the message shows
        // only for a visible, unsuppressed warning.
        detailView.setVisibility(suppressed || warningVisible || !available ? View.GONE : View.VISIBLE);
        messageView.setVisibility(!warningVisible || suppressed ? View.GONE : View.VISIBLE);

    }

}
