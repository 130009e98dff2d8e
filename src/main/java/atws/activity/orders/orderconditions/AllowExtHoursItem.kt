package atws.activity.orders.orderconditions

/**
 * Condition list entry of type ALLOW_EXT_HOURS: whether the conditions may trigger outside regular
 * trading hours; isEnabled tells whether the user may change it.
 */
data class AllowExtHoursItem(
    @get:JvmName("idValue") val id: String,
    val isChecked: Boolean,
    val isEnabled: Boolean
) : IConditionItem {
    override fun getId(): String = id
    override fun getItemType() = IConditionItem.ConditionItemType.ALLOW_EXT_HOURS
}
