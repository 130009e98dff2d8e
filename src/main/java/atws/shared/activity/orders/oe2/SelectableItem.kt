package atws.shared.activity.orders.oe2

import android.content.Context

/**
 * An entry of the order entry's chooser lists (order type, time in force, market hours): its title, the string of its
 * description and its icon.
 */
interface SelectableItem {
    val title: String
    val descriptionResource: Int
    val iconResource: Int

    /** The drawable that shows the item in the context's screen. */
    fun getIconResource(context: Context): Int = iconResource
}
