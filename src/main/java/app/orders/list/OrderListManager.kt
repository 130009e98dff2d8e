/*
 * Keeps a live map of orders keyed by order id, fed by a subscription sent through
 * ConnectionController, and reports each change to an OrderListListener. subscribe and unsubscribe
 * flip the subscribed flag, and each sends a request whose callback decides what happens next. The
 * update callback rebuilds the map from a full snapshot, or patches one order from a
 * single-message update, on the post-login worker. The clear callback drops the map. Orders whose
 * flags have bit 0x01 set, or every order while the shared fullUpdates switch is on, have
 * haltContract called for their conid when it is set.
 */
package app.orders.list

import app.contracts.ConidExchange
import control.ConnectionController
import numbers.NumberUtils
import orders.OrderCallback
import orders.RowDescriptor
import orders.OrdersCommand
import orders.OrdersCommandLight
import messages.BaseRequest
import app.tagging.FieldTags
import utils.Logger

class OrderListManager(key: String?, private val listener: OrderListListener) {

    /**
     * Null until the first full snapshot arrives, and null again after the unsubscribe reply;
     * single-order updates are skipped while it is null.
     */
    private var orderIdToOrderDataMap: MutableMap<Long, OrderData>? = null
    private val logger = Logger("OrderListManager")
    private var requestParams: OrderListRequestParams? = null
    private var requestId: String? = null
    private var subscribed = false
    /**
     * With a key, requests use OrdersCommandLight with the key plus a fresh id appended; with a
     * null key this is null and plain OrdersCommand is used.
     */
    private val subscriptionKey = key?.plus(OrdersCommandLight.nextId())

    companion object {
        // Shared by every manager in the process and read by sendOrderNotifications.
        private var fullUpdates = false

        fun isFullUpdates() = fullUpdates

        fun setFullUpdates(fullUpdates: Boolean) {
            this@Companion.fullUpdates = fullUpdates
        }
    }

    private val updateCallback = object : OrderCallback {
        override fun onError(reason: String) {
            logger.err("Failed to get orders. Reason: $reason")
            // Both listener hooks are called, onError first.
            listener.onError(reason)
            listener.onOrderStatusFailed(reason)
        }

        override fun onOrder(snapshot: RowDescriptor) {
            // If there is no post-login worker, the snapshot is dropped.
            ConnectionController.getInstance().postLoginTaskInstance?.let { worker ->
                worker.post {
                    var orders = orderIdToOrderDataMap
                    val messages = snapshot.getOrders().filterIsInstance<BaseRequest>()
                    var orderId: Long? = null
                    var changedIds: List<OrderData>? = null

                    // A parent snapshot replaces the whole map; a repeated order id within it is
                    // merged through updateOrder instead of overwriting the first entry.
                    if (snapshot.isParent()) {
                        orders = LinkedHashMap()
                        messages.forEach {
                            val order = OrderData.create(it)
                            if (orders!!.containsKey(order.getOrderId())) {
                                updateOrder(it, orders)
                            } else {
                                orders[order.getOrderId()] = order
                            }
                        }

                        sendOrderNotifications(orders!!.values.toList())
                    } else {
                        // A non-parent snapshot is applied only when it carries exactly one
                        // message; otherwise the current map is published unchanged.
                        if (messages.size == 1) {
                            if (orders != null) {
                                orderId = FieldTags.ORDER_ID.getValue(messages[0])!!
                                changedIds = updateOrder(messages[0], orders)
                            } else {
                                logger.log("Orders update skipped, snapshot is not received yet")
                            }
                        }
                    }

                    // The listener is told whenever a map exists, even if nothing changed; orderId
                    // and changedIds stay null for full snapshots.
                    orderIdToOrderDataMap = orders
                    if (orderIdToOrderDataMap != null) {
                        listener.onOrdersUpdated(orderIdToOrderDataMap!!, orderId, changedIds)
                    }
                }
            }
        }
    }

    private val clearCallback = object : OrderCallback {
        override fun onError(reason: String) {
            clearSubscription()
        }

        override fun onOrder(snapshot: RowDescriptor) {
            clearSubscription()
        }

        // The unsubscribe reply, success or error, ends the subscription: the request is released
        // (unless a new subscribe has already released it), the command unset, and the listener
        // receives an empty map.
        private fun clearSubscription() {
            val connectionController = ConnectionController.getInstance()
            if (!subscribed) {
                connectionController.sendFyi(requestId)
                requestId = null
            }
            // The command is unset on the calling thread, while clearing the map and notifying the
            // listener wait for the worker.
            connectionController.unsetCommand(createOrdersRequest(null))

            ConnectionController.getInstance().postLoginTaskInstance?.let { worker ->
                worker.post {
                    orderIdToOrderDataMap = null
                    listener.onOrdersUpdated(emptyMap(), null, null)
                }
            }
        }
    }

