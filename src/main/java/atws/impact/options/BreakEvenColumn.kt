/*
 * Shows an option row's break-even for the column's side as two lines: a formatted main value and
 * a detail value. The column lists its subscribed fields and maps the side to the record's summary
 * or detail break-even. BreakEvenCell fills both TextViews on each update. The currency is stored
 * first so the main value is formatted with it.
 */
package atws.impact.options

import android.view.Gravity
import android.view.View
import android.widget.TextView

import atws.app.R
import atws.shared.ui.table.ColumnCell
import atws.shared.ui.table.RecordTextColumn2
import atws.shared.ui.table.TextCellRenderer
import atws.shared.util.BaseUIUtil
import atws.shared.util.ValueFormatter
import app.marketdata.MarketDataField
import control.OrderEntryBase
import control.Record
import app.resources2.ResourceStrings
import model2.ColumnModelBase
import model2.ModelItemBase
import text.StringUtils

class BreakEvenColumn(name: String?, columnId: Int) : RecordTextColumn2(
    name, columnId, Gravity.START,
    R.id.COLUMN_1,
    *arrayOf(ResourceStrings.getString(R.string.BREAK_EVEN), ResourceStrings.getString(R.string.BREAK_EVEN))
) {
    /**
     * The break-even layout supplies the text1 and text2 views that the cell looks up.
     */
    init {
        setCellLayout(R.layout.impact_column_cell_break_even)
        setHeaderLayout(R.layout.impact_table_header_cell)
    }

    override fun applyTo(headerTextView: TextView?) {
        headerTextView?.apply {
            text = getHeaderText()
            // The column's START gravity is used, qualified so it is not read from the TextView
            // inside apply.
            gravity = this@BreakEvenColumn.getGravity()
        }
    }

    override fun getFieldIds(): Array<Int> =
        arrayOf(
            MarketDataField.FIELD_158,
            MarketDataField.FIELD_567,
            MarketDataField.FIELD_566,
            MarketDataField.FIELD_569,
            MarketDataField.FIELD_10,
        )

    /**
     * Summary value for the primary line; a side that is neither ask nor bid gives an empty
     * string, which hides both lines.
     */
    override fun formatValue(row: OrderEntryBase): String =
        (row as Record).run {
            when (this@BreakEvenColumn.side()) {
                ImpactOptionChainFragment.askSide() -> askBreakEven()
                ImpactOptionChainFragment.bidSide() -> bidBreakEven()
                else -> ""
            }
        }

    /**
     * Detail value for the secondary line, chosen by the same side rule as formatValue but without
     * currency formatting.
     */
    fun getBreakEvenValue(record: OrderEntryBase): String =
        (record as Record).run {
            when (this@BreakEvenColumn.side()) {
                ImpactOptionChainFragment.askSide() -> askBreakEvenDetail()
                ImpactOptionChainFragment.bidSide() -> bidBreakEvenDetail()
                else -> ""
            }
        }

    override fun createViewHolder(view: View?): ColumnCell = BreakEvenCell(view, this, weight)

    internal class BreakEvenCell(view: View?, val column: BreakEvenColumn, rendererId: Int) :
        TextCellRenderer(view, R.id.text1, rendererId) {

        // Currency of the current row, used as the formatting key; it keeps its last value when
        // update gets an item that is not a ModelItemBase.
        var itemKey: String? = null
        // Either view is null when the view or layout lacks it, and every later use goes through
        // safe calls.
        val primaryView = view?.findViewById<TextView>(R.id.text1)
        val secondaryView = view?.findViewById<TextView>(R.id.text2)


        override fun getCellText(item: OrderEntryBase?): String =
            if (item != null) ValueFormatter.format(column.formatValue(item), itemKey) else ""

        // Yields an empty string when no record can be taken from the item.
        fun getSecondaryText(item: ColumnModelBase?): String {
            return RecordTextColumn2.recordOf(item)
                ?.let { column.getBreakEvenValue(it) } ?: ""
        }

        override fun update(index: Int, column: ColumnModelBase) {
            if (column is ModelItemBase) {
                itemKey = (column.getSource() as ImpactOptionChainSubscription.Row).currency
            }
            // Primary text is read after itemKey is set, so it uses this row's currency.
            val firstText = getText(column)
            val secondText = getSecondaryText(column)
            primaryView?.text = StringUtils.notNull(firstText)
            secondaryView?.text = StringUtils.notNull(secondText)
            // Both lines are shown only when there is a break-even value
            BaseUIUtil.setVisibleOrGone(primaryView, StringUtils.isNotEmpty(firstText))
            BaseUIUtil.setVisibleOrGone(secondaryView, StringUtils.isNotEmpty(firstText))
        }
    }
}
