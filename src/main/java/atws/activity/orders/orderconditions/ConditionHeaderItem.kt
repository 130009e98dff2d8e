package atws.activity.orders.orderconditions

/**
 * Condition list entry of type HEADER: whether the conditions submit or cancel the order, and
 * whether that choice may be changed.
 */
data class ConditionHeaderItem(
    @get:JvmName("idValue") val id: String,
    val isCancelIf: Boolean,
    val isEditable: Boolean,
    val isModifyMode: Boolean
) : IConditionItem {
    override fun getId(): String = id
    override fun getItemType() = IConditionItem.ConditionItemType.HEADER
}

/** The subscription's name for the header entry. */
typealias OrderConditionsHeaderItem = ConditionHeaderItem
