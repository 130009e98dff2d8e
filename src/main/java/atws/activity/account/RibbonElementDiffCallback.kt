/*
 * Tells DiffUtil how to compare ribbon elements. Two elements are the same item only if their
 * types match. Identified elements also need the same contract id and position. Matching
 * expandable or simple elements are the same item on type alone. Contents are compared with equals
 * on matching element kinds, and mixed kinds never match on identity or contents.
 */
package atws.activity.account

import androidx.recyclerview.widget.DiffUtil

object RibbonElementDiffCallback : DiffUtil.ItemCallback<IRibbonElement>() {
    override fun areItemsTheSame(oldItem: IRibbonElement, newItem: IRibbonElement): Boolean {
        return areElementsTheSame(oldItem, newItem)
    }

    override fun areContentsTheSame(oldItem: IRibbonElement, newItem: IRibbonElement): Boolean {
        return areElementsContentsSame(oldItem, newItem)
    }

    private fun areElementsTheSame(oldItem: IRibbonElement, newItem: IRibbonElement): Boolean {
        if (oldItem.type != newItem.type) {
            return false
        }

        if (oldItem is IdentifiedRibbonElement && newItem is IdentifiedRibbonElement) {
            // Position is part of identity, so an identified element moved to another slot counts
            // as one removal and one insertion, not a move.
            return oldItem.contract.id == newItem.contract.id && oldItem.position == newItem.position
        } else if (oldItem is ExpandableRibbonElement && newItem is ExpandableRibbonElement) {
            // For expandable and simple elements, a matching type is enough for identity; any
            // change shows up only through areContentsTheSame.
            return true
        } else if (oldItem is SimpleRibbonElement && newItem is SimpleRibbonElement) {
            return true
        }

        // Matching types whose elements are of differing or other kinds are never treated as the
        // same item.
        return false
    }

    private fun areElementsContentsSame(oldItem: IRibbonElement, newItem: IRibbonElement): Boolean {
        if (oldItem is IdentifiedRibbonElement && newItem is IdentifiedRibbonElement) {
            return oldItem == newItem
        } else if (oldItem is ExpandableRibbonElement && newItem is ExpandableRibbonElement) {
            return oldItem == newItem
        } else if (oldItem is SimpleRibbonElement && newItem is SimpleRibbonElement) {
            return oldItem == newItem
        }

        // Here a kind mismatch makes DiffUtil treat the item as changed.
        return false
    }
}
