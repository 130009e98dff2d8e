/*
 * Bottom sheet of pending tasks whose button label and layout both depend on the legacy-menu app
 * mode: legacy mode keeps the inherited label and the plain pending-tasks layout, while other
 * modes use a resource string label and the account-menu layout.
 */
package atws.activity.base;

import atws.app.R;
import atws.shared.cqe.BaseCqePendingTasksBottomSheetFragment;
import atws.shared.persistent.AppSettings;

import app.resources2.ResourceStrings;

public class CqePendingTasksBottomSheetFragment extends BaseCqePendingTasksBottomSheetFragment {

    @Override
    public String getReviewTasksButtonText() {
        return AppSettings.AppMode.isShowLegacyMenu() ?
                super.getReviewTasksButtonText() :
                ResourceStrings.getString(R.string.REVIEW_TASKS);
    }

    @Override
    public int layoutId() {
        return AppSettings.AppMode.isShowLegacyMenu() ?
                R.layout.pending_tasks_layout :
                R.layout.pending_tasks_layout_account_menu;
    }
}
