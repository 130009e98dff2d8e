/*
 * Supplies the base table column that renders a contract cell: a symbol, possibly combined with
 * exchange text, a company logo and a status label. The column declares the market data fields it
 * reads and creates one AbstractContractViewHolder per cell. bind() takes the ConidExchange and
 * symbol from the row's Record when there is one, and from the TableRow otherwise. It then passes
 * the conid to loadLogo, whose loader callback sends the bitmap through applyLogo. Subclasses
 * supply initLayouts, which the base constructor calls.
 */
package atws.activity.selectcontract

import android.graphics.Bitmap
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import app.resources.AppStrings
import atws.app.R
import atws.shared.logos.CompanyLogoLoader
import atws.shared.ui.table.ColumnCell
import atws.shared.ui.table.RecordTextColumn2
import atws.shared.ui.table.SymbolExchangeHolder
import atws.shared.ui.table.TableRow
import atws.shared.util.BaseUIUtil
import atws.shared.util.FeatureUtils
import app.marketdata.MarketDataField
import control.Record
import app.contracts.ConidExchange
import model2.ColumnModelBase
import model2.RecordRow
import text.StringUtils
import utils.Logger2

abstract class AbstractContractColumn(columnLabel: String?, intColumnInList: Int) : RecordTextColumn2(columnLabel, intColumnInList, Gravity.START, R.id.COLUMN_0, *arrayOf(AppStrings.getText())) {

    /**
     * Called from the init block below, so it runs while the base class is being constructed and
     * before any subclass property initializers; implementations must not depend on their own
     * fields yet.
     */
    abstract fun initLayouts()

    init {
        initLayouts()
    }

    override fun applyTo(v: TextView?) {
        v?.run {
            text = getHeaderText()
            gravity = this@AbstractContractColumn.gravity
        }
    }

    /**
     * Symbol, security type and external position holder: the values bind reads and shows.
     */
    override fun getFieldIds(): Array<Int> {
        return arrayOf(MarketDataField.SYMBOL, MarketDataField.SEC_TYPE, MarketDataField.EXTERNAL_POSITION_HOLDER)
    }

    override fun getColumnLabel(): String {
        return AppStrings.getText()
    }

    override fun createViewHolder(v: View?): ColumnCell {
        return AbstractContractViewHolder(v)
    }

    class AbstractContractViewHolder(val rowView: View?) : SymbolExchangeHolder(rowView) {

        /**
         * Exposed as a plain JVM field; applyLogo in the companion writes the logo into it.
         */
        @JvmField
        val icon = rowView?.findViewById<ImageView>(R.id.icon)
        val extPosHolder = rowView?.findViewById<TextView>(R.id.ext_pos_holder)

        override fun bind(colModelItem: ColumnModelBase) {
            // Rows that are not a TableRow, or whose size() check is true, only get a blank
            // symbol.
            if (colModelItem is TableRow && !colModelItem.size()) {
                val mRow: TableRow = colModelItem
                var symbol: CharSequence = mRow.symbolOnlyString
                val cRow = colModelItem as? RecordRow
                val record = cRow?.record()
                var ce: ConidExchange? = null
                // A backing Record takes priority: its conidExchange and backend symbol are used
                // when non-null, and the row's values fill in otherwise.
                if (record is Record) {
                    ce = record.conidExchange ?: mRow.conidExchange
                    symbol = record.impactBackendSymbol() ?: symbol
                    // When the check passes, the symbol and the row's exchange spannable are
                    // combined into one sized text.
                    if (FeatureUtils.meetsEligibility(record.smartOnly, mRow.symbolCode, mRow.key, record.currency, record.gcd, record.preferredExchange, colModelItem.isSpecial())) {
                        symbol = FeatureUtils.buildSizedText(rowView?.context, symbol, mRow.getExchangeSpannable(context2))
                    }
                } else {
                    ce = mRow.conidExchange
                    // Without a Record, the first argument is forced to true, and the row's status
                    // text and label go where the Record path passes gcd and the preferred
                    // exchange.
                    if (FeatureUtils.meetsEligibility(true, mRow.symbolCode, mRow.key, null, mRow.statusText, mRow.label, colModelItem.isSpecial())) {
                        symbol = FeatureUtils.buildSizedText(rowView?.context, symbol, mRow.getExchangeSpannable(context2))
                    }
                }
                loadLogo(ce, mRow.key)
                setSymbolText(Logger2.toText(symbol))
                extPosHolder?.run { BaseUIUtil.setStatusLabel(this, mRow.statusText) }
            } else {
                setSymbolText("")
            }
        }

        private fun loadLogo(ce: ConidExchange?, ticker: String?) {
            // A load is requested only for a non-null conid; otherwise the placeholder is set at
            // once, so a recycled cell without a conid does not keep the previous row's logo.
            if (ce != null && !StringUtils.isNull(ce.conid())) {
                // The icon's hash code is passed as the request key; the callback receives a
                // bitmap or null, and applyLogo handles both.
                CompanyLogoLoader.getInstance().loadLogo(ce.conid(), CompanyLogoLoader.CompanyLogoType.WHITE, icon.hashCode()) {
                    applyLogo(this, it)
                }
            } else {
                icon?.setImageResource(R.drawable.logo_empty_company)
            }
        }

        companion object {
            /**
             * A null bitmap shows the empty-company placeholder.
             */
            fun applyLogo(holder: AbstractContractViewHolder, bitmap: Bitmap?) {
                if (bitmap != null) {
                    holder.icon?.setImageBitmap(bitmap)
                } else {
                    holder.icon?.setImageResource(R.drawable.logo_empty_company)
                }
            }
        }
    }
}
