/*
 * Defines a start-aligned column for recent contracts whose cells show the row's symbol and a
 * status label, with the exchange appended when FeatureUtils.meetsEligibility accepts the row's
 * record. The two-argument constructor takes its name from AppStrings.getText(), and getTitle
 * returns that same text whatever name was passed in. Unlike ContractAddInfoColumn, the symbol
 * always comes from the row, and a row without a Record never gets an exchange.
 */
package app.impact.contract

import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.resources.AppStrings
import atws.app.R
import atws.shared.ui.table.ColumnCell
import atws.shared.ui.table.RecordTextColumn2
import atws.shared.ui.table.SymbolExchangeHolder
import atws.shared.ui.table.TableColumn
import atws.shared.ui.table.TableRow
import atws.shared.util.BaseUIUtil
import atws.shared.util.FeatureUtils
import control.Record
import model2.ColumnModelBase
import text.StringUtils

class RecentContractColumn(columnId: String, columnType: Int, columnName: String) : TableColumn(columnId, columnType, Gravity.START, R.id.COLUMN_0, columnName) {
    constructor(columnId: String, columnType: Int) : this(columnId, columnType, AppStrings.getText())

    init {
        this.minWidth = R.layout.impact_recent_contract_and_addinfo
        this.defaultIndex = R.layout.impact_symbol_header_cell
    }

    override fun applyTo(view: TextView?) {
        view?.let {
            it.text = text
            it.gravity = gravity
        }
    }

    override fun getTitle(): String = AppStrings.getText()

    override fun createViewHolder(view: View?): ColumnCell = RecentContractCellHolder(view)

    class RecentContractCellHolder(rootView: View?) : SymbolExchangeHolder(rootView) {
        private val view = rootView
        private val extPosHolder = rootView?.findViewById<TextView>(R.id.ext_pos_holder)
        override fun bind(row: ColumnModelBase) {
            // A row that is not a TableRow, or that has its size flag set, shows an empty symbol
            // and leaves the status label unchanged.
            if (row !is TableRow || row.size) {
                setSymbolText("")
                return
            }

            val text = row.getSymbolOnlyString()
            val record = RecordTextColumn2.recordOf(row)
            // Only a Record is checked, using its smartOnly, currency, gcd and preferred exchange.
            // When the check passes, the symbol is joined with the row's exchange spannable.
            if (record is Record && FeatureUtils.meetsEligibility(record.smartOnly, row.symbolCode, row.exchangeCode, record.currency, record.gcd, record.preferredExchange, row.isSpecial)) {
                val symbolWithExchange = FeatureUtils.buildSizedText(view?.context, text, row.getExchangeSpannable(context2))
                setSymbolText(symbolWithExchange)
            }else setSymbolText(StringUtils.nullToEmpty(text))

            // This is null when the layout has no ext_pos_holder, and the status text is then not
            // shown.
            extPosHolder?.let { textView ->
                row.getStatusText().let {
                    BaseUIUtil.setStatusLabel(textView, it)
                }
            }
        }
    }
}
