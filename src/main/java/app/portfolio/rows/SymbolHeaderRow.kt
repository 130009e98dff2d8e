/*
 * Defines the portfolio column for the symbol header cell. The constructor picks the global or
 * Impact contract layout from isGlobalTrader, sorts by string comparison and reports SYMBOL as its
 * only market data field. Each SymbolHeaderViewHolder adds a sized label to the base row text when
 * FeatureUtils.meetsEligibility accepts the row's contract fields. On bind it fills the
 * description, the ext_pos_holder status label and icon visibility. Views are looked up once in
 * the holder's init.
 */
package app.portfolio.rows

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.marketdata.MarketDataField
import app.resources.AppStrings
import app.sort.ValueComparator
import atws.activity.portfolio.PortfolioInstrumentColumn
import atws.app.R
import atws.shared.ui.table.ColumnCell
import atws.shared.ui.table.ContractAddInfoCellLayout
import atws.shared.ui.table.ResourceIdsProvider
import atws.shared.util.BaseUIUtil
import atws.shared.util.FeatureUtils
import control.AllowedFeatures
import app.contracts.ConidExchange
import portfolio.PortfolioItem
import text.StringUtils
import android.app.Activity

open class SymbolHeaderRow(
    title: String?,
    index: Int
) : PortfolioInstrumentColumn(
    title,
    index,
    R.layout.impact_symbol_header_cell,
    if (AllowedFeatures.isGlobalTrader()) R.layout.global_market_data_contract_and_addinfo else R.layout.impact_market_data_contract_and_addinfo,
    AppStrings.getText()
), ResourceIdsProvider {

    init {
        setFilter2(ValueComparator.STRING_COMPARATOR)
    }

    /**
     * A null view is ignored; otherwise it gets the column's text and gravity.
     */
    override fun applyTo(v: TextView?) {
        v?.let {
            v.text = text
            v.gravity = gravity
        }
    }

    override fun getResourceIds(): Array<Int?>? {
        return arrayOf(MarketDataField.SYMBOL)
    }

    override fun createViewHolder(rv: View): ColumnCell {
        return SymbolHeaderViewHolder(rv)
    }

    open inner class SymbolHeaderViewHolder(rootView: View) : PortfolioRowHolder(rootView) {
        /**
         * Each eligibility input may be null, and a null conid counts as not a future option.
         * Example: if meetsEligibility returns true, the result is buildSizedText(context, base
         * text, formatLabel(context2)); otherwise the base text is returned unchanged.
         */
        override fun getRowText(row: PortfolioItem): CharSequence {
            var rowText: CharSequence = super.getRowText(row)
            val conid = row.details?.conid
            val isFutOption = conid?.let { ConidExchange(it).isFutureOption() } ?: false
            val contractDetails = row.details?.smartOnly
            val ibType = row.secType?.code
            val riskClass = row.details?.currency

            if (FeatureUtils.meetsEligibility(
                    contractDetails,
                    row.accountId,
                    ibType,
                    riskClass,
                    row.details?.extPosHolder,
                    row.currencyCode,
                    isFutOption
                )
            ) {
                rowText = FeatureUtils.buildSizedText(root.context, rowText, row.formatLabel(context2)) }

            return rowText
        }

        private val root: View = rootView
        val currencyFlag: ImageView
        /**
         * By default shows the add-info icon when the layout has one and always hides the currency
         * flag; subclasses may override this.
         */
        open fun bindIcons( row: PortfolioItem) {
            icon?.let { BaseUIUtil.setVisibleOrGone(it, true) }
            BaseUIUtil.setVisibleOrGone(currencyFlag, false)
        }

        /**
         * An empty description falls back to the contract's originCode shown on one line, while a
         * real description may wrap over several lines.
         */
        open fun bindDescription( row: PortfolioItem,  descriptionTf: TextView) {
            val description = row.description
            if (StringUtils.isEmpty(description)) {
                showDescription(row.details?.originCode, descriptionTf, true)
            } else {
                showDescription(description, descriptionTf, false)
            }
        }

        /**
         * The update is posted through context2 as an Activity, so it is skipped when context2 is
         * null. Empty text hides the view instead of leaving a blank line.
         */
        fun showDescription( description: String?, descriptionTF: TextView, singleLine: Boolean) {
            (context2 as Activity?)?.runOnUiThread(Runnable {
                if (StringUtils.isNotEmpty(description)) {
                    descriptionTF.visibility = View.VISIBLE
                    descriptionTF.isSingleLine = singleLine
                    descriptionTF.text = description
                } else {
                    descriptionTF.visibility = View.GONE
                }
            })
        }

        /**
         * symbolView takes full width exactly when the layout has no ext_pos_holder view or the
         * row has no extPosHolder text.
         */
        override fun onPositionBound( row: PortfolioItem) {
            descriptionView?.let {  bindDescription(row, it) }
            val extExchange = row.details?.extPosHolder
            extPosHolder?.let {  BaseUIUtil.setStatusLabel(it, extExchange) }
            BaseUIUtil.setFullWidth(
                symbolView,
                extPosHolder == null || StringUtils.isEmpty(extExchange)
            )
            bindIcons(row)
        }

        private val extPosHolder: TextView?
        private val descriptionView: TextView?
        val icon: ContractAddInfoCellLayout?

        init {
            // This block comes after root's initializer in the class body, so it runs after root
            // is set; moving it above root would read an unset value.
            extPosHolder = root.findViewById(R.id.ext_pos_holder)
            descriptionView = root.findViewById(R.id.description)
            icon = root.findViewById(R.id.icon)
            currencyFlag = root.findViewById(R.id.currency_flag)
        }
    }
}
