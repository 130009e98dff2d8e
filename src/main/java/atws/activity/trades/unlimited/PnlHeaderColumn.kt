/*
 * Renders the daily P&L total in the P&L cell of a date header row, using the amount the adapter
 * summed for that day and coloring it by sign.
 */
package atws.activity.trades.unlimited

import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.resources2.ResourceStrings
import atws.app.R
import atws.shared.ui.table.CellHolder
import atws.shared.ui.table.TableColumn
import atws.shared.util.BaseUIUtil
import model2.ColumnModelBase
import utils.NumberUtils
import utils.SpannableTextUtils

class PnlHeaderColumn(columnId: String, index: Int) :
    TableColumn(columnId, index, Gravity.END, R.id.COLUMN_1, *arrayOf(ResourceStrings.getString(R.string.P_AND_L_PLAIN))) {

    init {
        setMinWidth(R.layout.unlimited_trades_header_pnl_column)
    }

    override fun createViewHolder(view: View): CellHolder {
        return PnlHeaderHolder(view)
    }

    class PnlHeaderHolder(view: View) : CellHolder(view) {
        val pnlText: TextView = view.findViewById(R.id.text)

        override fun bind(row: ColumnModelBase) {
            bindPnl(row as UnlimitedTradesRow.DateHeaderRow)
        }

        fun bindPnl(row: UnlimitedTradesRow.DateHeaderRow) {
            // Alignment is forced to the view's end on every bind, in line with the column's END
            // gravity.
            pnlText.textAlignment = View.TEXT_ALIGNMENT_VIEW_END

            var formatted = NumberUtils.format(row.amount, 2)
            pnlText.setTextColor(BaseUIUtil.getSignColor(formatted, pnlText.context))
            // A NaN total, which any NaN base P&L in the day's sum produces, leaves the cell
            // blank. The row's label is passed as the currency argument.
            pnlText.text = if (row.amount.isNaN()) "" else SpannableTextUtils.helper.formatCurrencyAmount(row.label, formatted, true)
        }
    }
}
