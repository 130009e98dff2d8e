package atws.activity.orders.orderconditions

import androidx.recyclerview.widget.DiffUtil

/**
 * Compares condition list entries: the same entry has the same id and kind. A condition cell whose
 * market data alone changed is rebound with the MARKET_DATA payload.
 */
class ConditionItemDiffCallback : DiffUtil.ItemCallback<IConditionItem>() {

    override fun areItemsTheSame(oldItem: IConditionItem, newItem: IConditionItem) =
        oldItem.getId() == newItem.getId() && oldItem.getItemType() == newItem.getItemType()

    override fun areContentsTheSame(oldItem: IConditionItem, newItem: IConditionItem) = oldItem == newItem

    override fun getChangePayload(oldItem: IConditionItem, newItem: IConditionItem): Any? =
        if (oldItem is ConditionCellItem && newItem is ConditionCellItem &&
            ConditionCellItem.isOnlyMarketDataChanged(oldItem, newItem)
        ) ConditionCellChangePayloadType.MARKET_DATA else null

    companion object {
        @JvmStatic
        val instance = ConditionItemDiffCallback()
    }
}
