package app.quoteinfo

import androidx.recyclerview.widget.DiffUtil

/**
 * Diff callback of QuoteInfoPermissionBarAdapter: an item is the same when its id is, and
 * unchanged when all its fields are equal.
 */
object AllocationStateStore : DiffUtil.ItemCallback<QuoteInfoPermissionBarItem>() {
    override fun areItemsTheSame(oldItem: QuoteInfoPermissionBarItem, newItem: QuoteInfoPermissionBarItem): Boolean =
        oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: QuoteInfoPermissionBarItem, newItem: QuoteInfoPermissionBarItem): Boolean =
        oldItem == newItem
}
