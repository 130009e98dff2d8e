package orderstatus

import atws.app.R
import utils.Logger2

/**
 * Holds the relationships between the order status color codes on the
 * 'Impact' page and the string resource ids describing them. Values are
 * stored in a linked hash map to enforce the order in which the color
 * codes are iterated.
 */

object OrderStatusColors {
    /**
     * Lookups match the exact uppercase key. "#3399cc" would miss.
     */
    private val colorCodes = linkedMapOf<String, Int>(
        "#3399CC" to R.string.IMPACT_ORDER_STATUS_LIGHT_BLUE_2,
        "#997EE5" to R.string.IMPACT_ORDER_STATUS_PURPLE_2,
        "#0000CC" to R.string.IMPACT_ORDER_STATUS_DARK_BLUE_2,
        "#00F000" to R.string.IMPACT_ORDER_STATUS_LIGHT_GREEN_2,
        "#006400" to R.string.IMPACT_ORDER_STATUS_DARK_GREEN_2,
        "#FF64FF" to R.string.IMPACT_ORDER_STATUS_PINK_2,
        "#FF7E38" to R.string.IMPACT_ORDER_STATUS_ORANGE_2,
        "#AA0000" to R.string.IMPACT_ORDER_STATUS_RED_2,
        "#780701" to R.string.IMPACT_ORDER_STATUS_MAROON_2
    )

    fun asPairList() = colorCodes.toList()

    /**
     * Returns null for an unknown color and logs a warning. Callers must handle null.
     */
    fun getStatusResId(statusColor: String): Int? {
        val resourceId = colorCodes[statusColor]

        if (resourceId == null) Logger2.warn("No matching order status color for $statusColor.")

        return resourceId
    }
}
