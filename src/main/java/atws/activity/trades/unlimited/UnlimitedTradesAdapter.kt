/*
 * Builds the unlimited trades table. setTrades turns a trade list into rows: a date header per
 * calendar day carrying that day's summed base P&L, an account header per account run within the
 * day, and one row per trade. Header view types 21 and 22 are inflated here; trade rows go to the
 * base adapter. After setListView, each scroll recomputes the date header positions in the
 * background. When they change, they are stored as extra rows and the layout is invalidated on the
 * main thread.
 */
package atws.activity.trades.unlimited

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.ActivityHost
import atws.app.R
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter
import atws.shared.ui.table.FixedColumnTableLayoutManager
import atws.shared.ui.table.ColumnLayout as Layout
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView
import atws.shared.ui.table.TableLayoutRegistry
import atws.shared.ui.table.UiHost
import atws.shared.util.BaseUIUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model2.ColumnModelBase
import java.util.Calendar
import ws.services.AggTradeDataService

class UnlimitedTradesAdapter(fragment: ActivityHost, currencyRowColor: Int, increaseColor: Int, decreaseColor: Int, layout: Layout) :
    BaseFixedColumnTableRowAdapter(UiHost.FragmentUiHost(fragment), currencyRowColor, increaseColor, decreaseColor, layout) {

    private var recyclerView: OneWayScrollPaceableRecyclerView? = null

    /**
     * Captured only when the list view's layout manager is a FixedColumnTableLayoutManager. It
     * stays null otherwise, which makes the scroll handling a no-op.
     */
    var tableLayoutManager: FixedColumnTableLayoutManager? = null
        private set

    /**
     * Positions of date headers, stored as sorted row index + 1, kept from the header above the
     * first visible row onward. They are returned to the base adapter as its extra rows and are
     * null until set.
     */
    private var dateHeaderPositions: MutableList<Int>? = null

    override fun getScrollCellGroupId(): Int {
        return R.id.row_scrollable
    }

    override fun getRowViewType(row: ColumnModelBase): Int {
        return viewTypeFor(row as UnlimitedTradesRow)
    }

    // View types: 3 = trade row, 22 = account header, 21 = date header
    fun viewTypeFor(item: UnlimitedTradesRow): Int {
        return when (item.rowType) {
            UnlimitedTradesRow.Type.TRADE -> 3
            UnlimitedTradesRow.Type.ACCOUNT_HEADER -> 22
            UnlimitedTradesRow.Type.DATE_HEADER -> 21
        }
    }

    override fun getExtraRows(): MutableList<Int>? {
        return dateHeaderPositions
    }

    fun setDateHeaderPositions(list: MutableList<Int>) {
        dateHeaderPositions = list
    }

    /**
     * Each scroll event launches a new GlobalScope coroutine on the default dispatcher, so header
     * positions are computed off the main thread.
     */
    fun setListView(listView: OneWayScrollPaceableRecyclerView) {
        recyclerView = listView
        val layoutManager = listView.layoutManager
        if (layoutManager is FixedColumnTableLayoutManager) {
            tableLayoutManager = layoutManager
        }
        listView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                tableLayoutManager?.let {
                    GlobalScope.launch {
                        refreshDateHeadersSuspend(it.findFirstVisibleRow())
                    }
                }
            }
        })
    }

    /**
     * Rows follow input order, so trades must already be grouped by day and by account within a
     * day, or headers repeat. Both calendars start at epoch 0, so the first trade from any later
     * day opens a header. Example: day 1 trades for A, A, B and a day 2 trade for A give date, A,
     * trade, trade, B, trade, date, A, trade.
     */
    fun setTrades(trades: List<AggTradeDataService.Trade>, accountId: String?) {
        val result = getRows()
        result.clear()

        val currDate = Calendar.getInstance()
        val tradeDate = Calendar.getInstance()
        currDate.timeInMillis = 0L
        tradeDate.timeInMillis = 0L
        var dateRow: UnlimitedTradesRow.DateHeaderRow? = null
        var currAccount = ""
        var currDaySum = 0.0

        for (trade in trades) {
            tradeDate.time = trade.tradeTime
            // A new calendar day starts a new date header carrying the previous day's sum
            if (currDate.get(Calendar.DAY_OF_YEAR) != tradeDate.get(Calendar.DAY_OF_YEAR) || currDate.get(Calendar.YEAR) != tradeDate.get(Calendar.YEAR)) {
                currDate.time = trade.tradeTime
                if (dateRow != null) {
                    dateRow.amount = currDaySum
                    currDaySum = 0.0
                }
                dateRow = UnlimitedTradesRow.DateHeaderRow(trade.tradeTime, accountId)
                result.add(dateRow)
                currAccount = ""
            }
            if (trade.accountId != currAccount) {
                currAccount = trade.accountId
                result.add(UnlimitedTradesRow.AccountHeaderRow(currAccount))
            }

            // The base-currency sum is written to the day's header only when the next day starts,
            // or after the loop for the last day.
            currDaySum += trade.realizedPnlBase
            result.add(UnlimitedTradesRow.TradeRow(trade))
        }
        if (dateRow != null) {
            dateRow.amount = currDaySum
        }
        notifyDataSetChanged()
    }

    /**
     * Records each date header as index + 1, then marks the last header recorded when reaching the
     * first row whose index is at least visibleIndex - 1. Example: rows date, A, T, T, date, A, T
     * with visibleIndex 5 give [1, 5]; row 4 marks list index 1, so 1 is dropped, leaving [5]. If
     * no row reaches that index, nothing is dropped.
     */
    private suspend fun refreshDateHeadersSuspend(visibleIndex: Int) {
        val dateHeaderPositions = mutableListOf<Int>()
        val displayedRows = sortedRows
        var topDateRowIndex: Int = -1
        for (index in displayedRows.indices) {
            val row = displayedRows[index] as UnlimitedTradesRow
            if (row.rowType == UnlimitedTradesRow.Type.DATE_HEADER) {
                dateHeaderPositions.add(index + 1)
            }
            if (index + 2 > visibleIndex && topDateRowIndex == -1) {
                topDateRowIndex = dateHeaderPositions.size - 1
            }
        }
        // Keep only the date headers from the one above the first visible row onward
        if (topDateRowIndex > 0) {
            for (i in topDateRowIndex - 1 downTo 0) {
                dateHeaderPositions.removeAt(i)
            }
        }
        // List equality compares contents, so an unchanged result skips the main-thread update and
        // relayout.
        if (this.dateHeaderPositions == dateHeaderPositions) return
        withContext(Dispatchers.Main) {
            setDateHeaderPositions(dateHeaderPositions)
            tableLayoutManager?.let {
                it.invalidateLayout()
            }
        }
    }

    /**
     * Both header kinds inflate one header row layout but take their column layout from the
     * registry under their own key. Date headers also get the bg_level_2 background.
     */
    fun createHeaderViewHolder(group: ViewGroup, viewType: Int, layoutKey: String): RecyclerView.ViewHolder {
        val tableLayout = TableLayoutRegistry.getInstance().getOrCreateLayout(layoutKey, "UNLIMITED_TRADES_ROW") as Layout
        val layoutId = R.layout.unlimited_trades_header_row
        var view = inflater.inflate(layoutId, group, false)
        if (viewType == 21) {
            view.setBackgroundColor(BaseUIUtil.getColorFromView(view, R.attr.bg_level_2))
        }

        return createFixedRowHolder(view, tableLayout, viewType)
    }

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            21 -> createHeaderViewHolder(group, viewType, "UNLIMITED_TRADES_DATE_HEADER")
            22 -> createHeaderViewHolder(group, viewType, "UNLIMITED_TRADES_ACCOUNT_HEADER")
            else -> super.onCreateViewHolder(group, viewType)
        }
    }

}
