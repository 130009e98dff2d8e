/*
 * Defines a symbol column for quote tables. Each cell shows the contract symbol, optionally
 * combined with exchange text, a status label and a position indicator. The column picks its
 * minimum-width layout from the global-trader feature flag, sorts by string and creates a
 * SymbolCell per row. On bind, the cell handles only a TableRow whose size flag is false. It adds
 * exchange text only when the record meets FeatureUtils eligibility, then updates the status and
 * position views and the symbol width. getExtra returns the plain symbol for the same rows.
 */
package impact

import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.marketdata.MarketDataField
import app.resources.AppStrings
import app.sort.ValueComparator
import atws.app.R
import atws.shared.ui.table.BaseColumn
import atws.shared.ui.table.CellHolder
import atws.shared.ui.table.ResourceIdsProvider
import atws.shared.ui.table.SymbolExchangeHolder
import atws.shared.ui.table.TableColumn
import atws.shared.ui.table.TableRow
import atws.shared.util.BaseUIUtil
import atws.shared.util.FeatureUtils
import control.AllowedFeatures
import control.Record
import model2.ColumnModelBase
import text.StringUtils

class ContractColumn(key: String?, width: Int) :
    TableColumn(key, width, Gravity.START, R.id.COLUMN_0, AppStrings.getText()), ResourceIdsProvider {
    /**
     * The header text is fetched again on every call rather than kept from construction.
     */
    override fun getHeaderText(): String? =
        AppStrings.getText()

    override fun applyTo(tv: TextView?) {
        if (tv != null) {
            tv.setText(text)
            tv.setGravity(gravity)
        }
    }

    /**
     * Lists the two market data fields tied to this column.
     */
    override fun getResourceIds(): Array<Int> =
        arrayOf(MarketDataField.FIELD_470, MarketDataField.FIELD_10)

    init {
        // The flag is read once at construction, so a later change of the global-trader setting
        // does not change this column's layout.
        setMinWidth(
            if (AllowedFeatures.isGlobalTrader()) R.layout.global_market_data_contract_and_addinfo else R.layout.impact_market_data_contract_and_addinfo
        )
        setDefaultIndex(R.layout.impact_symbol_header_cell)
        setFilter2(ValueComparator.STRING_COMPARATOR)
    }

    override fun createViewHolder(rowView: View?): CellHolder {
        return SymbolCell(rowView)
    }

    class SymbolCell : SymbolExchangeHolder {
        private val rowView: View?
        private val extPositionView: TextView?
        private val positionView: TextView?

        constructor(rowView: View?) : super(rowView) {
            this.rowView = rowView
            this.extPositionView = rowView?.findViewById(R.id.ext_pos_holder)
            this.positionView = rowView?.findViewById(R.id.pos_text)
        }

        override fun bind(tableRow: ColumnModelBase) {
            // Rows that are not TableRow, or whose size flag is set, go to the else branch and get
            // an empty symbol, which clears earlier text.
            if (tableRow is TableRow && !tableRow.size) {
                val table = tableRow as TableRow
                val symbol: String? = table.symbol

                val record = BaseColumn.recordOf(tableRow)
                // Eligibility is false whenever the row has no Record, so such rows show only the
                // plain symbol.
                val hasEligibility = if (record is Record)
                    FeatureUtils.meetsEligibility(
                        record.smartOnly,
                        record.currentExchange,
                        record.secType(),
                        record.currency,
                        record.gcd,
                        record.preferredExchange,
                        tableRow.isSpecial()
                    )
                else false
                // Eligible rows get a spannable made of the symbol and the exchange text; the rest
                // get the symbol passed through StringUtils.notNull to avoid null.
                val s = if (hasEligibility) FeatureUtils.symbolExchangeSpannableForImpact(
                    rowView?.context,
                    symbol, table.getExchangeText(rowView?.context)
                )
                else StringUtils.notNull(symbol)
                setSymbolText(s)
                val extPosition = table.statusText
                if (extPositionView != null) {
                    BaseUIUtil.setStatusLabel(extPositionView, extPosition)
                }
                // Without a Record the position view is hidden; with one, its visibility follows
                // hasPosition() and its text is set either way.
                positionView?.let {
                    if (record is Record) {
                        BaseUIUtil.setVisibleOrGone(positionView, record.hasPosition())
                        positionView.setText(record.positionText())
                    } else {
                        positionView.setVisibility(View.GONE)
                    }
                }
                // The symbol takes full width only when there is no status view or the status text
                // is empty; otherwise room is left for the label.
                BaseUIUtil.setFullWidth(symbolView, extPositionView == null || StringUtils.isEmpty(extPosition))
            } else {
                setSymbolText("")
            }
        }
    }

    override fun getExtra(tableRow: ColumnModelBase): Any? {
        if (tableRow is TableRow && !tableRow.size)
            // Accepts the same rows that bind treats as valid and returns their null-guarded
            // symbol; every other row gives null.
            return StringBuilder(StringUtils.notNull(tableRow.symbol)).toString()
        return null
    }
}
