/*
 * Shows a record's price change with its percent change beneath it, in an end-aligned column
 * sorted through ValueComparator.DOUBLE_COMPARATOR. The column maps Record.change() and
 * changePercent() to the two text views of PriceChangeCellHolder. update reads the row's color
 * code and chooses between a "???" placeholder, two blank lines, or both values colored. The two
 * constructors set the same layouts and sort filter and differ only in how the titles are
 * supplied.
 */
package app.impact.contract

import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.marketdata.MarketDataField
import app.navigation.NavigationHub
import app.sort.ValueComparator
import atws.app.R
import atws.shared.ui.table.ColoredTextColumn
import atws.shared.ui.table.ColumnCell
import atws.shared.ui.table.ColumnDecorations
import atws.shared.ui.table.RecordTextColumn2
import atws.shared.ui.table.TextCellRenderer
import control.OrderEntryBase
import control.Record
import app.resources2.ResourceStrings
import model2.ColumnModelBase
import text.StringUtils

class PriceChangeColumn : RecordTextColumn2 {
    constructor(columnId: String?, columnType: Int) : super(columnId, columnType, Gravity.END, R.id.COLUMN_1, ResourceStrings.getString(R.string.IMPACT_PRICE_CHANGE))  {
        this.minWidth = R.layout.impact_column_cell_double_noprivacy
        this.defaultIndex = R.layout.impact_table_header_cell
        setFilter2(ValueComparator.DOUBLE_COMPARATOR)
    }

    constructor(columnId: String?, columnType: Int, vararg titles: String?) : super(columnId, columnType, Gravity.END, R.id.COLUMN_1, *titles) {
        this.minWidth = R.layout.impact_column_cell_double_noprivacy
        this.defaultIndex = R.layout.impact_table_header_cell
        setFilter2(ValueComparator.DOUBLE_COMPARATOR)
    }


    override fun applyTo(view: TextView?) {
        view?.let {
            it.setText(text)
            it.gravity = gravity
        }
    }

    /**
     * Both fields are listed because the cell shows the absolute change and the percent change
     * together.
     */
    override fun getFieldIds(): Array<Int> = arrayOf(MarketDataField.PRICE_CHANGE, MarketDataField.PRICE_CHANGE_PERCENT)

    /**
     * This and getSecondaryText both cast to Record, so any other OrderEntryBase throws
     * ClassCastException.
     */
    override fun formatValue(record: OrderEntryBase): String? = (record as Record).change()

    fun getSecondaryText(record: OrderEntryBase): String? = (record as Record).changePercent()

    override fun createViewHolder(view: View?): ColumnCell = PriceChangeCellHolder(view, this, weight)

    class PriceChangeCellHolder


    constructor(view: View?, private val column: PriceChangeColumn, width: Int) : TextCellRenderer(view, R.id.text1, width) {
        private val titleView = view?.findViewById<TextView>(R.id.text1)
        private val subtitleView = view?.findViewById<TextView>(R.id.text2)

        // A null record yields an empty string, whereas formatValue can still return null for a
        // real record.
        override fun getCellText(record: OrderEntryBase?): String? = if (record != null) column.formatValue(record) else ""

        fun secondaryTextOf(row: ColumnModelBase?): String? {
            val record = RecordTextColumn2.recordOf(row)
            // This goes through the same record lookup as the icon and text columns, giving an
            // empty string when the row has no record.
            return if (record != null) column.getSecondaryText(record) else ""
        }

        override fun update(position: Int, row: ColumnModelBase) {
            val alignment = getColorCode(row)
            val color = getColorFor(row, alignment)

            // Code 2 shows "???" only while placeholders are disabled; with placeholders enabled
            // it falls through to normal rendering. Code 4 blanks both lines.
            if (alignment == 2 && !this.isPlaceholderEnabled) {
                titleView?.text = "???"
                subtitleView?.setText("")
            } else if (alignment == 4) {
                titleView?.setText("")
                subtitleView?.setText("")
            } else {
                ColumnDecorations.setPips(ColoredTextColumn.asDataItem(row), titleView, getText(row))
                titleView?.setTextColor(color)
                // With code 6 the subtitle takes the title's color. Otherwise its color is derived
                // from the percent text itself through colorFor, independent of the title's code.
                subtitleView?.setTextColor(if (alignment == 6) color else { NavigationHub.getReportIntents().colorFor(secondaryTextOf(row), true) })

                // A null value is shown as an empty string in either line.
                titleView?.let { it.text = StringUtils.nullToEmpty(getText(row)) }
                subtitleView?.let { it.text = StringUtils.nullToEmpty(secondaryTextOf(row)) }
            }

        }
    }
}
