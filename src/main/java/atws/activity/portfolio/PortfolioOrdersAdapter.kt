/*
 * Backs the portfolio orders table with a filter driven by a local search box and a sort order
 * chosen from PortfolioOrdersSortType. On each refresh the adapter resets its filter, then lets
 * the base adapter rebuild the rows and finally re-sorts the visible rows so OCO groups stay
 * together. The nested sorting model reads the adapter's current sortType both to request the
 * field tags a sort needs and to pick the comparator. Every comparator falls back to the inherited
 * time comparison when a node is expanded, is not an OrderRow, or ties on its own key.
 */
package atws.activity.portfolio

import android.content.Context
import atws.activity.base.ActivityHost
import atws.activity.orders.OrderRowUtils
import atws.app.R
import atws.shared.orders.OrderStatus
import atws.shared.orders.PortfolioOrdersSortType
import atws.shared.persistent.AppConfig
import atws.shared.ui.table.TableLayoutRegistry
import control.Side
import jaltavio.JaltaVioAdapter
import app.jaltavio.table.OrderRow
import app.jaltavio.table.OrdersTableModel
import app.sort.OrderComparator
import app.sort.SortingModel
import app.tagging.FieldTags
import text.StringUtils
import utils.OrderNode

class PortfolioOrdersAdapter(context: ActivityHost, model: OrdersTableModel, val listener: LocalSearchListener) :
    JaltaVioAdapter(context, model, R.layout.portfolio_order_row, TableLayoutRegistry.getPortfolioOrderRowLayout()) {
    /**
     * Starts from the persisted config value; later changes through setSortType are held only in
     * this field.
     */
    private var sortType: PortfolioOrdersSortType = AppConfig.instance.portfolioOrdersSortType()

    init {
        initRows()
    }

    /**
     * Applies conditional filtering to OrderRow objects using listener.currentLocalSearchText
     */
    private fun matchesLocalSearch(row: OrderRow): Boolean {
        val localSearchText: String = listener.currentLocalSearchText()
        // nothing to match
        if (localSearchText.isEmpty()) {
            return true
        }
        // rows of an OCO group other than its parent are not filtered
        if (row.isInOcoGroup() && !row.isOcoParent()) {
            return true
        }
        val textToCompare: MutableSet<String?> = LinkedHashSet()
        if (row.isOcoParent()) {
            // A parent is matched against every description in its group, so typing a child's
            // symbol keeps the whole group visible.
            val ocoRows: List<String> = row.ocoGroupDescriptions()
            textToCompare.addAll(ocoRows)
        } else {
            textToCompare.add(OrderRowUtils.getRowDescription(row))
        }
        // Split query from local search field and match the value against each parsed token
        val searchQueryText: Array<String?> = localSearchText.split(" ").toTypedArray()
        var match = false
        loop@ for (searchText in searchQueryText) {
            // Consecutive spaces yield empty tokens, which are skipped rather than matching
            // everything.
            if (searchText!!.isNotEmpty() && !textToCompare.isEmpty()) {
                for (rowOrderText in textToCompare) {
                    if (rowOrderText!!.startsWith(searchText, true)) {
                        match = true
                        break@loop
                    }
                }
            }
        }
        return match
    }

    override fun refreshRows2(): Boolean {
        // Cleared first so switching search mode off removes a filter left over from an earlier
        // refresh.
        setFilter(null)
        // Apply conditional filtering
        if (listener.isLocalSearchModeEnabled) {
            setFilter { orderRow -> this.matchesLocalSearch(orderRow) }
        }

        // In case filters change, this will call provided filter lambda
        val res: Boolean = super.refreshRows2()

        // Apply sort again to accommodate OCO rows
        visibleRows?.let { OrderRowUtils.updateOcoGroupRows(it) }
        return res
    }

    /**
     * Returning false keeps the base adapter sorting with the comparator chosen by
     * PortfolioSortingModel.
     */
    override fun skipsSorting(): Boolean {
        // Portfolio Orders have their own sorting methods
        return false
    }

    override fun updateSortingModel() {
        // The cast holds because createSortingModel always returns a PortfolioSortingModel, which
        // extends JaltaVioSortingModel.
        sortedRows = OrderRowUtils.sortRowsWithOcoGroups(rows, sortModel as JaltaVioAdapter.JaltaVioSortingModel)
    }

    override fun createSortingModel(context: Context?): SortingModel {
        return PortfolioSortingModel(context, this)
    }

    /**
     * Returns true and refreshes all rows only when the type actually changes; setting the same
     * type is a no-op returning false.
     */
    fun setSortType(sortType: PortfolioOrdersSortType): Boolean {
        var res = false
        if (sortType != this.sortType) {
            this.sortType = sortType
            refreshAll()
            res = true
        }
        return res
    }

    interface LocalSearchListener {
        val isLocalSearchModeEnabled: Boolean
        fun currentLocalSearchText(): String
    }

    internal class PortfolioSortingModel(context: Context?, val ordersAdapter: PortfolioOrdersAdapter) :
        JaltaVioAdapter.JaltaVioSortingModel(context, ordersAdapter) {
        /**
         * Adds the tags the active comparator reads, so symbol sorts get the description fields,
         * status sort the status and side sorts the side; MOST_RECENT needs nothing beyond the
         * base set.
         */
        override fun requiredTags(): MutableSet<Int?> {
            val types: MutableSet<Int?> = super.requiredTags().toMutableSet()
            when (ordersAdapter.sortType) {
                PortfolioOrdersSortType.ALPHABETICAL_SYMBOL, PortfolioOrdersSortType.ALPHABETICAL_SYMBOL_REVERSED -> {
                    types.add(FieldTags.SYMBOL.tag())
                    types.add(FieldTags.UNDERLYING.tag())
                    types.add(FieldTags.CONTRACT_DESCRIPTION.tag())
                    types.add(FieldTags.EXPIRY.tag())
                    types.add(FieldTags.STRIKE.tag())
                    types.add(FieldTags.RIGHT.tag())
                }

                PortfolioOrdersSortType.ORDER_STATUS -> types.add(FieldTags.ORDER_STATUS.tag())
                PortfolioOrdersSortType.BUYS_SELLS, PortfolioOrdersSortType.SELLS_BUYS -> types.add(FieldTags.SIDE.tag())
                else -> {}
            }
            return types
        }

        public override fun createComparator(): OrderComparator {
            val comparator: OrderComparator = when (ordersAdapter.sortType) {
                PortfolioOrdersSortType.MOST_RECENT -> PortfolioOrderComparator()
                PortfolioOrdersSortType.ALPHABETICAL_SYMBOL -> AlphabeticalSymbolComparator(true)
                PortfolioOrdersSortType.ALPHABETICAL_SYMBOL_REVERSED -> AlphabeticalSymbolComparator(false)
                PortfolioOrdersSortType.ORDER_STATUS -> OrderStatusComparator()
                PortfolioOrdersSortType.BUYS_SELLS -> BuysFirstComparator()
                PortfolioOrdersSortType.SELLS_BUYS -> SellsFirstComparator()
            }
            return comparator
        }
    }

    internal open class PortfolioOrderComparator : OrderComparator() {
        /**
         * Order-specific comparison is only done when both nodes are collapsed OrderRows; callers
         * must check this before using asOrder.
         */
        protected fun bothOrders(o1: OrderNode, o2: OrderNode): Boolean {
            return !o1.isExpanded && !o2.isExpanded && o1 is OrderRow && o2 is OrderRow
        }

        /**
         * Unchecked cast; only valid after bothOrders returned true.
         */
        protected fun OrderNode.asOrder() : OrderRow
                = this as OrderRow

    }

    internal class BuysFirstComparator : SideComparator() {
        override fun compareSides(side1: Side, side2: Side): Int {
            // Only reached when the sides differ and both are buy or sell, so side1 alone decides
            // the result.
            return if (side1.isBuy()) -1 else 1
        }
    }

    internal class SellsFirstComparator : SideComparator() {
        override fun compareSides(side1: Side, side2: Side): Int {
            return if (side1.isSell()) -1 else 1
        }
    }

    internal class OrderStatusComparator : PortfolioOrderComparator() {
        override fun compareByTime(o1: OrderNode, o2: OrderNode): Int {
            return if (bothOrders(o1, o2)) {
                // Working orders rank 0, filled 1, inactive 2 and any other status 3; e.g. FILLED
                // against SUBMITTED gives 1 against 0, so the submitted order sorts first.
                val order1Position = statusRank(o1.asOrder().statusId())
                val order2Position = statusRank(o2.asOrder().statusId())
                if (StringUtils.isEqual(order1Position, order2Position)) {
                    super.compareByTime(o1, o2)
                } else {
                    if (order1Position > order2Position) 1 else -1
                }
            } else {
                super.compareByTime(o1, o2)
            }
        }

        private fun statusRank(status: String?): Int {
            return when (status) {
                OrderStatus.PENDING_SUBMIT.id -> 0
                OrderStatus.PRE_SUBMITTED.id -> 0
                OrderStatus.SUBMITTED.id -> 0
                OrderStatus.FILLED.id -> 1
                OrderStatus.INACTIVE.id -> 2
                else -> 3
            }
        }
    }

    private class AlphabeticalSymbolComparator(private val ascending: Boolean) : PortfolioOrderComparator() {
        override fun compareByTime(o1: OrderNode, o2: OrderNode): Int {
            val res: Int
            if (bothOrders(o1, o2)) {
                // Descending order is obtained by swapping the operands rather than negating the
                // result.
                val order2 = if (ascending) o2 else o1
                val order1 = if (ascending) o1 else o2
                res = OrderRowUtils.getRowDescription(order1.asOrder()).compareTo(OrderRowUtils.getRowDescription(order2.asOrder()))
                // The tie-break passes o1 and o2 in their original order, so time ordering is not
                // reversed when the symbol order is.
                if (res == 0) {
                    // Alphabetical order matches. Compare by time.
                    return super.compareByTime(o1, o2)
                }
            } else {
                res = super.compareByTime(o1, o2)
            }
            return res
        }

        /**
         * Equality and hash depend only on direction, so two comparators with the same ascending
         * flag are interchangeable.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            } else if (other?.javaClass != AlphabeticalSymbolComparator::class.java) {
                return false
            }
            val that = other as AlphabeticalSymbolComparator
            return this.ascending == that.ascending
        }

        override fun hashCode(): Int {
            return ascending.hashCode()
        }
    }

    internal abstract class SideComparator : PortfolioOrderComparator() {
        /**
         * Orders with a missing side code, the same side, or neither side being buy or sell are
         * ordered by time.
         */
        override fun compareByTime(o1: OrderNode, o2: OrderNode): Int {
            if (!bothOrders(o1, o2)) {
                return super.compareByTime(o1, o2)
            }
            val side1Code: Char? = o1.asOrder().sideCode()
            val side2Code: Char? = o2.asOrder().sideCode()
            if (side1Code == null || side2Code == null) {
                return super.compareByTime(o1, o2)
            }
            val side1: Side = Side.fromCode(side1Code)
            val side2: Side = Side.fromCode(side2Code)
            if (side1 == side2 || (!isBuyOrSell(side1) && !isBuyOrSell(side2))) {
                return super.compareByTime(o1, o2)
            } else if (isBuyOrSell(side1) && isBuyOrSell(side2)) {
                return compareSides(side1, side2)
            }
            // Exactly one side is buy or sell here; that order sorts ahead of the other.
            return if (isBuyOrSell(side1)) -1 else 1

        }

        private fun isBuyOrSell(side: Side): Boolean {
            return side.isBuy() || side.isSell()
        }

        abstract fun compareSides(side1: Side, side2: Side): Int
    }
}
