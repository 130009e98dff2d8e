package atws.activity.orders.orderconditions

/**
 * Condition list entry of type INFO_BANNER: a line of information for the user.
 */
data class InfoBannerItem(@get:JvmName("idValue") val id: String, val text: String) : IConditionItem {
    override fun getId(): String = id
    override fun getItemType() = IConditionItem.ConditionItemType.INFO_BANNER
}
