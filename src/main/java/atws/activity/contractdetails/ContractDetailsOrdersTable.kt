/*
 * Shows a short list of orders on the contract details screen, and adds a "see all" row that has
 * its own layout, view type and row model. Every refresh or change notice reapplies a filter
 * before the base adapter runs. The filter keeps every editable or recurring investment row, up to
 * five first-level orders together with their children, and the other members of the last shown
 * OCA group. After filtering, the OCO group rows of the visible list are updated.
 */
package atws.activity.contractdetails

import android.app.Activity
import android.view.View
import atws.activity.orders.OrderRowUtils
import atws.shared.activity.orders.ContactOrdersListener
import atws.shared.ui.table.ColumnLayout
import atws.shared.ui.table.TableColumn
import atws.shared.ui.table.ColumnCell
import app.jaltavio.table.OrderRow
import app.jaltavio.table.OrdersTableBase
import app.jaltavio.table.RecurringInvestmentRow
import model2.ColumnModelBase
import options.CompactOrdersAdapter
import app.contractdetails.orders.OrderSeeAllRow
import app.contractdetails.orders.SeeAllRowFactory

class ContractDetailsOrdersTable(activity: Activity?, model: OrdersTableBase, listener: ContactOrdersListener, column: TableColumn, i: Int) : CompactOrdersAdapter(activity, model, listener, column, i) {

    /**
     * A row model made only of the see-all factory. It is returned for every see-all row, while
     * other rows use the base adapter's layout.
     */
    @JvmField
    val headerTable: ColumnLayout

    /**
     * The filter is applied at construction, so the first display is already cut down.
     */
    init {
        applyFilter()
        headerTable = ColumnLayout(listOf(SeeAllRowFactory()))
    }

    /**
     * Returns true when the recycled view's cells belong to the other kind of row. That means a
     * see-all holder for a normal order row, or any other holder for a see-all row.
     * `isRowTypeMismatch` treats true as "cannot reuse".
     */
    fun isRecycledViewCompatible(orderRow: OrderRow?, convertView: View): Boolean {
        val cellHolders = convertView.tag as ArrayList<ColumnCell>
        return if (orderRow !is OrderSeeAllRow) {
            cellHolders.any { it is SeeAllRowFactory.SeeAllViewHolder }
        } else {
            cellHolders.any { it !is SeeAllRowFactory.SeeAllViewHolder }
        }
    }

    override fun isRowTypeMismatch(row: ColumnModelBase?, convertView: View): Boolean {
        return isRecycledViewCompatible(row as OrderRow?, convertView)
    }

    override fun getRowViewType(row: ColumnModelBase?): Int {
        return itemViewType(row as OrderRow?)
    }

    override fun getRowLayout(row: ColumnModelBase?): ColumnLayout {
        return getItemRowModel(row as OrderRow?)
    }

    override fun getRowLayoutId(row: ColumnModelBase?): Int {
        return itemLayoutId(row as OrderRow?)
    }

    fun itemLayoutId(row: OrderRow?): Int {
        return if (row is OrderSeeAllRow) {
            OrderSeeAllRow.seeAllRowLayout
        } else {
            super.getRowLayoutId(row)
        }
    }

    fun getItemRowModel(row: OrderRow?): ColumnLayout {
        return if (row is OrderSeeAllRow) {
            headerTable
        } else {
            super.getRowLayout(row)
        }
    }

    /**
     * See-all rows report view type 1, and all other rows use the base adapter's type.
     */
    fun itemViewType(row: OrderRow?): Int {
        return if (row is OrderSeeAllRow) {
            1
        } else {
            super.getRowViewType(row)
        }
    }

    override fun refreshAll() {
        applyFilter()
        super.refreshAll()
    }

    override fun notifyChange() {
        applyFilter()
        super.notifyChange()
    }

    /**
     * The counter, the last OCA group and the map of shown order ids are new on each call. Rows
     * are judged in list order, so a child is shown only if its parent came earlier and was shown.
     * Shown children also use up slots. Example with a limit of 5: A(4), A1(3), B(2), B1(1), C(0)
     * are shown; C1 is shown because its parent was shown, taking the count to -1; D is shown too
     * because it shares C's OCA group; E is hidden.
     */
    override fun applyFilter(): Boolean {
        var ordersLeftToDisplay = MAX_ROW_TO_DISPLAY
        var lastDisplayedFirstLevelOrderOcaGroupId: String? = null

        val orderIdToDisplayedMap = mutableMapOf<Long, Boolean>()
        // Shows the first orders up to the limit, their child orders and the rest of the last shown OCA group
        setFilter { row ->
            val j = row as OrderRow
            // Editable and recurring investment rows always pass and never use up a slot.
            if (j.isEditable() || j is RecurringInvestmentRow) return@setFilter true
            if (j.isChildOrder()) {
                if (orderIdToDisplayedMap.containsKey(j.parentOrderId())) {
                    ordersLeftToDisplay--
                    orderIdToDisplayedMap[j.orderId()] = true
                    return@setFilter true
                }
            } else {
                if (ordersLeftToDisplay > 0) {
                    ordersLeftToDisplay--
                    orderIdToDisplayedMap[j.orderId()] = true
                    lastDisplayedFirstLevelOrderOcaGroupId = j.ocaGroup()
                    return@setFilter true
                } else {
                    // Once the slots are used up, a first-level order is still shown if its OCA
                    // group equals the last shown one. A null last group lets nothing through.
                    lastDisplayedFirstLevelOrderOcaGroupId?.let {
                        if (it == j.ocaGroup()) {
                            orderIdToDisplayedMap[j.orderId()] = true
                            return@setFilter true
                        }
                    }
                }
            }
            false
        }
        // The base filtering runs first so that the OCO update sees the rows that remain.
        val filterHasChanged = super.applyFilter()
        OrderRowUtils.updateOcoGroupRows(filteredRows as List<OrderRow>)
        return filterHasChanged
    }

    companion object {
        private const val MAX_ROW_TO_DISPLAY = 5
    }
}
