/*
 * Strike price column for the impact option chain. The column formats a record's strike through
 * formatValue. Each cell instead reads the strike from the chain row behind the table row and
 * formats it with that row's currency. The enclosing CONTENT view is tinted by whether the
 * record's formatted strike reads as a positive number.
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
import atws.shared.util.PriceFormatUtils
import control.OrderEntryBase
import control.Record
import app.marketdata.MarketDataField
import model2.ColumnModelBase
import model2.ModelItemBase
import portfolio.PositionUtils
import app.resources2.ResourceStrings

class ImpactStrikeColumn(name: String, id: Int)
    : RecordTextColumn2(name, id, Gravity.START, R.id.COLUMN_1, *arrayOf(ResourceStrings.getString(R.string.STRIKE_PRICE))) {

    init {
        setMinWidth(R.layout.impact_strike_price_column_cell)
        setDefaultIndex(R.layout.impact_symbol_header_cell)
    }

    override fun applyTo(textView: TextView?) {
        textView?.let {
            textView.text = text
            textView.gravity = gravity
        }
    }

    override fun getFieldIds(): Array<Int> =
        arrayOf(MarketDataField.STRIKE)

    override fun formatValue(record: OrderEntryBase) = (record as Record).strike()

    override fun createViewHolder(view: View?): ColumnCell {
        return ImpactStrikeCell(view, this, weight)
    }

    class ImpactStrikeCell(val
                           itemView: View?,
                           val column: ImpactStrikeColumn,
                           width: Int)
        : TextCellRenderer(itemView, R.id.TEXT, width) {

        val upColor = BaseUIUtil.getColorFromView(itemView, R.attr.impact_ask_background)
        val downColor = ResourceStrings.getColor(R.color.transparent_black)

        /**
         * Looked up from the cell upward, so the tint can reach a container outside the cell view
         * itself. When no such view is found, no background is set.
         */
        val contentView = BaseUIUtil.findViewUpwards(itemView, R.id.CONTENT)

        /**
         * A null record gives an empty string, so the positivity check below sees no positive
         * number and picks downColor.
         */
        override fun getCellText(record: OrderEntryBase?): String = record?.let { column.formatValue(it) } ?: ""

        override fun update(position: Int, tableRow: ColumnModelBase?) {
            if (tableRow is ModelItemBase) {
                var source = tableRow.source
                // The row's source must be an ImpactOptionChainSubscription.Row, since any other
                // source makes this cast throw. Rows that are not ModelItemBase are left
                // untouched.
                val chain = source as ImpactOptionChainSubscription.Row

                val strike = chain.strike()
                val currency = chain.currency()

                getTextView().text = PriceFormatUtils.formatAmount(strike, currency)
                contentView?.setBackgroundColor(if (PositionUtils.isPositiveNumber(getCellText(tableRow.record()))) upColor else downColor)
            }
        }

        override fun isAutoScaled() = false

        override fun usesColorCodes() = false
    }
}
