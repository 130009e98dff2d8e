package atws.activity.orders.orderconditions

/**
 * isTop selects which end of a group this edge marks.
 */
data class GroupVerticalEdgeItem(override val id: String, val isTop: Boolean) : IConditionItem {
    override val itemType = ConditionItemType.GROUP_VERTICAL_EDGE
}
