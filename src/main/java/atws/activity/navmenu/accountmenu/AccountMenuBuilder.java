package atws.activity.navmenu.accountmenu;

import android.content.Context;

import java.util.Map;

import atws.activity.navmenu.NavMenuItemDescriptor;
import atws.activity.navmenu.TableModel;

/**
 * The entries of the account menu (the menu shown unless the legacy one is chosen): the same screens
 * as the legacy menu, which its holders lay out differently.
 */
public final class AccountMenuBuilder {

    private AccountMenuBuilder() {
    }

    public static Map<String, NavMenuItemDescriptor> buildAccountMenuItems(Context context) {
        return TableModel.buildMenuItems(context);
    }
}
