/*
 * Enumerates the three order types offered as selectable items and maps them to and from OrderRule
 * by token. Titles are resolved through ResourceStrings once, when the enum is first initialized.
 */
package atws.shared.activity.orders.oe2

import app.resources2.ResourceStrings
import orders.OrderRule
import orders.OrderTypeToken
import resources.DrawableIds
import resources.StringIds

enum class Oe2OrderType(override val title: String, override val descriptionResource: Int, override val iconResource: Int) : SelectableItem {

    MARKET(ResourceStrings.getString(StringIds.order_type_market), StringIds.order_type_market_description, DrawableIds.order_type_market_icon),
    LIMIT(ResourceStrings.getString(StringIds.order_type_limit), StringIds.order_type_limit_description, DrawableIds.order_type_limit_icon),
    STOP(ResourceStrings.getString(StringIds.order_type_stop), StringIds.order_type_stop_description, DrawableIds.order_type_stop_icon);

    companion object {
        fun toOrderTypeToken(orderType: Oe2OrderType): OrderRule = when (orderType) {
            MARKET -> OrderRule(OrderTypeToken.MARKET)
            LIMIT -> OrderRule(OrderTypeToken.LIMIT)
            STOP -> OrderRule(OrderTypeToken.STOP)
        }

        fun fromOrderRule(o: OrderRule?): Oe2OrderType? = if (o == null) null else when (o.token) {
            OrderTypeToken.MARKET -> MARKET
            OrderTypeToken.LIMIT -> LIMIT
            OrderTypeToken.STOP -> STOP
            else -> throw IllegalArgumentException("${o.token} is not supported.")
        }

        fun fromOrderTypeTokens(orderTypes: List<OrderRule>?): List<Oe2OrderType> {
            // The !! holds because fromOrderRule yields null only for a null rule; an unsupported
            // token throws instead, so the whole list fails.
            return if (orderTypes.isNullOrEmpty()) emptyList() else orderTypes.map { fromOrderRule(it)!! }
        }
    }
}
