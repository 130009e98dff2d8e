package atws.activity.orders.orderconditions

import app.marketdata.MarketDataField

/**
 * The market data fields that the descriptions of order conditions read.
 */
object OrderConditionFields {
    @JvmStatic
    fun fieldIds(): Array<Int> = arrayOf(
        MarketDataField.SYMBOL, MarketDataField.SEC_TYPE, MarketDataField.EXCHANGE,
        MarketDataField.LAST_PRICE, MarketDataField.CURRENCY
    )
}
