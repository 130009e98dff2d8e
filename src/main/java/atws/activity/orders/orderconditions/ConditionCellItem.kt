/*
 * Holds one order-condition cell as a data item that implements IConditionItem; isError and
 * inputCellValueString can change in place, and the other fields change only through copies. The
 * list layer reads its id, view type and visibility through the interface, and the companion check
 * separates a change in market data alone from any other edit.
 */
package atws.activity.orders.orderconditions

data class ConditionCellItem(
    private val id: String,
    val conditionItemRefId: String,
    val groupId: String,
    val isModifyMode: Boolean,
    var isError: Boolean,
    val conditionType: OrderConditionType,
    var inputCellValueString: String?,
    val uiOrderConditionParam: UiOrderConditionParam,
    val marketDataParam: OrderConditionMarketDataParam
) : IConditionItem {

    override fun getId(): String {
        return id
    }

    override fun getItemType(): IConditionItem.ConditionItemType {
        // The view type comes from the condition type, so items with the same condition type share
        // a layout.
        return conditionType.itemViewType()
    }

    override fun isVisible(): Boolean {
        return true
    }

    /** A copy with other market data; every other field stays. */
    fun copyWith(marketDataParam: OrderConditionMarketDataParam) = copy(marketDataParam = marketDataParam)

    companion object {
        // True when both items match in everything except their market data
        fun isOnlyMarketDataChanged(oldItem: ConditionCellItem, newItem: ConditionCellItem): Boolean {
            // The id goes through getId because the property is private; the last test is an
            // inequality, so two fully equal items return false.
            return oldItem.getId() == newItem.getId() &&
                oldItem.conditionItemRefId == newItem.conditionItemRefId &&
                oldItem.groupId == newItem.groupId &&
                oldItem.isModifyMode == newItem.isModifyMode &&
                oldItem.isError == newItem.isError &&
                oldItem.conditionType == newItem.conditionType &&
                oldItem.inputCellValueString == newItem.inputCellValueString &&
                oldItem.uiOrderConditionParam == newItem.uiOrderConditionParam &&
                oldItem.marketDataParam != newItem.marketDataParam
        }
    }
}
