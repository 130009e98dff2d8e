/*
 * Model for an AND/OR connector between conditions, listed as an AND_OR item and exposing its id
 * through getId.
 */
package atws.activity.orders.orderconditions

data class AndOrItem(
    @get:JvmName("idValue") val id: String,
    val conditionItemRefId: String,
    val isAnd: Boolean,
    val isClicked: Boolean,
    val groupId: String,
    val isModifyMode: Boolean,
) : IConditionItem {
    override fun getId(): String = id

    override fun getItemType() = IConditionItem.ConditionItemType.AND_OR
}
