/*
 * Renders the commission cell of a trade row: the commission amount formatted with the trade's
 * currency, with an asterisk appended for sell trades that carry a commission mark. The column
 * supplies a CommissionViewHolder for each cell view. Its bind writes into a single text view and
 * clears that view when the model yields no trade.
 */
package atws.activity.trades

import android.view.Gravity
import android.view.View
import android.widget.TextView
import atws.app.R
import atws.shared.ui.table.CellHolder
import atws.shared.ui.table.ResourceIdsProvider
import atws.shared.ui.table.TableColumn
import columns.ColumnValues
import app.resources2.ResourceStrings
import model2.ColumnModelBase
import utils.SpannableTextUtils

class TradeCommissionColumn : TableColumn(
    15,
    Gravity.END,
    -1,
    *arrayOf(ResourceStrings.getString(R.string.COMM))
), ResourceIdsProvider {

    init {
        setMinWidth(R.layout.custom_commission_cell)
        setDefaultIndex(R.layout.trades_new_header_cell)
    }

    override fun getResourceIds(): Array<Int> = arrayOf(11, 2, 41)

    override fun createViewHolder(view: View?): CellHolder = CommissionViewHolder(view)

    class CommissionViewHolder(view: View?) : CellHolder(view) {
        private val commissionView: TextView? = view?.findViewById(R.id.tvCommission)

        override fun bind(model: ColumnModelBase?) {
            val tradeRow = model as? TradeRow
            val order = tradeRow?.trade()
            // Clears the view before returning, so a reused holder does not keep its previous commission
            // text.
            order ?: run { commissionView?.text = ""; return }

            // Declared as var because marked sell trades replace it with a starred copy further
            // down.
            var commStr: CharSequence = SpannableTextUtils.formatAmount(order.currency, ColumnValues.commission(order))

            commissionView?.also {
                // Marked sell trades get an asterisk after the commission
                if (order.hasCommissionMark() && order.side() == 'S') {
                    // The string template turns the CharSequence into a plain String, so any spans
                    // in the formatted amount are not kept on starred rows.
                    commStr = "$commStr*"
                }
                it.text = commStr
            }
        }
    }
}
