/*
 * Holds every argument for an order list request and passes them all, in one call, to
 * OrderRequestBase.buildOrderRequest to build the outgoing request. The companion factories fill
 * the fields for three fixed cases. Two are requests scoped to an OCA group id that differ only in
 * their info flags and market data field list. The third is an unsubscribe that uses an empty
 * account and the NONE status filter. Callers build params with a factory or the constructor, then
 * call createRequest with a request id.
 */
package app.orders.list

import app.contracts.ConidExchange
import app.marketdata.MarketDataField
import app.marketdata.MarketDataFlags
import control.ConnectionController
import orders.LiveOrderStatusFilterFlagType
import orders.OrderRequestBase
import orders.OrdersStatusFilter
import messages.BaseRequest

data class OrderListRequestParams(
    val accountId: String,
    val conIdEx: ConidExchange?,
    val parentOrderId: Long?,
    val orderStatusFilter: OrdersStatusFilter?,
    val symbol: String?,
    val orderInfoFlags: Long,
    val unlimitedMarketDataFlags: MarketDataFlags,
    val orderInfoOrderAction: String,
    val liveOrderStatusFilterFlagType: LiveOrderStatusFilterFlagType?,
    val includeOcaGroupItems: Boolean?,
    val orderListResultLimit: Int?,
    val ocaGroupId: String?,
    val includeOcaGroupAttachedOrders: Boolean?,
) {
    companion object {

        /**
         * Falls back to the empty string when the connection has no current account, so the result
         * is never null.
         */
        fun getDefaultAccountId(): String {
            return ConnectionController.getInstance().currentAccount?.accountId() ?: ""
        }

        fun createDefault(ocaGroupId: String, accountId: String?): OrderListRequestParams {
            // A null accountId is replaced by the current account's id, or by the empty string
            // when there is none.
            val accountId = accountId ?: getDefaultAccountId()
            return OrderListRequestParams(
                accountId,
                null, null, OrdersStatusFilter.ALL, null,
                // bitmask of the requested order info fields
                562949953422657L,
                MarketDataFlags.createFromBits(MarketDataField.FIELD_LIST_1),
                "c\u001eo",
                null, null, null, ocaGroupId, false
            )
        }

        @JvmStatic
        fun createAlternate(ocaGroupId: String, accountId: String?): OrderListRequestParams {
            val accountId = accountId ?: getDefaultAccountId()
            return OrderListRequestParams(
                accountId,
                null, null, OrdersStatusFilter.ALL, null,
                // bitmask of the requested order info fields
                4609716136073759000L,
                MarketDataFlags.createFromBits(MarketDataField.FIELD_LIST_2),
                "c\u001eo",
                null, null, null, ocaGroupId, false
            )
        }

        /**
         * Sends -1 as info flags and MarketDataFlags.UNSUBSCRIBE, with every optional filter null,
         * so only the caller's action string changes between unsubscribe requests.
         */
        fun createUnsubscribe(orderInfoOrderAction: String): OrderListRequestParams {
            return OrderListRequestParams(
                "", null, null, OrdersStatusFilter.NONE, null,
                -1L,
                MarketDataFlags.UNSUBSCRIBE,
                orderInfoOrderAction,
                null, null, null, null, null
            )
        }
    }

    /**
     * Passes each field through in the order buildOrderRequest expects, with the requestId, which
     * may be null, placed between the action string and the live status filter type.
     */
    fun createRequest(requestId: String?): BaseRequest {
        return OrderRequestBase.buildOrderRequest(
            accountId, conIdEx, parentOrderId, orderStatusFilter,
            symbol, orderInfoFlags, unlimitedMarketDataFlags,
            orderInfoOrderAction, requestId, liveOrderStatusFilterFlagType,
            includeOcaGroupItems,
            orderListResultLimit,
            ocaGroupId,
            includeOcaGroupAttachedOrders
        )
    }
}
