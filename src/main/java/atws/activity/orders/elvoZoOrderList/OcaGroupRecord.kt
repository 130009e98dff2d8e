package atws.activity.orders.elvoZoOrderList

import atws.activity.orders.oca.OneCancelsAnotherGroupType

/** The footer row: how the group's orders react when one of them fills. */
data class OcaGroupRecord(override val id: String, val ocaGroupType: OneCancelsAnotherGroupType) : IElvoZoOrderItem {
    override val itemType: IElvoZoOrderItem.ItemType
        get() = IElvoZoOrderItem.ItemType.FOOTER
}
