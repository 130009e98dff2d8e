/*
 * Renders the fill price, net amount and commission of one trade in a right-aligned column.
 * FillPriceHolder casts each bound row to a TradeRow and passes each value, with the trade's
 * currency, through the shared currency formatter.
 */
package atws.activity.trades.unlimited

import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.resources2.ResourceStrings
import atws.app.R
import atws.shared.ui.table.CellHolder
import atws.shared.ui.table.TableColumn
import model2.ColumnModelBase
import utils.NumberUtils
import utils.SpannableTextUtils

class FillPriceAmtCommColumn(columnId: String, index: Int) :
    TableColumn(columnId, index, Gravity.END, R.id.COLUMN_1, *arrayOf(ResourceStrings.getString(R.string.FILL_PRICE_AMT_COMM))) {

    init {
        setMinWidth(R.layout.unlimited_trades_fillprice_amt_comm_column)
    }

    override fun createViewHolder(view: View): CellHolder {
        return FillPriceHolder(view)
    }

    class FillPriceHolder(view: View) : CellHolder(view) {
        val fillPriceText: TextView = view.findViewById(R.id.fill_price)
        val amountText: TextView = view.findViewById(R.id.amount)
        val commissionText: TextView = view.findViewById(R.id.commission)

        override fun bind(row: ColumnModelBase) {
            bindFillPriceAmtComm(row as UnlimitedTradesRow.TradeRow)
        }

        fun bindFillPriceAmtComm(row: UnlimitedTradesRow.TradeRow) {
            val trade = row.trade

            // The price keeps the trade's own preformatted string, while amount and commission are
            // formatted to two decimals. All three pass false as the last formatter argument,
            // where the P&L cells pass true.
            fillPriceText.text = SpannableTextUtils.helper.formatCurrencyAmount(trade.currency, trade.formattedPrice, false)
            amountText.text = SpannableTextUtils.helper.formatCurrencyAmount(trade.currency, NumberUtils.format(trade.netAmount, 2), false)
            commissionText.text = SpannableTextUtils.helper.formatCurrencyAmount(trade.currency, NumberUtils.format(trade.commission, 2), false)
        }
    }
}
