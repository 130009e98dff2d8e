package atws.shared.ui.manageitems

import androidx.recyclerview.widget.DiffUtil

/**
 * Rows are the same row when they are the same item (by id), header (by title) or the reset row.
 */
object ManageableItemDiffCallback : DiffUtil.ItemCallback<IManageableItem>() {

    override fun areItemsTheSame(oldItem: IManageableItem, newItem: IManageableItem): Boolean = when {
        oldItem is ManageableRegularItem && newItem is ManageableRegularItem -> oldItem.id == newItem.id
        else -> oldItem == newItem
    }

    override fun areContentsTheSame(oldItem: IManageableItem, newItem: IManageableItem): Boolean = oldItem == newItem
}
