/*
 * Shows symbol filters as a list of checkable rows and writes each checkbox change straight into
 * the matching SelectableSymbolFilter. setItems copies the given list and redraws every row. bind
 * sets the checkbox from the item, and the listener set once per holder maps the holder's current
 * position back to the item. The items are the same objects the view model holds, so a tick here
 * is what its serializeSelected later reads.
 */
package atws.activity.trades.symbolsearch

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import atws.activity.trades.symbolsearch.SymbolSearchViewModel.SelectableSymbolFilter

class SymbolSearchAdapter : RecyclerView.Adapter<SymbolSearchAdapter.SymbolViewHolder>() {
    private val items: MutableList<SelectableSymbolFilter> = ArrayList()
    /**
     * Created from the first parent's context and reused for every later row.
     */
    private lateinit var inflater: LayoutInflater

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SymbolViewHolder {
        if (!this::inflater.isInitialized) {
            inflater = LayoutInflater.from(parent.context)
        }
        return SymbolViewHolder(inflater.inflate(R.layout.selectable_instrument_item, parent, false))
    }

    override fun onBindViewHolder(holder: SymbolViewHolder, position: Int) = bindFilter(holder, position)

    private fun getFilter(position: Int) = items[position]

    private fun bindFilter(holder: SymbolViewHolder, position: Int) = holder.bind(getFilter(position))

    fun setItems(items: List<SelectableSymbolFilter>) {
        this.items.clear()
        this.items.addAll(items)
        // The whole list is redrawn; there is no per-item diffing.
        notifyDataSetChanged()
    }

    inner class SymbolViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val checkBox: CheckBox = itemView.findViewById(R.id.check_box)
        val symbolText: TextView = itemView.findViewById(R.id.symbol_and_exchange_textview)

        init {
            // Set once per holder; bind changing isChecked also fires this, which only writes the
            // item's own value back to it.
            checkBox.setOnCheckedChangeListener { buttonView, isChecked -> onCheckedChanged(buttonView, isChecked) }
            itemView.setOnClickListener { onItemClick(it) }
        }

        private fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            val index = bindingAdapterPosition
            // NO_POSITION occurs while the holder has no current adapter position, and the change
            // is then not stored.
            if (index != RecyclerView.NO_POSITION) {
                getFilter(index).isSelected = isChecked
            }
        }

        private fun onItemClick(view: View) {
            // Toggling the box fires onCheckedChanged, so a row tap and a box tap update the item
            // the same way.
            checkBox.isChecked = !checkBox.isChecked
        }

        fun bind(symbolFilter: SelectableSymbolFilter) {
            checkBox.isChecked = symbolFilter.isSelected
            symbolText.text = symbolFilter.symbol
        }
    }
}
