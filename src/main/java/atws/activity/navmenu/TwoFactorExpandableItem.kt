/*
 * An expandable menu entry whose only child is a two-factor item built from the same holder, so
 * getChildCount is always one.
 */
package atws.activity.navmenu

import android.content.Context

class TwoFactorExpandableItem(
    menuItemTwoFactorHolder: MenuItemTwoFactorHolder,
    context: Context
) : ExpandableMenuItemBase(NavMenuItem.Type.EXPANDABLE, menuItemTwoFactorHolder) {
    private val children = listOf(NavMenuTwoFactorItem(context, menuItemTwoFactorHolder))

    override fun getChildren(): List<NavMenuTwoFactorItem> = children

    override fun getChildCount() = children.size
}
