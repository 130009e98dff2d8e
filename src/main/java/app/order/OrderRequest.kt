package app.order

import messages.BaseRequest
import app.tagging.FieldTags

/**
 * The constructor is private, so instances come only from the factories below, and each of them
 * calls prepare() before adding any token.
 */
class OrderRequest private constructor() : BaseRequest("CL") {

    override fun isCancellable() = true

    companion object {

        @JvmStatic
        fun fromOrder(order: MarketDataRow): OrderRequest = buildOrderMessage(order).apply {
            addToken(FieldTags.REQUEST_TYPE.stringToken("F"))
        }

        @JvmStatic
        fun ofRequest(): OrderRequest = OrderRequest().apply {
            prepare()
            addToken(FieldTags.REQUEST_TYPE.stringToken("R"))
        }

        @JvmStatic
        fun ofPendingOrder(order: MarketDataRow): OrderRequest = buildOrderMessage(order).apply {
            addToken(FieldTags.REQUEST_TYPE.stringToken("P"))
        }

        /**
         * The caller adds REQUEST_TYPE after all of these order fields.
         */
        private fun buildOrderMessage(order: MarketDataRow) = OrderRequest().apply {
            prepare()
            addToken(FieldTags.YIELD.numberToken(order.getYield()))
            addToken(FieldTags.CFD_SYMBOL.stringToken(order.getCfdSymbol()))
            addToken(FieldTags.DESCRIPTION_1.stringToken(order.getDescription1()))
            addToken(FieldTags.CURRENCY.stringToken(order.getCurrencyStr()))
            addToken(FieldTags.PRICE.decimalToken(order.getPrice()))
            addToken(FieldTags.LAST_OPTION_TIME.stringToken(order.getLastOptionTime()))
            addToken(FieldTags.NAME.stringToken(order.getName()))
            addToken(FieldTags.IMPACT_ISIN.stringToken(order.getImpactIsin()))
            addToken(FieldTags.VOLUME.decimalToken(order.getVolume()))
            addToken(FieldTags.DAY.numberToken(order.getDay()))
            addToken(FieldTags.HOUR.numberToken(order.getHour()))
        }
    }
}
