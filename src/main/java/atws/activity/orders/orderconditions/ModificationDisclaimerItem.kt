/*
 * Model for the modification disclaimer entry, carrying only an id and typed
 * MODIFICATION_DISCLAIMER.
 */
package atws.activity.orders.orderconditions

data class ModificationDisclaimerItem(@get:JvmName("idValue") val id: String) : IConditionItem {
    override fun getId(): String = id

    override fun getItemType() = IConditionItem.ConditionItemType.MODIFICATION_DISCLAIMER
}
