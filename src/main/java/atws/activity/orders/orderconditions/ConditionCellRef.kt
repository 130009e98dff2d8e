package atws.activity.orders.orderconditions

/**
 * A row of the order conditions list under its stable reference id. The row item itself is
 * immutable and gets replaced (as the user edits it or market data arrives), while the reference
 * stays the same object that managers keep in their maps and sets.
 */
class ConditionCellRef(val refId: String, var item: IConditionItem) {
    val id: String get() = refId

    fun updateItem(newItem: IConditionItem) {
        item = newItem
    }
}
