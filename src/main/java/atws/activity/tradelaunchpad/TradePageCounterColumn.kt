package atws.activity.tradelaunchpad

import androidx.recyclerview.widget.DiffUtil

/**
 * An item of the trade page's counter row: a counter or a separator between counters.
 */
sealed class TradePageCounterColumn(val viewType: Int) {

    enum class Type(val id: Int) {
        TradePageCounter(0),
        Separator(1)
    }

    object Separator : TradePageCounterColumn(Type.Separator.id)
}

/**
 * A counter: its count and name, shown side by side (inline) or one above the other.
 */
data class TradePageCounter(
    val type: TradePageCounterType,
    val count: String,
    val name: String,
    val isInline: Boolean
) : TradePageCounterColumn(TradePageCounterColumn.Type.TradePageCounter.id)

/**
 * The counter values the trade page shows; a null count hides that counter.
 */
data class TableModel(
    val openCount: String?,
    val fillCount: String?,
    val mktCount: String?,
    val investmentCount: String?
)

/**
 * Tells the counter list which items are the same counter and whether its texts changed.
 */
object ContactUsService : DiffUtil.ItemCallback<TradePageCounterColumn>() {
    override fun areItemsTheSame(oldItem: TradePageCounterColumn, newItem: TradePageCounterColumn): Boolean =
        when {
            oldItem is TradePageCounter && newItem is TradePageCounter -> oldItem.type == newItem.type
            else -> oldItem === newItem
        }

    override fun areContentsTheSame(oldItem: TradePageCounterColumn, newItem: TradePageCounterColumn): Boolean =
        oldItem == newItem
}
