package app.elvozo

import amc.table.ListState
import atws.activity.orders.elvoZoOrderList.IElvoZoOrderItem

/**
 * The list mixes a header, order items and an optional OCA group record, all IElvoZoOrderItem rows.
 */
data class ElvoZoOrderListViewState(
    val itemList: List<IElvoZoOrderItem>,
    val listState: ListState)
