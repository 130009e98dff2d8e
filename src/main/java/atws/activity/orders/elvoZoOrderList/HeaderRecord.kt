package atws.activity.orders.elvoZoOrderList

/** The header row of the group's order list. */
data class HeaderRecord(override val id: String) : IElvoZoOrderItem {
    override val itemType: IElvoZoOrderItem.ItemType
        get() = IElvoZoOrderItem.ItemType.HEADER
}
