package app.impact.settings

import android.content.Context
import atws.activity.navmenu.MenuItemTwoFactorHolder
import atws.activity.navmenu.NavMenuItem

class ImpactLorvaViaMenuItem(context: Context, menuItemTwoFactorHolder: MenuItemTwoFactorHolder) :
        NavMenuItem(context, menuItemTwoFactorHolder) {
    /**
     * Constant key; every read returns the same string for this menu item.
     */
    override val keyName: String
        get() = "impact_lorvavia"
}
