/*
 * Wraps the three MarketHours values as selectable list items that carry a title, a description
 * resource and an icon, and converts in both directions. The companion holds one shared instance
 * per value; fromMarketHours picks that instance by enum constant, while toMarketHours goes back
 * through the stored id with MarketHours.fromId.
 */
package atws.shared.activity.orders.oe2

import resources.DrawableIds

class MarketHoursType(val marketHoursId: String, private val index: Int, override val title: String, override val descriptionResource: Int, override val iconResource: Int) : SelectableItem {

    companion object {
        val regular = MarketHoursType(MarketHours.REGULAR.id, 0, MarketHours.REGULAR.displayName, MarketHours.REGULAR.description, DrawableIds.market_hours_regular_icon)
        val extended = MarketHoursType(MarketHours.EXTENDED.id, 1, MarketHours.EXTENDED.displayName, MarketHours.EXTENDED.description, DrawableIds.market_hours_extended_icon)
        val overnight = MarketHoursType(MarketHours.OVERNIGHT.id, 2, MarketHours.OVERNIGHT.displayName, MarketHours.OVERNIGHT.description, DrawableIds.market_hours_overnight_icon)

        fun toMarketHours(marketHoursType: MarketHoursType): MarketHours = MarketHours.fromId(marketHoursType.marketHoursId)

        fun fromMarketHours(marketHours: MarketHours?): MarketHoursType? = when (marketHours) {
            null -> null
            MarketHours.REGULAR -> regular
            MarketHours.EXTENDED -> extended
            MarketHours.OVERNIGHT -> overnight
        }

        fun fromMarketHoursList(marketHoursTypes: List<MarketHours>?): List<MarketHoursType> {
            // The !! cannot fail here: list elements are non-null, and fromMarketHours returns
            // null only for a null argument. A null or empty list gives an empty result.
            return if (marketHoursTypes.isNullOrEmpty()) emptyList() else marketHoursTypes.map { fromMarketHours(it)!! }
        }
    }
}
