/*
 * Portfolio column showing a position's last price on the main line and its local symbol on a
 * second, colored line. Position values come from PositionRecord, while Record rows supply the
 * last price. LastPriceCell fills both AdjustableTextViews on each update, applying pips to the
 * main text first.
 */
package atws.impact.options

import android.view.View
import android.widget.TextView

import atws.app.R
import atws.shared.ui.table.AdjustableTextView
import atws.shared.ui.table.ColoredTextColumn
import atws.shared.ui.table.ColumnDecorations
import atws.shared.util.BaseUIUtil
import app.marketdata.MarketDataField
import control.Record
import app.resources2.ResourceStrings
import model2.ColumnModelBase
import portfolio.PositionRecord
import portfolio.columns.PortfolioColumn
import text.StringUtils

class LastPriceColumn(name: String?, columnId: Int) : PortfolioColumn(
    name, columnId, R.id.COLUMN_1, *arrayOf(ResourceStrings.getString(R.string.LAST))
) {

    init {
        // The double-cell layout provides the text1 and text2 views used by LastPriceCell.
        setCellLayout(R.layout.impact_column_cell_double)
        setHeaderLayout(R.layout.impact_table_header_cell)
    }

    /**
     * Primary cell text comes from position.lastPrice; the secondary text comes from tradingSymbol.
     */
    override fun getPositionValue(position: PositionRecord): String = position.lastPrice

    override fun getFieldIds(): Array<Int> =
        arrayOf(MarketDataField.FIELD_0, MarketDataField.FIELD_87)

    /**
     * Value used for Record rows, as opposed to position rows handled by getPositionValue.
     */
    override fun getRecordValue(row: Record) =
        row.lastPrice()

    override fun applyTo(headerTextView: TextView?) {
        headerTextView?.apply {
            text = getHeaderText()
            gravity = cellGravity()
        }
    }

    internal class LastPriceCell(view: View?, val column: LastPriceColumn, colorScheme: Int) :
        PortfolioColumn.CellHolder(view, R.id.text1, colorScheme) {
        /**
         * Either view may be null, and update uses safe calls throughout.
         */
        val primaryView = view?.findViewById<AdjustableTextView>(R.id.text1)
        val secondaryView = view?.findViewById<AdjustableTextView>(R.id.text2)

        override fun getPrimaryText(item: PositionRecord?) = item?.let { column.getPositionValue(item) } ?: ""

        fun getSecondaryText(item: ColumnModelBase?): String {
            // Empty when no position can be taken from the item.
            val position = PortfolioColumn.positionOf(item)
            return if (position != null) column.getPositionSecondaryText(position) else ""
        }

        override fun update(index: Int, column: ColumnModelBase) {
            // Pips are set from the primary text before the text itself is assigned.
            ColumnDecorations.setPips(ColoredTextColumn.asDataItem(column), primaryView, getText(column))

            primaryView?.text = StringUtils.notNull(getText(column))
            // In-the-money positions get the positive color, all others the negative one
            secondaryView?.setTextColor(
                BaseUIUtil.getChangeColor(if (getSecondaryText(column).equals("ITM")) "1" else "-1", colorScheme()))
            secondaryView?.text = StringUtils.notNull(getSecondaryText(column))
        }
    }

    /**
     * The secondary line is the localSymbol, and the cell compares it against "ITM" to choose its
     * color.
     */
    fun getPositionSecondaryText(position: PositionRecord) = position.localSymbol

    /**
     * The column weight doubles as the color scheme passed to the cell.
     */
    override fun createCell(view: View?): PortfolioColumn.CellHolder = LastPriceCell(view, this, weight)
}
