package jaltavio

import android.content.Context
import app.jaltavio.table.OrderRow
import app.jaltavio.table.OrdersListAdapter
import app.jaltavio.table.OrdersTableModel
import app.sort.SortingModel
import atws.activity.base.ActivityHost
import atws.shared.ui.table.ColumnLayout
import java.util.function.Predicate

/**
 * Orders list whose rows refreshRows2() builds: the model's rows, sorted by the sorting model unless
 * skipsSorting(), then narrowed by the row filter. The subscription also asks for the fields that the sorting
 * model's comparator reads (requiredTags()).
 */
open class JaltaVioAdapter(host: ActivityHost, model: OrdersTableModel, layoutId: Int, columnLayout: ColumnLayout) :
    OrdersListAdapter(host, model, layoutId, columnLayout) {

    /** The rows in display order after the last rebuild, before the filter. */
    @JvmField
    var sortedRows: List<*>? = null

    /** Builds the rows for the first time. */
    fun initRows() {
        refreshRows2()
    }

    /** Rebuilds, sorts and filters the rows; true when they were rebuilt. */
    open fun refreshRows2(): Boolean = refreshRows(true, true)

    override fun rebuildRowList() {
        if (skipsSorting()) {
            sortedRows = rows
        } else {
            updateSortingModel()
        }
        cachedRows = sortedRows
    }

    /** True keeps the rows in the model's order. */
    open fun skipsSorting(): Boolean = false

    /** Sorts the rows into sortedRows with the sorting model. */
    open fun updateSortingModel() {
        sortedRows = sortModel.sort(rows)
    }

    open fun createSortingModel(context: Context?): SortingModel = JaltaVioSortingModel(context, this)

    override fun createSortModel(context: Context?): SortingModel = createSortingModel(context)

    @Suppress("UNCHECKED_CAST")
    override fun getRows(): List<OrderRow> = super.getRows() as List<OrderRow>

    @Suppress("UNCHECKED_CAST")
    override fun getVisibleRows(): List<OrderRow>? = super.getVisibleRows() as List<OrderRow>?

    /** Shows only the rows that the filter accepts; null shows every row. */
    fun setFilter(filter: ((OrderRow) -> Boolean?)?) {
        super.setFilter(if (filter == null) null else Predicate<Any?> { row -> filter(row as OrderRow) == true })
    }

    /** The Java form of setFilter; Kotlin callers use the typed one above. */
    @Deprecated("setFilter((OrderRow) -> Boolean?)", level = DeprecationLevel.HIDDEN)
    override fun setFilter(f: Predicate<Any?>?) {
        super.setFilter(f)
    }

    /** The fields of the shown columns and those that the sorting model's comparator reads. */
    override fun subscriptionFields(): SubscriptionFields {
        val fields = super.subscriptionFields()
        val tags = (sortModel as? JaltaVioSortingModel)?.requiredTags() ?: return fields
        val all = ArrayList<Int>(fields.fields())
        for (tag in tags) {
            if (tag != null && !all.contains(tag)) {
                all.add(tag)
            }
        }
        return SubscriptionFields(all, fields.flags())
    }

    /** The sorting model of the orders list: its comparator and the field tags that the comparator reads. */
    open class JaltaVioSortingModel(context: Context?, val adapter: JaltaVioAdapter) :
        OrdersListAdapter.SortedOrdersModel(context, adapter) {

        /** The field tags that the comparator reads beyond those of the shown columns: none for the time order. */
        open fun requiredTags(): Set<Int?> = mutableSetOf()
    }
}
