package atws.activity.orders.orderconditions

/**
 * groupId and conIdEx may be null; itemType is always AVAILABLE_CONDITION_ITEM.
 */
data class AvailableConditionItem(
    override val id: String,
    val groupId: String?,
    val orderConditionType: OrderConditionType,
    val isFirst: Boolean,
    val isLast: Boolean,
    val conIdEx: String?
) : IConditionItem {
    override val itemType get() = IConditionItem.ConditionItemType.AVAILABLE_CONDITION_ITEM
}
