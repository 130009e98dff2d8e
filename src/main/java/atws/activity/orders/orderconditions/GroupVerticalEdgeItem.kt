/*
 * Marks the top or bottom vertical edge of a condition group, keyed by id.
 */
package atws.activity.orders.orderconditions

data class GroupVerticalEdgeItem(@get:JvmName("idValue") val id: String, val isTop: Boolean) : IConditionItem {
    override fun getId(): String = id

    override fun getItemType() = IConditionItem.ConditionItemType.GROUP_VERTICAL_EDGE
}
