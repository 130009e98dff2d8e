/*
 * Bundles a cell's chosen trigger method id, if any, with the ids it may choose from.
 */
package atws.activity.orders.orderconditions

class PriceTriggerCondition(
    val cellRefId: String,
    val selectedMethodId: String?,
    val availablePriceTriggerMethodIds: List<String>
)
