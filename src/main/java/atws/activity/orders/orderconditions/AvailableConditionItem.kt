/*
 * Model for a condition type offered for adding, with first/last position flags, an optional group
 * and conIdEx, typed AVAILABLE_CONDITION_ITEM.
 */
package atws.activity.orders.orderconditions

data class AvailableConditionItem(
    @get:JvmName("idValue") val id: String,
    val groupId: String?,
    val orderConditionType: OrderConditionType,
    val isFirst: Boolean,
    val isLast: Boolean,
    val conIdEx: String?
) : IConditionItem {
    override fun getId(): String = id

    override fun getItemType() = IConditionItem.ConditionItemType.AVAILABLE_CONDITION_ITEM
}
