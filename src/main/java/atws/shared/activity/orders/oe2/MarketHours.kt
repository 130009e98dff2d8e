package atws.shared.activity.orders.oe2

import atws.shared.app.BaseTwsPlatform

/**
 * When an order may execute: in regular trading hours, also outside them (extended), or overnight. The id is
 * what the order rules and the saved order use.
 */
enum class MarketHours(val id: String, val displayName: String, private val descriptionName: String) {
    REGULAR("regular", "Regular Hours", "MARKET_HOURS_REGULAR_DESCRIPTION"),
    EXTENDED("extended", "Extended Hours", "MARKET_HOURS_EXTENDED_DESCRIPTION"),
    OVERNIGHT("overnight", "Overnight", "MARKET_HOURS_OVERNIGHT_DESCRIPTION");

    /** String resource describing the choice; 0 when the app has none. */
    val description: Int
        get() {
            val app = BaseTwsPlatform.application() ?: return 0
            return app.resources.getIdentifier(descriptionName, "string", app.packageName)
        }

    companion object {
        /** The market hours of the id; REGULAR for an unknown id. */
        @JvmStatic
        fun fromId(id: String?): MarketHours = values().firstOrNull { it.id.equals(id, ignoreCase = true) } ?: REGULAR
    }
}
