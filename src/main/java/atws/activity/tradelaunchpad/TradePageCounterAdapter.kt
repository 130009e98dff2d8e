/*
 * Shows the trade page counters and separators in a RecyclerView through a ListAdapter that uses
 * ContactUsService as its item callback. Each item's viewType picks the holder, and only counter
 * holders get data and a click callback. A counter holder has an inline and a stacked layout,
 * shows one per item, and reports clicks with the type it last bound.
 */
package atws.activity.tradelaunchpad

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import utils.inflate

class TradePageCounterAdapter(private val clickListener: TradePageCounterListener?) :
    ListAdapter<TradePageCounterColumn, TradePageCounterAdapter.TradePageCounterViewHolder>(
        ContactUsService
    ) {

    fun bindItem(holder: TradePageCounterViewHolder, position: Int) {
        val item = getItem(position)
        // Separators have nothing to bind; a counter holder assumes its item is a
        // TradePageCounter, as chosen by the view type.
        if (holder is CounterViewHolder) {
            holder.bindCounter(item as TradePageCounter)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TradePageCounterViewHolder {
        return when (viewType) {
            // Without a listener a no-op lambda is passed, so the holder never needs a null check.
            TradePageCounterColumn.Type.TradePageCounter.id -> CounterViewHolder(
                parent,
                clickListener?.let { it::onTradePageCounterClicked } ?: { _: TradePageCounterType -> }
            )
            // Separators and any unknown view type get a SeparatorViewHolder.
            TradePageCounterColumn.Type.Separator.id -> SeparatorViewHolder(parent)
            else -> SeparatorViewHolder(parent)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The item's own viewType must match the ids checked in onCreateViewHolder.
        return getItem(position).viewType
    }

    override fun onBindViewHolder(holder: TradePageCounterViewHolder, position: Int) {
        bindItem(holder, position)
    }

    abstract class TradePageCounterViewHolder(parent: ViewGroup, layoutId: Int) :
        RecyclerView.ViewHolder(parent.inflate(layoutId))

    class SeparatorViewHolder(parent: ViewGroup) :
        TradePageCounterViewHolder(parent, R.layout.trade_page_counter_item_separator)

    class CounterViewHolder(
        parent: ViewGroup,
        onTradePageCounterClicked: (TradePageCounterType) -> Unit
    ) :
        TradePageCounterViewHolder(parent, R.layout.trade_page_counter_item_counter) {

        private val inlineContainer: ViewGroup = itemView.findViewById(
            R.id.tradePageCounterContainerInline
        )
        private val inlineCount: TextView = itemView.findViewById(R.id.tvCountInline)
        private val inlineName: TextView = itemView.findViewById(R.id.tvNameInline)

        private val stackedContainer: ViewGroup = itemView.findViewById(R.id.tradePageCounterContainerStacked)
        private val stackedCount: TextView = itemView.findViewById(R.id.tvCountStacked)
        private val stackedName: TextView = itemView.findViewById(R.id.tvNameStacked)

        /**
         * Stays null until the first bind, so clicks before then do nothing.
         */
        private var currentType: TradePageCounterType? = null

        init {
            // Set once; each click reads currentType at click time, so a recycled holder reports
            // the item bound last.
            inlineContainer.setOnClickListener { currentType?.let { onTradePageCounterClicked(it) } }
            stackedContainer.setOnClickListener { currentType?.let { onTradePageCounterClicked(it) } }
        }

        fun bindCounter(item: TradePageCounter) {
            // Only one layout is visible per item; the other is GONE so it takes no space.
            if (item.isInline) {
                inlineContainer.visibility = View.VISIBLE
                stackedContainer.visibility = View.GONE
                inlineCount.setTexts(inlineName, item)
            } else {
                stackedContainer.visibility = View.VISIBLE
                inlineContainer.visibility = View.GONE
                stackedCount.setTexts(stackedName, item)
            }
            currentType = item.type
        }
        /**
         * The receiver gets the count and the argument gets the name.
         */
        private fun TextView.setTexts(name: TextView, item: TradePageCounter) {
            this.text = item.count
            name.text = item.name
        }
    }
}
