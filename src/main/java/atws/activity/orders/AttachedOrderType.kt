/*
 * Maps the attached-order ids "PT" and "SL" to entries with icons; both lookups return the
 * matching entry, or null for unknown or null ids.
 */
package atws.activity.orders

import androidx.annotation.DrawableRes
import icons.OrderIcons

enum class AttachedOrderType(val id: String, @DrawableRes val iconResId: Int) {
    PROFIT_TAKER("PT", OrderIcons.profit_taker),
    STOP_LOSS("SL", OrderIcons.stop_loss);

    companion object {
        @JvmStatic
        fun getById(id: String?): AttachedOrderType? {
            return entries.find { it.id == id }
        }

        @JvmStatic
        fun findById(id: String?): AttachedOrderType? = getById(id)
    }
}
