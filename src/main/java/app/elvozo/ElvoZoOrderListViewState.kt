package app.elvozo

import amc.table.ListState

/**
 * The list mixes a header, order items and an optional OCA group record, hence Any.
 */
data class ElvoZoOrderListViewState(
    val itemList: List<Any>,
    val listState: ListState)
