package atws.activity.orders.elvoZoOrderList

/**
 * A row of the list of a one-cancels-another group's orders: the header, an order, or the footer
 * with the group type. The item type's id is the adapter's view type.
 */
interface IElvoZoOrderItem {
    val id: String
    val itemType: ItemType

    enum class ItemType(val id: Int) {
        HEADER(0),
        OCA_ORDER(1),
        FOOTER(2)
    }
}
