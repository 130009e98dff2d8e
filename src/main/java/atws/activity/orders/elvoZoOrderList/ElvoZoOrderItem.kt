/*
 * A row item for one order in an OCA group, whose flags mark whether it is the group's first or
 * last row.
 */
package atws.activity.orders.elvoZoOrderList

import app.orders.list.OrderData

data class ElvoZoOrderItem(
    override val id: String,
    val orderRecord: OrderData,
    val isFirst: Boolean,
    val isLast: Boolean
) : IElvoZoOrderItem {
    override val itemType: IElvoZoOrderItem.ItemType
        get() = IElvoZoOrderItem.ItemType.OCA_ORDER
}
