/*
 * Defines the contracts column for impact portfolio tables, with its own header and cell layouts
 * and the capital-contracts title. Each cell shows the row's details exchange as its main text.
 * Once a position is bound, the cell puts the row's own exchange value into an optional status
 * label.
 */
package atws.impact.options

import android.view.View
import android.widget.TextView
import atws.activity.portfolio.PortfolioInstrumentColumn
import atws.app.R
import atws.shared.ui.table.ColumnCell
import atws.shared.util.BaseUIUtil
import portfolio.PortfolioItem
import app.resources2.ResourceStrings
import text.StringUtils

class ImpactContractColumn(name: String, id: Int)
    : PortfolioInstrumentColumn(name, id, R.layout.impact_symbol_header_cell, R.layout.impact_contract_and_addinfo_zigzag, ResourceStrings.getString(R.string.CAPITAL_CONTRACTS)) {

    override fun applyTo(textView: TextView?) {
        textView?.let {
            textView.text = text
            textView.gravity = gravity
        }
    }

    override fun createViewHolder(view: View): ColumnCell = ImpactContractCell(view)

    inner class ImpactContractCell(itemView: View) : PortfolioRowHolder(itemView) {

        private val extPosHolder: TextView? = itemView.findViewById<TextView>(R.id.ext_pos_holder)

        override fun getRowText(pRow: PortfolioItem): CharSequence? {
            return pRow.details?.exchange
        }

        override fun onPositionBound(pRow: PortfolioItem) {
            val extPos = pRow.exchange
            extPosHolder?.let { BaseUIUtil.setStatusLabel(it, extPos) }
            // Full width is requested when the layout has no ext_pos_holder view or the exchange
            // string is empty, so the value can take the label's space.
            BaseUIUtil.setFullWidth(valueView, extPosHolder == null || StringUtils.isEmpty(extPos))
        }
    }
}
