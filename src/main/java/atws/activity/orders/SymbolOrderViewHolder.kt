/*
 * Binds a symbol row on order screens: after the base holder updates from the record, the symbol
 * label is rebuilt from the record's description joined with its exchange text, which accounts for
 * overnight trading.
 */
package atws.activity.orders

import android.app.Activity
import android.view.View
import android.widget.TextView
import atws.app.R
import atws.shared.activity.orders.BaseSymbolOrderHolder
import atws.shared.util.BaseUIUtil
import control.Record
import app.contracts.SymbolInfo

class SymbolOrderViewHolder(
    activity: Activity,
    root: View,
    clickListener: View.OnClickListener,
    showChart: Boolean,
    record: Record
) : BaseSymbolOrderHolder(
    activity,
    root,
    clickListener,
    showChart,
    record
) {
    private val symbolView: TextView = root.findViewById(R.id.symbol)

    override fun updateFromRecord(record: Record?) {
        super.updateFromRecord(record)
        // A null record leaves the label with its previous text.
        if (record != null) {
            val primaryText = SymbolInfo.describeRecord(record)
            val secondaryText = BaseUIUtil.getExchangeForDisplayWithOvernightTrading(symbolView.context, record)
            symbolView.text = BaseUIUtil.formatWithSuffix(primaryText, secondaryText)
        }
    }
}
