/*
 * Defines a right-aligned last-price column for quote tables. The column reads the price from a
 * Record and sorts numerically. Each cell first decorates its text view with pips from the row's
 * data item, then lets the base renderer apply text and color codes. Finally it sets a spoken
 * description built from the label and the price.
 */
package impact

import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.marketdata.MarketDataField
import app.sort.ValueComparator
import atws.app.R
import atws.shared.ui.table.BaseColumn
import atws.shared.ui.table.CellHolder
import atws.shared.ui.table.ColoredTextColumn
import atws.shared.ui.table.ColumnDecorations
import atws.shared.ui.table.TextCellRenderer
import control.OrderEntryBase
import control.Record
import app.resources2.ResourceStrings
import model2.ColumnModelBase
import text.StringUtils

class LastPriceColumn(
    key: String?,
    width: Int
) :
    BaseColumn(key, width, Gravity.END, R.id.COLUMN_1, ResourceStrings.getString(R.string.LAST_PRICE)) {
    override fun applyTo(tv: TextView?) {
        if (tv != null) {
            tv.setText(text)
            tv.setGravity(gravity)
        }
    }

    override val iconIds: Array<Int>
        get() = arrayOf(MarketDataField.FIELD_0)

    init {
        setMinWidth(R.layout.impact_column_cell)
        setDefaultIndex(R.layout.impact_table_header_cell)
        setFilter2(ValueComparator.DOUBLE_COMPARATOR)
    }

    override fun formatValue(record: OrderEntryBase) = (record as Record).lastPrice()

    override fun createViewHolder(rowView: View?): CellHolder {
        return LastPriceCell(rowView, this, weight)
    }

    internal class LastPriceCell(
        rowView: View?,
        private val column: LastPriceColumn,
        weight: Int
    ) : TextCellRenderer(rowView, R.id.TEXT, weight) {
        override fun updateTextAndColor(tableRow: ColumnModelBase?, index: Int) {
            // Pip decoration runs before the base renderer's text and color update on the same
            // view.
            ColumnDecorations.setPips(
                ColoredTextColumn.asDataItem(tableRow),
                textView,
                getCellText(tableRow)
            )
            super.updateTextAndColor(tableRow, index)

            // The cell text is computed again after the base update; an empty or null value sets
            // the description to null.
            val txt = getCellText(tableRow)
            textView.setContentDescription(
                if (StringUtils.isNotEmpty(txt)) ResourceStrings.getString(
                    R.string.LAST_PRICE
                ) + " " + txt else null
            )
        }

        /**
         * A null entry gives empty text; any other entry goes through formatValue, which casts it
         * to Record.
         */
        override fun getCellText(a: OrderEntryBase?) = if (a != null) column.formatValue(a) else ""

        override fun isAutoScaled() = false

        override fun usesColorCodes() = true
    }
}
