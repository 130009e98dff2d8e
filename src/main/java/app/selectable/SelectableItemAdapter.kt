/*
 * Shows SelectableItem entries as checkbox rows in a ListAdapter that diffs with the item's diff
 * callback. Checking a box writes the new state straight into the item at the holder's current
 * position and then refreshes that row's enabled look. Tapping the row toggles the box, or, if the
 * row is disabled, shows a snackbar with the WATCHLIST_FULL string. Each holder keeps its own
 * disabled flag, set only in applyAvailability, so the row click handler acts on the state from
 * the last bind or check change.
 */
package app.selectable

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView

import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import atws.app.R
import atws.shared.ui.SelectableItem
import atws.shared.util.BaseUIUtil

import app.resources2.ResourceStrings

internal class SelectableItemAdapter : ListAdapter<SelectableItem, SelectableItemAdapter.SelectableViewHolder>(SelectableItem.SelectableItemDiffCallback.instance) {
    /**
     * Created lazily from the first parent's context and reused for every later row.
     */
    private var inflater: LayoutInflater? = null

    inner class SelectableViewHolder(val rootView: View) : RecyclerView.ViewHolder(
        rootView) {
        var disabled = false
        val checkBox: CheckBox = itemView.findViewById(R.id.checkbox)
        val titleView: TextView = itemView.findViewById(R.id.title)
        /**
         * The original background's constant state is kept so enabled rows can get a fresh
         * drawable after the disabled colour replaced it; without a background this is null and
         * enabled rows end up with none.
         */
        private val defaultBackground = itemView.background?.constantState

        init {
            checkBox.setOnCheckedChangeListener { button, b -> onCheckedChanged(this, this@SelectableItemAdapter, button, b) }
            itemView.setOnClickListener { view -> onRowClicked(this, view) }
        }

        private fun onCheckedChanged(holder: SelectableViewHolder, adapter: SelectableItemAdapter, button: CompoundButton, b: Boolean) {
            // This can be NO_POSITION while the holder is not bound to a position, and the check
            // change is then ignored.
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) {
                val item = adapter.getItem(position)
                // The list item is changed in place, so no new list is submitted and the diff
                // callback is not involved.
                item.selected = b
                holder.applyAvailability(item)
            }
        }

        private fun onRowClicked(holder: SelectableViewHolder, view: View) {
            if (!holder.disabled) {
                holder.checkBox.isChecked = !holder.checkBox.isChecked
            } else {
                BaseUIUtil.showSnackbar(holder.itemView.context, holder.itemView, ResourceStrings.getString(R.string.WATCHLIST_FULL), false)
            }
        }

        fun bind(item: SelectableItem) {
            // The listener is attached in init, so if a recycled box held the other state this
            // fires onCheckedChanged, which writes the same value back to the item.
            checkBox.isChecked = item.selected
            titleView.text = item.title
            applyAvailability(item)
        }

        // Rows that are neither selected nor selectable are shown as disabled
        fun applyAvailability(item: SelectableItem) {
            // An item with selectable false and selected true stays enabled so it can still be
            // unchecked; only one that is neither selectable nor selected is disabled.
            if (!item.selectable && !item.selected) {
                disabled = true
                // Blocks direct taps on the box, while the row click handler refuses to toggle
                // because disabled is true.
                checkBox.isClickable = false
                itemView.setBackgroundColor(BaseUIUtil.getColorFromView(itemView, R.attr.fg_disabled))
            } else {
                disabled = false
                checkBox.isClickable = true
                itemView.background = defaultBackground?.newDrawable(itemView.resources)
            }
        }
    }

    fun bindItem(holder: SelectableViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item)
    }

    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectableViewHolder {
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.context)
        }
        val view = inflater!!.inflate(R.layout.selectable_item, parent, false)
        return SelectableViewHolder(view)
    }

    public override fun onBindViewHolder(holder: SelectableViewHolder, position: Int) {
        bindItem(holder, position)
    }
}
