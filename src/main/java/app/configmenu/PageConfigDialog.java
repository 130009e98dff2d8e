/*
 * Shows the page configuration menu as a dialog in the top corner of the window, on the end side
 * for the reading direction and sized to its content. Callers can push a new list of item titles
 * and enabled states into it through the base dialog.
 */
package app.configmenu;

import android.app.Activity;
import android.util.Pair;
import android.view.Gravity;
import android.view.WindowManager;

import atws.activity.base.PageConfigurationDialog;
import atws.app.R;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.util.BaseUIUtil;

import java.util.List;

public class PageConfigDialog extends PageConfigurationDialog {

    public PageConfigDialog(final Activity activity, ConfigMenuHost host, boolean bottomSheet, int theme) {
        // Outside bottom sheet mode the theme argument is ignored and the fixed config dialog
        // style is used. Only the bottom sheet path passes the caller's theme on.
        super(activity, host, !bottomSheet ? R.style.AppCompatConfigDialog : theme);
    }

    /** The items' titles and enabled states, as onConfigItemsReceived takes them. */
    public void updateItems(List<Pair<String, Boolean>> items) {
        onConfigItemsReceived(items);
    }

    @Override
    public void initLayout() {
        WindowManager.LayoutParams wlp = getWindow().getAttributes();
        // Gravity is the right edge in left-to-right layouts and the left edge in right-to-left
        // ones, both at the top. Offsets of zero put the dialog flush against that corner.
        wlp.gravity = (BaseUIUtil.isRtl() ? Gravity.LEFT : Gravity.RIGHT) | Gravity.TOP;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wlp.y = 0;
        wlp.x = 0;
    }

    @Override public int getLayoutId() {
        return R.layout.page_config_menu_new;
    }

    @Override public int getContainerId() {
        return R.id.page_items_container_new;
    }
}
