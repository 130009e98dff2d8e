/*
 * A GFIS_AD condition list item whose equality and identity rest on its id string.
 */
package atws.activity.orders.orderconditions

data class GfisItem(@get:JvmName("idValue") val id: String) : IConditionItem {
    override fun getId(): String = id

    override fun getItemType() = IConditionItem.ConditionItemType.GFIS_AD

    override fun toString() = "GFISItem(id=$id)"
}
