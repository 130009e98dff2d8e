/*
 * Builds "CL" requests of three kinds, told apart by the REQUEST_TYPE token. F and P requests
 * carry every field of a MarketDataRow, and R carries only its type.
 */
package app.order

import messages.BaseRequest
import app.tagging.FieldTags

/**
 * The constructor is private, so instances come only from the factories below, and each of them
 * calls prepareRequest() before adding any token.
 */
class OrderRequest private constructor() : BaseRequest("CL") {

    override fun isCancellable() = true

    companion object {

        @JvmStatic
        fun fromOrder(order: MarketDataRow): OrderRequest = buildOrderMessage(order).apply {
            // The type token is added after all row fields, so it is always the last token.
            addToken(FieldTags.REQUEST_TYPE.stringToken("F"))
        }

        @JvmStatic
        fun ofRequest(): OrderRequest = OrderRequest().apply {
            // prepareRequest runs first here too, as it does in buildOrderMessage, so every kind
            // of request is prepared before its tokens.
            prepareRequest()
            addToken(FieldTags.REQUEST_TYPE.stringToken("R"))
        }

        @JvmStatic
        fun ofPendingOrder(order: MarketDataRow): OrderRequest = buildOrderMessage(order).apply {
            addToken(FieldTags.REQUEST_TYPE.stringToken("P"))
        }

        /**
         * Tokens are added in this fixed order: count, symbol, exchange, currency, price, last
         * time, name, ISIN, volume, open time and close time.
         */
        private fun buildOrderMessage(order: MarketDataRow) = OrderRequest().apply {
            prepareRequest()
            addToken(FieldTags.YIELD.numberToken(order.getCount()))
            addToken(FieldTags.CFD_SYMBOL.stringToken(order.getSymbol()))
            addToken(FieldTags.DESCRIPTION_1.stringToken(order.getExchange()))
            addToken(FieldTags.CURRENCY.stringToken(order.getCurrency()))
            addToken(FieldTags.PRICE.decimalToken(order.getPrice()))
            addToken(FieldTags.LAST_OPTION_TIME.stringToken(order.getLastTime()))
            addToken(FieldTags.NAME.stringToken(order.getName()))
            addToken(FieldTags.IMPACT_ISIN.stringToken(order.getIsin()))
            addToken(FieldTags.VOLUME.decimalToken(order.getVolume()))
            addToken(FieldTags.DAY.numberToken(order.getOpenTime()))
            addToken(FieldTags.HOUR.numberToken(order.getCloseTime()))
        }
    }
}
