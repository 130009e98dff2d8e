package atws.shared.activity.orders.oe2

import app.resources2.ResourceStrings
import orders.OrderType
import orders.OrderTypeToken
import resources.DrawableIds
import resources.StringIds

/**
 * Titles are resolved once, when the enum constants are first initialised.
 */
enum class Oe2OrderType(override val title: String, override val descriptionResource: Int, override val iconResource: Int) : SelectableItem {

    MARKET(ResourceStrings.getString(StringIds.order_type_market), StringIds.order_type_market_description, DrawableIds.order_type_market_icon),
    LIMIT(ResourceStrings.getString(StringIds.order_type_limit), StringIds.order_type_limit_description, DrawableIds.order_type_limit_icon),
    STOP(ResourceStrings.getString(StringIds.order_type_stop), StringIds.order_type_stop_description, DrawableIds.order_type_stop_icon);

    companion object {
        fun toOrderTypeToken(orderType: Oe2OrderType): OrderType = when (orderType) {
            MARKET -> OrderType(OrderTypeToken.MARKET.key())
            LIMIT -> OrderType(OrderTypeToken.LIMIT.key())
            STOP -> OrderType(OrderTypeToken.STOP.key())
        }

        /**
         * Null gives null. Any token other than market, limit or stop throws
         * IllegalArgumentException.
         */
        fun fromOrderTypeToken(o: OrderType?): Oe2OrderType? = if (o == null) null else when (o.orderTypeToken()) {
            OrderTypeToken.MARKET -> MARKET
            OrderTypeToken.LIMIT -> LIMIT
            OrderTypeToken.STOP -> STOP
            else -> throw IllegalArgumentException("${o.orderTypeToken()} is not supported.")
        }

        /**
         * Null or empty gives an empty list. A single unsupported order type makes the whole call
         * throw.
         */
        fun fromOrderTypeTokens(orderTypes: List<OrderType>?): List<Oe2OrderType> {
            return if (orderTypes.isNullOrEmpty()) emptyList() else orderTypes.map { fromOrderTypeToken(it)!! }
        }
    }
}
