/*
 * Shows one price per option-chain row, choosing the ask or the bid price by the column's side,
 * inside a colored bubble. The column subscribes to both price fields, formats the chosen price
 * and creates AskBidPriceCell holders. On each update a cell first stores the row's currency, then
 * lets the base class set the text, then picks the bubble from that same text, so an empty cell
 * loses its bubble. The text color is chosen by selection state first and by side second.
 */
package atws.impact.options

import android.view.Gravity
import android.view.View
import android.widget.TextView

import atws.app.R
import atws.shared.ui.table.ColumnCell
import atws.shared.ui.table.RecordColumn
import atws.shared.ui.table.RecordTextColumn2
import atws.shared.util.BaseUIUtil
import atws.shared.util.ValueFormatter
import app.marketdata.MarketDataField
import control.OrderEntryBase
import control.Record
import model2.ColumnModelBase
import model2.ModelItemBase
import app.resources2.ResourceStrings
import text.StringUtils

class AskBidPriceColumn(name: String?, columnId: Int) : RecordTextColumn2(
    name, columnId, Gravity.CENTER,
    R.id.COLUMN_1,
    *arrayOf(ResourceStrings.getString(R.string.ASK_PRICE), ResourceStrings.getString(R.string.BID_PRICE))
) {

    init {
        setCellLayout(R.layout.impact_change_column_cell)
        setHeaderLayout(R.layout.impact_table_header_cell)
    }

    override fun applyTo(headerTextView: TextView?) {
        headerTextView?.apply {
            text = getHeaderText()
            // Qualified with the column because inside apply a bare gravity would mean the
            // TextView's own property; the column's value is the CENTER passed to the constructor.
            gravity = this@AskBidPriceColumn.getGravity()
        }
    }

    override fun getFieldIds(): Array<Int> =
        arrayOf(MarketDataField.BID_PRICE, MarketDataField.ASK_PRICE)

    /**
     * A row that is not a Record throws ClassCastException here. Any side other than ask or bid
     * yields an empty string, which later means no bubble.
     */
    override fun formatValue(row: OrderEntryBase): String =
        (row as Record).run {
            when (this@AskBidPriceColumn.side()) {
                ImpactOptionChainFragment.askSide() -> askPrice()
                ImpactOptionChainFragment.bidSide() -> bidPrice()
                else -> ""
        }
        }

    /**
     * The column weight is passed as the cell's renderer id.
     */
    override fun createViewHolder(view: View?): ColumnCell = AskBidPriceCell(view, this, weight)

    internal class AskBidPriceCell(val view: View?, val column: AskBidPriceColumn, rendererId: Int) :
        RecordColumn(view, R.id.TEXT, rendererId) {

        // Colors resolve once from the cell view's theme; here ask is red and bid blue.
        val askColor = BaseUIUtil.getAttrColor(view, R.attr.impact_red)
        val bidColor = BaseUIUtil.getAttrColor(view, R.attr.impact_blue)
        val selectedColor = BaseUIUtil.getAttrColor(view, R.attr.colorOnPrimary)
        // Currency of the row being shown, used as the formatting key; it stays null until update
        // sees a ModelItemBase, and it keeps the previous row's value otherwise.
        var itemKey: String? = null

        // Depends on itemKey, so update has to set it before the base update asks for text.
        override fun getRecordText(item: Record?): String =
            if (item != null) ValueFormatter.format(column.formatValue(item), itemKey) else ""

        // Returns 0 when the formatted text is empty. The ask side gets ask drawables, and every
        // other side with text gets bid drawables. Example: bid side, selected row, text "1.25"
        // gives impact_bubble_bid_selected.
        fun getBubbleResource(column: ColumnModelBase): Int {
            val record = RecordTextColumn2.recordOf(column) as Record
            val hasText = StringUtils.isNotEmpty(getRecordText(record))
            return when {
                hasText && this.column.side() == ImpactOptionChainFragment.askSide() -> {
                    if (column.isSelected()) R.drawable.impact_bubble_ask_selected else R.drawable.impact_bubble_ask
                }
                hasText -> {
                    if (column.isSelected()) R.drawable.impact_bubble_bid_selected else R.drawable.impact_bubble_bid
                }
                else -> 0
            }
        }

        // The order matters: currency first, then the text from the base update, then the bubble
        // that is based on that text.
        override fun update(index: Int, column: ColumnModelBase) {
            if (column is ModelItemBase) {
                itemKey = (column.getSource() as ImpactOptionChainSubscription.Row).currency
            }
            super.update(index, column)
            val resourceId: Int = getBubbleResource(column)
            // A zero id clears the background so a recycled view does not keep the bubble of an
            // earlier row.
            if (resourceId != 0)
                getTextView().setBackgroundResource(resourceId)
            else
                getTextView().setBackgroundDrawable(null)
        }

        override fun isAutoScaled() = false

        override fun usesColorCodes() = false

        // Selection wins over side, so a selected ask cell uses colorOnPrimary, not red.
        override fun getDefaultColor(column: ColumnModelBase) =
            when {
                column.isSelected() -> selectedColor
                this.column.side() == ImpactOptionChainFragment.askSide() -> askColor
                else -> bidColor
            }

    }
}
