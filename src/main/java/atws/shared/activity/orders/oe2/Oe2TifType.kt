/*
 * Wraps time-in-force choices as selectable items for the order entry list and converts them to
 * and from ExchangeCapability order rules. Four shared instances cover DAY, GTC, PAX and IOC.
 * fromOrderRule returns those same instances for those four values and builds a fresh item for any
 * other value. fromOrderRules maps a whole list through fromOrderRule.
 */
package atws.shared.activity.orders.oe2

import app.resources2.ResourceStrings
import orders.ExchangeCapability
import orders.TimeInForce
import resources.DrawableIds
import resources.StringIds

class Oe2TifType(val tif: String, val code: Int, override val title: String, override val descriptionResource: Int, override val iconResource: Int) : SelectableItem {
    companion object {
        /**
         * Titles are looked up once, when the companion object is first initialised. The class
         * does not override equals, so comparisons against these instances match by identity only.
         */
        val day = Oe2TifType(TimeInForce.DAY.code, 0, ResourceStrings.getString(StringIds.tif_day), StringIds.tif_day_description, DrawableIds.ic_tif_day)
        val gtc = Oe2TifType(TimeInForce.GTC.code, 1, ResourceStrings.getString(StringIds.tif_gtc), StringIds.tif_gtc_description, DrawableIds.ic_tif_gtc)
        val ioc = Oe2TifType(TimeInForce.PAX.code, 2, ResourceStrings.getString(StringIds.tif_pax), StringIds.tif_pax_description, DrawableIds.ic_tif_pax)
        val gtd = Oe2TifType(TimeInForce.IOC.code, 3, ResourceStrings.getString(StringIds.tif_ioc), StringIds.tif_ioc_description, DrawableIds.ic_tif_ioc)

        fun toOrderRule(tifType: Oe2TifType): ExchangeCapability {
            return ExchangeCapability(tifType.tif, tifType.code)
        }

        fun fromOrderRule(orderRule: ExchangeCapability?): Oe2TifType? {
            if (null == orderRule) return null

            // Any other value gets a new item whose code is the rule's priority and whose title is
            // the value's display name, reusing the DAY description and icon. Such an item never
            // equals a shared instance.
            return when (val tif = orderRule.exchange) {
                TimeInForce.DAY -> day
                TimeInForce.GTC -> gtc
                TimeInForce.PAX -> ioc
                TimeInForce.IOC -> gtd
                else -> Oe2TifType(tif.code, orderRule.priority, tif.displayName, StringIds.tif_day_description, DrawableIds.ic_tif_day)
            }
        }

        fun fromOrderRules(orderRules: List<ExchangeCapability>?): List<Oe2TifType> {
            return if (!orderRules.isNullOrEmpty()) {
                // Null or empty input yields an empty list. The !! cannot fail here, because
                // fromOrderRule returns null only for a null rule and these elements are non-null.
                orderRules.map { fromOrderRule(it)!! }
            } else {
                listOf()
            }
        }
    }
}
