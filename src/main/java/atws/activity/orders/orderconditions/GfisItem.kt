package atws.activity.orders.orderconditions

/**
 * Condition list entry of type GFIS_AD. Equality depends only on id.
 */
data class GfisItem(override val id: String) : IConditionItem {
    override val itemType = ConditionItemType.GFIS_AD

    override fun toString() = "GFISItem(id=$id)"
}
