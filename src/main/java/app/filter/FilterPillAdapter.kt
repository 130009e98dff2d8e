/*
 * Shows a list of strings as removable pills in a RecyclerView, with the private items list as the
 * only data the adapter reads positions from. Tapping a pill removes that string and reports it to
 * the filters callback through removeSymbol, clearing empties the list and calls resetSymbols, and
 * replaceItems swaps the whole list without notifying the callback.
 */
package app.filter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import atws.app.R

internal class FilterPillAdapter(private val filterHandler: FiltersCallback) : RecyclerView.Adapter<FilterPillAdapter.FilterPillViewHolder>() {
    /**
     * Created lazily from the first parent's context and reused for every later row.
     */
    private var inflater: LayoutInflater? = null
    private val items = ArrayList<String>()

    inner class FilterPillViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        val titleView: TextView = rootView.findViewById(R.id.title_textview)

        fun bind(item: String) {
            titleView.text = item
            // The listener captures the string rather than the position, so removeItem looks it up
            // by value and, with duplicate strings, removes the first equal entry.
            rootView.setOnClickListener { view -> onPillClicked(this@FilterPillAdapter, item, view) }
        }

        private fun onPillClicked(adapter: FilterPillAdapter, item: String, view: View) {
            adapter.removeItem(item)
        }
    }

    fun clearItems() {
        val size = items.size
        items.clear()
        // Size is read before clear so the range covers every removed row, e.g. three pills notify
        // the range (0, 3).
        notifyItemRangeRemoved(0, size)
        filterHandler.resetSymbols()
    }

    fun bindItem(holder: FilterPillViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item)
    }

    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterPillViewHolder {
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.context)
        }
        val view = inflater!!.inflate(R.layout.filter_pill_item, parent, false)
        return FilterPillViewHolder(view)
    }

    fun removeItem(item: String) {
        val index = items.indexOf(item)
        items.removeAt(index)
        notifyItemRemoved(index)
        filterHandler.removeSymbol(item)
    }

    fun replaceItems(items: List<String>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    public override fun getItemCount(): Int {
        return items.count()
    }

    public override fun onBindViewHolder(holder: FilterPillViewHolder, position: Int) {
        bindItem(holder, position)
    }
}
