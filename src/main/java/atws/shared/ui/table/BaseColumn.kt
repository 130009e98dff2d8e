package atws.shared.ui.table

import android.view.View
import control.OrderEntryBase
import model2.ColumnModelBase

/**
 * A column showing one value of a record (a quote, a position, ...) in a text cell found by its
 * view id. The market data fields the value needs (iconIds, unless getFieldIds is overridden) are
 * requested for the table's rows.
 */
abstract class BaseColumn : RecordTextColumn2 {

    constructor(key: String?, width: Int, gravity: Int, cellId: Int, vararg values: String) : super(key, width, gravity, cellId, *values)

    constructor(width: Int, gravity: Int, cellId: Int, vararg values: String) : super(width, gravity, cellId, *values)

    open val iconIds: Array<Int>
        get() = arrayOf()

    override fun getFieldIds(): Array<Int> = iconIds

    override fun createViewHolder(view: View?): ColumnCell = createCellHolder(view)

    /**
     * By default the cell shows formatValue of the row's record.
     */
    open fun createCellHolder(convertView: View?): CellHolder =
        object : TextCellRenderer(convertView, getViewId(), gravity) {
            override fun getCellText(orderEntryBase: OrderEntryBase): String = formatValue(orderEntryBase) ?: ""
        }

    companion object {
        /** The record of a table row, for Kotlin callers; Java callers reach RecordTextColumn2.recordOf. */
        fun recordOf(row: ColumnModelBase?): OrderEntryBase? = RecordTextColumn2.recordOf(row)
    }
}
