/*
 * Holds an item id with a condition type key and optional values.
 */
package atws.activity.orders.orderconditions

class ConditionTypeRef(val itemId: String, val conditionTypeKey: String, val values: List<*>?)
