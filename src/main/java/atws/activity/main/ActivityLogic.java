/*
 * Supplies the root container activity's callbacks: it reports that it does not notify telemetry
 * and, once ready, refreshes the hint state of the bottom navigation menu when that menu is a
 * NavMenuController.
 */
package atws.activity.main;

import atws.activity.base.BaseActivity;
import atws.activity.navmenu.NavMenuController;

public class ActivityLogic extends BaseActivity.ActivityInterfaceImpl {
    private final RootContainerActivity activity;

    public ActivityLogic(RootContainerActivity activity) {
        // Qualified superclass constructor: ActivityInterfaceImpl is an inner class bound to this
        // activity instance.
        activity.super();
        this.activity = activity;
    }

    @Override
    public boolean notifiesTelemetry() {
        return false;
    }

    @Override
    public void onReady() {
        // The instanceof test also rejects a null adapter, for example when the bottom menu was
        // never created or was destroyed.
        if (RootContainerActivity.getBottomNavigationAdapter(activity) instanceof NavMenuController) {
            ((NavMenuController) RootContainerActivity.getBottomNavigationAdapter(activity)).refreshHintState();
        }
    }
}
