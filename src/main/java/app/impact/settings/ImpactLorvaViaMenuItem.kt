/*
 * A two-factor navigation menu item with a fixed keyName of "impact_lorvavia"; all other behaviour
 * comes from NavMenuTwoFactorItem.
 */
package app.impact.settings

import android.content.Context
import atws.activity.navmenu.MenuItemTwoFactorHolder
import atws.activity.navmenu.NavMenuTwoFactorItem

class ImpactLorvaViaMenuItem(context: Context, menuItemTwoFactorHolder: MenuItemTwoFactorHolder) :
        NavMenuTwoFactorItem(context, menuItemTwoFactorHolder) {
    val keyName: String
        get() = "impact_lorvavia"
}
