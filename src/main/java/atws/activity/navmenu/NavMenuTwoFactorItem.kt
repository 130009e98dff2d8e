package atws.activity.navmenu

import android.content.Context
import android.content.res.ColorStateList
import atws.shared.ui.ExpandableTreeAdapter
import atws.shared.util.BaseUIUtil

/**
 * The row under the two-factor section: the holder's text, its link and its one or two action
 * buttons.
 */
open class NavMenuTwoFactorItem(context: Context, val holder: MenuItemTwoFactorHolder) :
    ExpandableTreeAdapter.BaseTreeNode(), NavMenuItem {

    override fun getType(): NavMenuItem.Type = NavMenuItem.Type.TWO_FACTOR_TWS

    val url: String? get() = holder.url

    val iconRes: Int = holder.getIconRes() ?: 0

    val iconTint: ColorStateList = ColorStateList.valueOf(BaseUIUtil.resolveColor(context, android.R.attr.textColorPrimary))

    val content: String? get() = holder.content

    /**
     * With two actions the primary button shows the primary one; with one, it is this label.
     */
    val actionTextRes: Int get() = holder.primaryAction?.textRes ?: 0

    /**
     * 0 when the entry has a single action.
     */
    val secondActionTextRes: Int get() = holder.secondaryAction?.textRes ?: 0
}
