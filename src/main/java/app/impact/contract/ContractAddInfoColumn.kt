/*
 * Defines a start-aligned table column whose cells show a contract symbol, sometimes followed by
 * its exchange, plus a status label. Each cell is inflated as a ContractCellHolder. Its bind
 * chooses the symbol text, asks FeatureUtils.meetsEligibility whether to append the exchange
 * spannable, and then writes the row's status text into ext_pos_holder when that view exists. The
 * column's title is always taken from AppStrings.getText().
 */
package app.impact.contract

import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.resources.AppStrings
import atws.app.R
import atws.shared.ui.table.ColumnCell
import atws.shared.ui.table.SymbolExchangeHolder
import atws.shared.ui.table.TableColumn
import atws.shared.ui.table.TableRow
import atws.shared.util.BaseUIUtil
import atws.shared.util.FeatureUtils
import control.Record
import model2.ColumnModelBase
import model2.RecordRow
import utils.TextUtil

class ContractAddInfoColumn(columnId: String?, columnType: Int) : TableColumn(columnId, columnType, Gravity.START, R.id.COLUMN_0, AppStrings.getText()) {

    override fun applyTo(view: TextView?) {
        view?.let {
                it.text = getText()
                it.gravity = getGravity()
        }
    }

    override fun getTitle(): String = AppStrings.getText()

    override fun createViewHolder(view: View?): ColumnCell = ContractCellHolder(view)

    init {
        this.minWidth = R.layout.impact_contract_and_addinfo
        this.defaultIndex = R.layout.impact_symbol_header_cell
    }

    class ContractCellHolder(rootView: View?) : SymbolExchangeHolder(rootView) {
        private val view: View? = rootView
        /**
         * This is null when the root view is null or the layout has no ext_pos_holder, and the
         * status step is then skipped.
         */
        private val extPosHolder = rootView?.findViewById<TextView>(R.id.ext_pos_holder)

        override fun bind(row: ColumnModelBase) {
            // A row that is not a TableRow, or that has its size flag set, gets an empty symbol
            // and returns early, so the status label is left untouched.
            if (row !is TableRow || row.size) {
                setSymbolText("")
                return
            }

            // This is null when the row is not a RecordRow. In that case the row's own symbol is
            // used and the non-record eligibility branch below applies.
            val record = (row as? RecordRow)?.record()

            // A record's backend symbol takes precedence over the row's own symbol
            val text: CharSequence = if (record is Record) {
                if (record.impactBackendSymbol() != null) record.impactBackendSymbol() else row.getSymbolOnlyString()
            } else {
                row.getSymbolOnlyString()
            }

            // For a Record, the record's own smartOnly, currency, gcd and preferred exchange feed
            // the eligibility check. When the check passes, buildSizedText joins the symbol with
            // the row's exchange spannable.
            if (record is Record && FeatureUtils.meetsEligibility(record.smartOnly, row.symbolCode, row.exchangeCode, record.currency, record.gcd, record.preferredExchange, row.isSpecial)) {
                val symbolWithExchange = FeatureUtils.buildSizedText(view?.context, text, row.getExchangeSpannable(context2))
                setSymbolText(TextUtil.wrapText(symbolWithExchange))
            }

           else if (record !is Record && FeatureUtils.meetsEligibility(true, row.symbolCode, row.exchangeCode, null, row.statusText, row.label, row.isSpecial)) {
                // A row without a Record passes true in the first position, and its statusText and
                // label in the record-field positions, to the same check. A row that fails both
                // checks shows the wrapped symbol alone.
                val symbolWithExchange = FeatureUtils.buildSizedText(view?.context, text, row.getExchangeSpannable(context2))
                setSymbolText(TextUtil.wrapText(symbolWithExchange))
            } else setSymbolText(TextUtil.wrapText(text))

            // The status label is refreshed on every full bind, whether or not an exchange was
            // appended.
            extPosHolder?.let { textView ->
                row.getStatusText().let {
                    BaseUIUtil.setStatusLabel(textView, it)
                }
            }
        }
    }
}
