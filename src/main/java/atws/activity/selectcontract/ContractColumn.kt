/*
 * Defines the Instrument column of a contract table, whose cells show the symbol with its
 * exchange, a company logo, a status label and a description. ContractColumn assigns its layouts,
 * declares the market data fields it needs and creates one ContractViewHolder per cell. bind()
 * uses the row's Record when there is one, taking the local symbol for forex, and otherwise the
 * TableRow's own symbol and ConidExchange. loadLogo then requests the logo by conid, and applyLogo
 * sets either the bitmap or the empty-company placeholder.
 */
package atws.activity.selectcontract

import android.graphics.Bitmap
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import app.quotes.QuoteRow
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
import app.resources2.ResourceStrings
import app.contracts.ConidExchange
import app.contracts.SecType
import model2.ColumnModelBase
import model2.RecordRow
import text.StringUtils
import utils.Logger2

class ContractColumn(columnLabel: String?, intColumnInList: Int) : RecordTextColumn2(columnLabel, intColumnInList, Gravity.START, R.id.COLUMN_0, *arrayOf(AppStrings.getText())) {

    /**
     * Layout resource ids for the cell and the header are assigned here through the inherited
     * minWidth and defaultIndex properties.
     */
    init {
        minWidth = R.layout.contract_and_addinfo_with_icon
        defaultIndex = R.layout.table_header_cell
    }

    override fun applyTo(v: TextView?) {
        v?.let {
            it.text = getHeaderText()
            it.gravity = gravity
        }
    }

    override fun getFieldIds(): Array<Int> {
        return arrayOf(MarketDataField.SYMBOL, MarketDataField.SEC_TYPE, MarketDataField.EXTERNAL_POSITION_HOLDER)
    }

    /**
     * Unlike the header text passed to the constructor, this label is the localized INSTRUMENT
     * string.
     */
    override fun getColumnLabel(): String {
        return ResourceStrings.getString(R.string.INSTRUMENT)
    }

    override fun createViewHolder(v: View?): ColumnCell {
        return ContractViewHolder(v)
    }

    class ContractViewHolder(val rowView: View?) : SymbolExchangeHolder(rowView) {

        @JvmField
        val icon = rowView?.findViewById<ImageView>(R.id.icon)
        val extPosHolder = rowView?.findViewById<TextView>(R.id.ext_pos_holder)
        val description = rowView?.findViewById<TextView>(R.id.DESCRIPTION)

        override fun bind(colModelItem: ColumnModelBase) {
            // A cell bound to anything other than a TableRow whose size() check is false just gets
            // an empty symbol.
            if (colModelItem is TableRow && !colModelItem.size()) {
                var ce: ConidExchange? = null
                var symbol: CharSequence
                val mRow: TableRow = colModelItem
                // Safe casts: qRow supplies the description and cRow the Record, and either is
                // null for other row types.
                val qRow = colModelItem as? QuoteRow
                val cRow = colModelItem as? RecordRow

                val record = cRow?.record()
                if (record is Record) {
                    ce = record.conidExchange ?: mRow.conidExchange
                    // Forex contracts show their local symbol and all others their symbol name,
                    // with a null falling back to the row's symbol-only string. Unlike the
                    // abstract column, the exchange text is always added here, with no eligibility
                    // check.
                    val symbolName: String? = if (SecType.isForex(record.secTypeObj())) record.localSymbol else record.symbolName
                    symbol = FeatureUtils.buildSizedText(rowView?.context, symbolName
                            ?: mRow.symbolOnlyString, mRow.getExchangeSpannable(context2))
                } else {
                    ce = mRow.conidExchange
                    symbol = FeatureUtils.buildSizedText(rowView?.context, mRow.symbolOnlyString, mRow.getExchangeSpannable(context2))
                }
                loadLogo(ce, mRow.key)
                setSymbolText(Logger2.toText(symbol))
                extPosHolder?.run { BaseUIUtil.setStatusLabel(this, mRow.statusText) }
                // Set to an empty string when the row is not a QuoteRow or has no description, so
                // a recycled cell loses its old text.
                description?.run { text = qRow?.description ?: "" }
            } else {
                setSymbolText("")
            }
        }

        fun loadLogo(ce: ConidExchange?, ticker: String?) {
            // With no ConidExchange or a null conid the placeholder is set directly; otherwise the
            // loader is keyed by the icon's hash code and calls applyLogo with the result.
            if (ce != null && !StringUtils.isNull(ce.conid())) {
                CompanyLogoLoader.getInstance().loadLogo(ce.conid(), CompanyLogoLoader.CompanyLogoType.WHITE, icon.hashCode()) {
                    applyLogo(this, it)
                }
            } else {
                icon?.setImageResource(R.drawable.logo_empty_company)
            }
        }

        /**
         * A null bitmap from the loader shows the empty-company placeholder instead of leaving the
         * previous image.
         */
        private fun applyLogo(holder: ContractViewHolder, bitmap: Bitmap?) {
            if (bitmap != null) {
                holder.icon?.setImageBitmap(bitmap)
            } else {
                holder.icon?.setImageResource(R.drawable.logo_empty_company)
            }
        }
    }
}
