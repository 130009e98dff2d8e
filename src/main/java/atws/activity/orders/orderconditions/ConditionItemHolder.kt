/*
 * Wraps one ConditionCellItem, exposed read-only as item.
 */
package atws.activity.orders.orderconditions

class ConditionItemHolder(val item: ConditionCellItem)
