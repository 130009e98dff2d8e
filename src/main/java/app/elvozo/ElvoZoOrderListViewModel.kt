/*
 * Keeps the rows of the order list for one OCA group and publishes them as an
 * ElvoZoOrderListViewState. It subscribes through an OrderListManager, receives order maps through
 * the listener callbacks, and builds a list of a header, order items and an optional group record.
 * Each update runs inside BaseTwsPlatform.invokeLater. An update either rebuilds orderRecords,
 * leaving out the main order from params and setting first and last flags, or replaces one changed
 * order. The state starts as LOADING and moves to LOADED, EMPTY or ERROR.
 */
package app.elvozo

import amc.table.ListState
import app.orders.list.OrderListManager
import app.orders.list.OrderListRequestParams
import app.orders.list.OrderData
import atws.activity.orders.oca.OneCancelsAnotherGroupType
import atws.activity.orders.elvoZoOrderList.HeaderRecord
import atws.activity.orders.elvoZoOrderList.OcaGroupRecord
import atws.activity.orders.elvoZoOrderList.ElvoZoOrderItem
import atws.activity.orders.elvoZoOrderList.IElvoZoOrderItem
import atws.shared.activity.base.ActivityHost
import atws.shared.activity.base.BaseSubscription
import atws.shared.app.BaseTwsPlatform
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ElvoZoOrderListViewModel(
    key: BaseSubscription.SubscriptionKey,
    private val params: ElvoZoOrderListFragmentParams
) : ActivityHost(key), OrderListManager.OrderListListener {

    /**
     * This instance is registered as the listener, so onOrdersUpdated and onError are called back
     * from the manager.
     */
    private val elvoZoController = OrderListManager("pending_oca_order_list", this)
    private val viewStateFlow = MutableStateFlow(ElvoZoOrderListViewState(emptyList(), ListState.LOADING))
    /**
     * The header id is drawn once per view model, so the header row keeps the same identity across
     * every update.
     */
    private val headerRecord = HeaderRecord(UUID.randomUUID().toString())
    /**
     * mutableMapOf keeps insertion order, so the rows show in the order the update map listed its
     * entries.
     */
    private val orderRecords = mutableMapOf<Long, ElvoZoOrderItem>()
    var ocaGroupRecord: OcaGroupRecord? = null

    val viewState: StateFlow<ElvoZoOrderListViewState>
        get() = viewStateFlow

    /**
     * Rows are ordered as the header first, then the order items in map order, then the group
     * record if one exists.
     */
    private fun collectItems(): List<IElvoZoOrderItem> {
        return mutableListOf<IElvoZoOrderItem>().apply {
            add(headerRecord)
            addAll(orderRecords.values)
            ocaGroupRecord?.also { add(it) }
        }
    }

    override fun subscribe() {
        elvoZoController.subscribe(OrderListRequestParams.createAlternate(params.ocaGroupId, params.orderAccount))
    }

    override fun unsubscribe() {
        elvoZoController.unsubscribe()
    }

    override fun onOrdersUpdated(
        newOrderIdToOrderRecordMap: Map<Long, OrderData>,
        mainOrderId: Long?,
        groupHeaders: List<OrderData>?
    ) {
        BaseTwsPlatform.invokeLater {
            // A full rebuild happens when no single order is named or the count differs. For
            // example, 3 stored items and a map of 4 orders cause a rebuild.
            if (mainOrderId == null || newOrderIdToOrderRecordMap.size != orderRecords.size) {
                orderRecords.clear()
                // Position of the main order once it has been passed; the main order itself is not listed
                var mainOrderIndex: Int? = null
                // index counts the skipped main order too. Example with 4 entries: main at index 0
                // gives first=1 and last=3; main at index 3 gives first=0 and last=2 (size-2).
                // If the map holds the main order, until it is passed, both of the last two indices
                // are marked last.
                val containsMainOrder = newOrderIdToOrderRecordMap.values.any { it.orderId == params.mainOrderId }
                // Main orders are detected by order.orderId, while rows are keyed by the map entry
                // key.
                newOrderIdToOrderRecordMap.entries.forEachIndexed { index, (orderId, order) ->
                    val orderIdValue = order.orderId
                    val orderIdStr = orderIdValue.toString()
                    val isMainOrderId = orderIdValue == params.mainOrderId
                    if (isMainOrderId) {
                        mainOrderIndex = index
                        return@forEachIndexed
                    }
                    val isFirstOrderItem = index == 0
                    val isFirstOrderItemAfterMain = index == 1
                    // Before the main order is passed, only index 0 can be first. After it is
                    // passed, only index 1 can be first. For example, with the main order at index
                    // 2, index 0 is first and index 3 is not.
                    val isFirst = if (mainOrderIndex != null) isFirstOrderItemAfterMain else isFirstOrderItem

                    val isLastItem = index == newOrderIdToOrderRecordMap.size - 1
                    val isLastItemAfterMain = index == newOrderIdToOrderRecordMap.size - 2
                    val isLast = if (mainOrderIndex == null && containsMainOrder) isLastItem || isLastItemAfterMain else isLastItem
                    orderRecords[orderId] = ElvoZoOrderItem(
                        id = orderIdStr,
                        orderRecord = order,
                        isFirst = isFirst,
                        isLast = isLast
                    )
                }
            } else {
                // An update of the main order alone changes nothing that is shown
                if (mainOrderId == params.mainOrderId) {
                    return@invokeLater
                }
                // Both lookups assume the named order is present in the new map and already
                // stored. If it is missing, `!!` throws a NullPointerException.
                val order = newOrderIdToOrderRecordMap[mainOrderId]!!
                // The id and the edge flags are carried over, so only the order data of that row
                // changes.
                val existingElvoZoOrderItem = orderRecords[mainOrderId]!!
                orderRecords[mainOrderId] = ElvoZoOrderItem(
                    id = existingElvoZoOrderItem.id,
                    orderRecord = order,
                    isFirst = existingElvoZoOrderItem.isFirst,
                    isLast = existingElvoZoOrderItem.isLast
                )
            }
            // The group type is read from the first order in the map only. If the map is empty or
            // that order has no type, the existing group record stays as it is.
            newOrderIdToOrderRecordMap.values.firstOrNull()?.ocaType()?.also { ocaGroupTypeName ->
                val ocaGroupType: OneCancelsAnotherGroupType = OneCancelsAnotherGroupType.getByCodeName(ocaGroupTypeName)
                val currentOcaGroupRecord = ocaGroupRecord
                if (currentOcaGroupRecord == null) {
                    ocaGroupRecord = OcaGroupRecord(
                        id = UUID.randomUUID().toString(),
                        ocaGroupType = ocaGroupType
                    )
                } else if (currentOcaGroupRecord.ocaGroupType != ocaGroupType) {
                    // copy keeps the same id, so the group row keeps its identity and only its
                    // type changes.
                    ocaGroupRecord = currentOcaGroupRecord.copy(
                        id = currentOcaGroupRecord.id,
                        ocaGroupType = ocaGroupType
                    )
                }
            }
            // The state is EMPTY when no orders other than the main one are stored, even though
            // the header is still in the list.
            viewStateFlow.value = viewStateFlow.value.copy(
                itemList = collectItems(),
                listState = if (orderRecords.isEmpty()) ListState.EMPTY else ListState.LOADED
            )
        }
    }

    override fun onError(reason: String) {
        // The last item list is kept and only the state changes to ERROR.
        BaseTwsPlatform.invokeLater {
            viewStateFlow.value = viewStateFlow.value.copy(listState = ListState.ERROR)
        }
    }
}