    fun sendOrderNotifications(orders: List<OrderData>) {
        orders.forEach {
            val ruleFlags = it.getFlags() ?: 0L

            // For example, flags 0x03 always pass, and flags 0x02 pass only while fullUpdates is
            // on; null flags count as 0.
            if ((ruleFlags and 0x01L) != 0L || fullUpdates) {
                ConidExchange.parseConid(it.getConidex()).let { conid ->
                    if (!NumberUtils.isUnset(conid)) {
                        ConnectionController.getInstance().haltContract(
                            conid,
                            it.getContractDetails()
                        )
                    }
                }
            }
        }
    }

    fun createOrdersRequest(callback: OrderCallback?) =
        if (subscriptionKey == null) OrdersCommand(callback) else OrdersCommandLight(
            callback,
            subscriptionKey
        )

    /**
     * Counts non-null legs and stops at two. A list of exactly one entry is true even if that
     * entry is null, [null, leg] is true, [leg, leg] is false and an empty list is false.
     */
    fun hasSingleLeg(requestPacket: BaseRequest): Boolean {
        var index = 0
        if (requestPacket.getLegs().size == 1) {
            return true
        } else {
            requestPacket.getLegs().forEach {
                if (it != null) {
                    index++
                }

                if (index > 1) {
                    return false
                }
            }
        }

        return index == 1
    }

    fun updateOrder(requestPacket: BaseRequest, orders: MutableMap<Long, OrderData>): List<OrderData>? {
        // Throws if the packet carries no order id.
        val orderId = FieldTags.ORDER_ID.getValue(requestPacket)!!
        val orderData = orders[orderId]
        var changedIds: List<OrderData>? = null

        if (orderData == null) {
            logger.log("Update sent for order data that is not in orderIdToOrderDataMap.")
        }

        // A single-leg packet removes the order and sends no notification; otherwise the order is
        // updated or created, and then notified.
        if (hasSingleLeg(requestPacket)) {
            orders.remove(orderId)
        } else {
            // changedIds stays null when the order is created here rather than updated.
            if (orderData != null) {
                orderData.applyUpdate(requestPacket).let { update ->
                    orders[orderId] = update.getOrderData()
                    changedIds = update.getChangedOrders()
                }
            } else {
                OrderData.create(requestPacket).let { order ->
                    orders[order.getOrderId()] = order
                }
            }

            sendOrderNotifications(listOfNotNull(orders[orderId]))
        }

        return changedIds
    }

    fun subscribe(orderListRequestParams: OrderListRequestParams) {
        // Repeated calls are ignored until unsubscribe; the id of the earlier unsubscribe request
        // is released before the new subscribe is sent.
        if (subscribed) return
        subscribed = true

        ConnectionController.getInstance().let { connectionController ->
            connectionController.sendFyi(requestId)
            requestId = connectionController.sendMessage(
                orderListRequestParams.createRequest(subscriptionKey),
                createOrdersRequest(updateCallback)
            )
            // Kept so that unsubscribe can reuse its orderInfoOrderAction.
            requestParams = orderListRequestParams
        }
    }

    fun unsubscribe() {
        // Needs a prior subscribe, because requestParams is read with !! and then cleared.
        if (!subscribed) return
        subscribed = false

        ConnectionController.getInstance().let { connectionController ->
            connectionController.sendFyi(requestId)
            requestId = connectionController.sendMessage(
                OrderListRequestParams.createUnsubscribe(requestParams!!.orderInfoOrderAction)
                    .createRequest(subscriptionKey),
                createOrdersRequest(clearCallback)
            )
            requestParams = null
        }
    }

    interface OrderListListener {
        /**
         * @param orderMap Actual orders information.
         * @param sequenceId Id of the order changed by a single-order update, otherwise null.
         */
        fun onOrdersUpdated(orderMap: Map<Long, OrderData>, sequenceId: Long?, changedIds: List<OrderData>?)
        fun onError(reason: String)

        /** The order request failed: told after onError; a listener that shows the failure overrides it. */
        fun onOrderStatusFailed(reason: String) {}
    }
}
