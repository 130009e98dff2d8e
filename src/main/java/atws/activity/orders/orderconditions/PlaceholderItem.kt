/*
 * Condition item of PLACEHOLDER type carrying only its own id and a condition item ref id.
 */
package atws.activity.orders.orderconditions

data class PlaceholderItem(
    @get:JvmName("idValue") val id: String,
    val conditionItemRefId: String
) : IConditionItem {
    /**
     * The property getter is renamed idValue so this override can supply the interface's getId.
     */
    override fun getId(): String = id


    override fun getItemType(): IConditionItem.ConditionItemType {
        return IConditionItem.ConditionItemType.PLACEHOLDER
    }
}
