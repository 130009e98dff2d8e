/*
 * Holds one selectable list entry with value equality over all four fields, plus a DiffUtil
 * callback that treats entries with the same localId as one item and compares the rest as content.
 */
package atws.shared.ui

import androidx.recyclerview.widget.DiffUtil

class SelectableItem(
    val localId: String,
    val title: String,
    val selectable: Boolean,
    var selected: Boolean
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        } else if (other !is SelectableItem) {
            return false
        } else {
            return if (localId != other.localId) {
                false
            } else if (title != other.title) {
                false
            } else if (selectable != other.selectable) {
                false
            } else {
                selected == other.selected
            }
        }
    }

    /**
     * Mixes the fields with factor 31 in the same order equals compares them; since selected is
     * mutable, toggling it changes the hash, so an item must not be mutated while it is a key in a
     * hash-based collection.
     */
    override fun hashCode(): Int {
        var result = localId.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + (if (selectable) 1 else 0)
        return 31 * result + (if (selected) 1 else 0)
    }

    override fun toString(): String {
        return "SelectableItem(localId=$localId, title=$title, isSelectable=$selectable, isSelected=$selected)"
    }

    class SelectableItemDiffCallback : DiffUtil.ItemCallback<SelectableItem>() {
        override fun areItemsTheSame(oldItem: SelectableItem, newItem: SelectableItem): Boolean {
            return sameItem(oldItem, newItem)
        }

        override fun areContentsTheSame(oldItem: SelectableItem, newItem: SelectableItem): Boolean {
            return sameContents(oldItem, newItem)
        }

        /**
         * Compares localId only, so a change in selection reports a content change rather
         * than a different item. sameContents ignores localId.
         */
        fun sameItem(oldItem: SelectableItem, newItem: SelectableItem): Boolean {
            return oldItem.localId == newItem.localId
        }

        /**
         * Compares title, selection and selectability; DiffUtil asks this only after sameItem has
         * matched localId.
         */
        fun sameContents(oldItem: SelectableItem, newItem: SelectableItem): Boolean {
            return (oldItem.title == newItem.title && oldItem.selected == newItem.selected
                    && oldItem.selectable == newItem.selectable)
        }

        companion object {
            /**
             * One shared callback; it holds no state, so any adapter may reuse it.
             */
            @JvmField
            val instance = SelectableItemDiffCallback()
        }
    }
}
