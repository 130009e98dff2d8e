/*
 * Renders the trade time and realized P&L of one trade in a right-aligned column. PnlHolder casts
 * each bound row to a TradeRow, prints the time with the shared TIME_FORMAT, and shows the P&L in
 * the trade's currency, colored by its sign.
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
import utils.DateUtils2
import utils.NumberUtils
import utils.SpannableTextUtils

class PnlColumn(columnId: String, index: Int) :
    TableColumn(columnId, index, Gravity.END, R.id.COLUMN_2, *arrayOf(ResourceStrings.getString(R.string.P_AND_L_PLAIN))) {

    init {
        setMinWidth(R.layout.unlimited_trades_pnl_column)
    }

    override fun createViewHolder(view: View): CellHolder {
        return PnlHolder(view)
    }

    class PnlHolder(view: View) : CellHolder(view) {
        val timeText: TextView = view.findViewById(R.id.time)
        val pnlText: TextView = view.findViewById(R.id.pnl)

        override fun bind(row: ColumnModelBase) {
            bindPnlRow(row as UnlimitedTradesRow.TradeRow)
        }

        fun bindPnlRow(row: UnlimitedTradesRow.TradeRow) {
            val trade = row.trade

            timeText.text = DateUtils2.TIME_FORMAT.format(trade.tradeTime)

            // Color and text both come from the same two-decimal string. This is the
            // trade-currency P&L, not the base-currency value that date headers sum.
            var formatted = NumberUtils.format(trade.realizedPnl, 2)
            pnlText.setTextColor(BaseUIUtil.getSignColor(formatted, pnlText.context))
            pnlText.text = SpannableTextUtils.helper.formatCurrencyAmount(trade.currency, formatted, true)
        }
    }
}
