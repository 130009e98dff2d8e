/*
 * A RecyclerView adapter that lays out one fixed-width tile per column of a row layout, each tile
 * showing the shared record's value for that column, followed by one trailing tile that opens the
 * column chooser. populateItems must run before the list is shown: it builds the tiles and stores
 * the layout that the trailing tile uses. Each tile position gets its own view type, so every
 * holder is created already bound to one column. Tapping any value tile runs the shared click
 * runnable.
 */
package columns

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import atws.activity.columnchooser.WebAppColumnsChooserActivity
import atws.app.R
import atws.shared.columnchooser.WebAppColumn
import atws.shared.ui.table.ColumnLayout as RowDescriptor
import atws.shared.util.BaseUIUtil
import control.Record
import app.resources2.ResourceStrings
import utils.JsonUtils

class ColumnsAdapter(
    private val activity: Activity,
    private val record: Record,
    private val clickRunnable: Runnable
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val items: MutableList<RecordColumnValue> = mutableListOf()

    // communicate between 'add' button and 'market data' items, hence layout in 'adapter'
    private var layout: RowDescriptor? = null

    /**
     * Tile width is the screen width minus a nav_gap on each side, divided by four; for example, a
     * 1080 px screen with a 24 px gap gives (1080 - 48) / 4 = 258 px.
     */
    private val itemWidth: Int = (BaseUIUtil.getScreenWidth(activity)
            - ResourceStrings.getDimension(R.dimen.nav_gap) * 2) / 4


    /**
     * Replaces every tile with one per layout column, all reading the same record, but does not
     * redraw; call refresh afterwards. The stored layout reaches the trailing tile only when its
     * holder is next created.
     */
    fun populateItems(layout: RowDescriptor) {
        this.layout = layout
        this.items.clear()
        this.items.addAll(layout.webAppColumns().map { col ->
            RecordColumnValue(col as WebAppColumn<*>, record)
        })
    }

    fun refresh() {
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // The trailing tile is always counted, so an empty layout still shows one tile.
        return items.size + 1 // 1 for 'add'
    }

    override fun getItemViewType(position: Int): Int {
        // Value tiles use their position as the view type, and the last position uses
        // Int.MAX_VALUE. For example, 3 columns give a count of 4, types 0, 1 and 2 for the value
        // tiles, and Int.MAX_VALUE at position 3.
        return if (position == itemCount - 1) Int.MAX_VALUE else position
    }

    override fun onBindViewHolder(vh: RecyclerView.ViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        if (viewType != Int.MAX_VALUE) {
            (vh as MarketDataViewHolder).bind(items[position], itemWidth)
            // The holder's column is fixed when the holder is created, so it is kept out of the
            // recycled pool rather than reused for another position.
            vh.setIsRecyclable(false)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == Int.MAX_VALUE) {
            AddColumnViewHolder(activity, parent, layout)
        } else {
            // viewType is used as an index into items, which works because getItemViewType returns
            // the position for every value tile.
            MarketDataViewHolder(parent, items[viewType].webAppColumn(), clickRunnable)
        }
    }

    class MarketDataViewHolder(
        parent: ViewGroup,
        private val column: WebAppColumn<*>,
        private val clickRunnable: Runnable
    ) : RecyclerView.ViewHolder(
        JsonUtils.inflate(parent, R.layout.market_data_item)
    ) {
        private val label: TextView = itemView.findViewById(R.id.market_data_label)
        private val valueHolder: MarketDataValueViewHolder = MarketDataValueViewHolder(column, itemView)

        init {
            itemView.setOnClickListener(::onItemClick)
        }

        fun bind(expanderRow: RecordColumnValue, width: Int) {

            // Add tile padding to right.
            val labelParams = label.layoutParams
            // The label is narrowed by the tile's end padding, so its text stops short of the
            // right edge.
            labelParams.width = width - itemView.paddingEnd
            label.layoutParams = labelParams
            column.applyTo(label)
            // The value holder fills its view from the column and this row.
            valueHolder.update(bindingAdapterPosition, expanderRow)
            label.gravity = Gravity.START

            // Resize tile
            val itemParams = itemView.layoutParams
            itemParams.width = width
            itemView.layoutParams = itemParams
        }

        private fun onItemClick(
            @Suppress("UNUSED_PARAMETER")
            view: View
        ) {
            clickRunnable.run()
        }
    }

    class AddColumnViewHolder(
        activity: Activity,
        parent: ViewGroup,
        layout: RowDescriptor?
    ) : RecyclerView.ViewHolder(
        JsonUtils.inflate(parent, R.layout.add_element_item)
    ) {
        init {
            // If no layout has been populated yet, the trailing tile gets no click listener and
            // does nothing when tapped.
            if (layout != null) {
                itemView.setOnClickListener {
                    // Opens the chooser for the current layout, passing its id and the
                    // customise-metrics title.
                    WebAppColumnsChooserActivity.startActivityForResult(
                        activity,
                        layout,
                        layout.id,
                        ResourceStrings.getString(R.string.CUSTOMIZE_METRICS)
                    )
                }
            }
        }
    }

    companion object
}
