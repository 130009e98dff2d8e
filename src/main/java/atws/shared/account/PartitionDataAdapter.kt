/*
 * Adapts a list of PartitionDataHolder entries to a single-selection RecyclerView list. The
 * SelectionAdapter base holds the selected item. Each row holder forwards clicks to it and then
 * rebinds every row, so the highlight moves. setPartitions swaps the whole list and redraws it.
 * selectPartition maps an equal, possibly deserialized, value onto the adapter's own instance
 * before selecting it.
 */
package atws.shared.account

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import atws.shared.ui.SelectionAdapter
import resources.LayoutIds
import resources.ViewIds
import text.StringUtils

class PartitionDataAdapter(context: Context?): SelectionAdapter(1, 1, true) {
    private val inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private var partitions: List<PartitionDataHolder> = ArrayList()

    /**
     * Throws for an index outside 0 until getItemCount().
     */
    fun getPartition(index: Int): PartitionDataHolder {
        return  partitions[index]
    }

    fun indexOfPartition(partition: PartitionDataHolder?): Int {
        // Returns -1 when the partition is absent or null, comparing with equals.
        return partitions.indexOf(partition)
    }

    override fun getPosition(item: Any?): Int {
        // Any non-null item that is not a PartitionDataHolder throws ClassCastException here.
        return indexOfPartition(item as PartitionDataHolder?)
    }

    override fun getItem(position: Int): Any? {
        return getPartition(position)
    }

    override fun getItemCount(): Int {
        return partitions.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as PartitionViewHolder
        bindPartitionHolder(holder, position)
    }

    fun bindPartitionHolder(holder: PartitionViewHolder, position: Int) {
        // The base selection state is applied first, and the selected flag is then recomputed by
        // comparing the selected item with this row through equalsSafe.
        super.bindSelectionState(holder, position)
        val partition: PartitionDataHolder = getPartition(position)
        holder.bind(partition, StringUtils.equalsSafe(getSelectedItem(), partition))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PartitionViewHolder {
        val view = inflater.inflate(LayoutIds.partition_item, parent, false)!!
        return PartitionViewHolder(view, this)
    }

    fun setPartitions(partitions: List<PartitionDataHolder>) {
        // The list is kept by reference, not copied, and every row is redrawn.
        this.partitions = partitions
        notifyDataSetChanged()
    }

    fun selectPartition(partition: PartitionDataHolder?) {
        for (value in partitions) {
            // Only the first equal entry is selected, and it is the stored instance rather than
            // the argument. With no match, selectItem is never called.
            if (StringUtils.equalsSafe(value, partition)) {
                selectItem(value)
                break
            }
        }
    }

    class PartitionViewHolder(
        m_content: View,
        adapter: SelectionAdapter?
    ) : SelectionViewHolder(m_content, adapter) {
        val content: View = m_content
        val title: TextView = m_content.findViewById(ViewIds.title)
        val subtitle: TextView = m_content.findViewById(ViewIds.subtitle)
        val icon: ImageView = m_content.findViewById(ViewIds.icon)

        init {
            // The subtitle is always hidden for partition rows.
            subtitle.visibility = View.GONE
            m_content.setOnClickListener {
                onClicked()
                // All rows are rebound after a click, so the previously selected row loses its
                // highlight.
                adapter?.notifyDataSetChanged()
            }
        }

        fun bind(data: PartitionDataHolder, selected: Boolean) {
        }
    }
}
