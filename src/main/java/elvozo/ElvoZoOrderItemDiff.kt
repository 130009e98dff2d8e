package elvozo

import androidx.recyclerview.widget.DiffUtil
import atws.activity.orders.elvoZoOrderList.IElvoZoOrderItem

/**
 * Compares the rows of the pending OCA order list: a row is the same item when its id is, and
 * shows the same when the items are equal.
 */
object ElvoZoOrderItemDiff {

    @JvmField
    val DIFF_CALLBACK: DiffUtil.ItemCallback<IElvoZoOrderItem> = object : DiffUtil.ItemCallback<IElvoZoOrderItem>() {
        override fun areItemsTheSame(oldItem: IElvoZoOrderItem, newItem: IElvoZoOrderItem): Boolean =
            oldItem.id == newItem.id && oldItem.itemType == newItem.itemType

        override fun areContentsTheSame(oldItem: IElvoZoOrderItem, newItem: IElvoZoOrderItem): Boolean =
            oldItem == newItem
    }
}
