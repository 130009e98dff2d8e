/*
 * A contract details position section that reuses the base position fragment but supplies its own
 * layouts, header view model class and row wrappers. The base asks for a partition wrapper or a
 * position wrapper, and the two inner wrappers here make the same choices. P&L stays hidden, there
 * is no average price row, and amounts are formatted with the record's currency. Realized P&L
 * shows only when it is non-zero, and each label/value pair is grouped for accessibility. The
 * section descriptor and title come from a holder built from the arguments on attach, so both are
 * null before attach.
 */
package atws.impact.contractdetails3.sections

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import atws.activity.contractdetails.BottomSheetToHeaderViewModel
import atws.activity.contractdetails.ContractDetailsActUtils
import atws.activity.contractdetails.ContractDetailsBasePositionFragment
import atws.app.R
import atws.impact.contractdetails3.config.SectionConfig
import atws.shared.util.AccessibilityHelper
import atws.shared.util.BaseUIUtil
import atws.shared.util.FeatureUtils
import contractdetails.SectionView
import control.Record
import options.PrivacyCountView
import portfolio.PositionUtils
import app.contractdetails.sheet.ButtonsDecoration
import app.contractdetails.sheet.SectionDescriptorHolder

class ContractDetails3PositionFragment :
    ContractDetailsBasePositionFragment<ContractDetailsBasePositionFragment.PositionSubscription, BottomSheetToHeaderViewModel>(),
    ContractDetailsSection {

    companion object {
        /**
         * Maps each row container id to its label id and value id. Every container found in a
         * wrapper's view becomes focusable and gets an ordered accessibility delegate over that
         * pair, so a new row needs an entry here to be announced as one item.
         */
        private val itemGroupsAccessibility = mapOf(
            R.id.unrealized_pnl_container to listOf(R.id.unrealized_pnl_label, R.id.unrl_pnl),
            R.id.total_return_container to listOf(R.id.total_return_label, R.id.pnl_perc),
            R.id.mkt_value_container to listOf(R.id.mkt_value_label, R.id.mkt_val),
            R.id.cost_bases_container to listOf(R.id.cost_basis_label, R.id.cst_bas),
            R.id.realized_pnl_container to listOf(R.id.realized_pnl_label, R.id.rrl_pnl)
        )

        private fun View.applyItemGroupsAccessibility() {
            itemGroupsAccessibility.forEach { (container, labelAndVal) ->
                findViewById<View?>(container)?.apply {
                    isFocusable = true
                    AccessibilityHelper.setOrderedAccessibilityDelegate(this, labelAndVal)
                }
            }
        }
    }

    /**
     * Built on attach from the fragment arguments; until then sectionData() and sectionName()
     * return null.
     */
    private var fragLogic: SectionDescriptorHolder? = null
    private var container: SectionView? = null

    override fun headerViewModelClass(): Class<BottomSheetToHeaderViewModel> =
        BottomSheetToHeaderViewModel::class.java

    override fun positionHolderLayoutId(): Int = R.layout.contract_details_3_position_wrapper

    override fun partitionHeaderLayoutId(): Int = R.layout.contract_details_3_partition_header

    override fun partitionHolderLayoutId(): Int = R.layout.contract_details_3_partition_holder

    override fun loggerName(): String = "ContractDetails3PositionFragment"

    override fun createPartitionWrapper(parent: View, inflater: LayoutInflater, allocationId: String): PositionWrapper {
        // The wrapper is built with the fragment's layoutInflater property rather than the
        // inflater argument.
        return DetailsPartitionWrapper(parent, layoutInflater, allocationId)
    }

    override fun createPositionWrapper(parent: View, inflater: LayoutInflater): PositionWrapper {
        return DetailsPositionWrapper(parent, layoutInflater)
    }

    override fun buttonsDecoration() = ButtonsDecoration()

    override fun sectionData(): SectionConfig? = fragLogic?.sectionDescriptor

    override fun setContainer(container: SectionView) {
        this.container = container
    }

    override fun sectionName(): String? = fragLogic?.sectionTitle

    override fun onAttachGuarded(context: Context) {
        super.onAttachGuarded(context)
        // Must run before any section query, because the holder takes its descriptor and title
        // from the arguments.
        fragLogic = SectionDescriptorHolder(arguments)
    }

    // Shows the value and its label only while the value is non-zero
    class LabelledViewWrapper(container: View?, containerId: Int, labelId: Int) :
        ViewWrapper(container, containerId) {

        val labelTextView = container?.findViewById<TextView>(labelId)

        override fun setText(text: CharSequence?) {
            // The check runs on the string form of the text, so a null text reaches isNonZero as
            // the string "null".
            val shouldBeVisible = PositionUtils.isNonZero(text.toString())

            // Visibility is changed only when it differs from the target. A missing label counts
            // as hidden here.
            if ((labelTextView?.isVisible == true) != shouldBeVisible) BaseUIUtil.setVisible(labelTextView, shouldBeVisible)

            // countView, inherited from PrivacyCountView, follows the same rule; a null one counts
            // as hidden.
            val label = countView
            val labelVisible = label?.isVisible ?: false

            if (labelVisible != shouldBeVisible) BaseUIUtil.setVisible(label, shouldBeVisible)

            // For a zero value the base setText is skipped, so the hidden view keeps its previous
            // text.
            if (shouldBeVisible) super.setText(text)
        }
    }

    open class ViewWrapper(
        container: View?,
        containerId: Int
    ) : PrivacyCountView(container, containerId, null) {

        /**
         * Empty override, so icon updates requested by the base never change these rows.
         */
        override fun setIcon(resource: Int) {}
    }

    /**
     * Inner so that openPositionTransfer can pass the outer fragment through
     * this@ContractDetails3PositionFragment.
     */
    inner class DetailsPartitionWrapper(
        container: View,
        layoutInflater: LayoutInflater,
        allocationId: String
    ) : PartitionWrapper(container, layoutInflater, allocationId) {

        init {
            // Applied once, when the wrapper is built, to whichever grouped rows exist in its
            // container view.
            container.applyItemGroupsAccessibility()
        }

        override fun createPnlPercWrapper(container: View): PrivacyCountView? =
            PrivacyCountView(container, R.id.pnl_perc, null)

        override fun getButtonLayoutId() = R.layout.contract_details_3_section_position_button

        /**
         * Returns false so the base keeps P&L hidden in this section.
         */
        override fun isPnlVisible(): Boolean = false

        /**
         * Circle plus and circle minus icons mark the collapsed and expanded partition states.
         */
        override fun getCollapsedIconRes(): Int = R.drawable.circle_plus

        override fun getExpandedIconRes(): Int = R.drawable.circle_minus

        /**
         * Each currency formatter takes the base class's formatted string and passes it, with the
         * record's currency, to FeatureUtils.formatAmount.
         */
        override fun formatCstBasWithCurrency(record: Record, value: String?): String {
            return FeatureUtils.formatAmount(super.formatCstBasWithCurrency(record, value), record.currency)
        }

        override fun formatOptionalWithCurrency(record: Record, value: String?): String {
            // Values that PositionUtils does not treat as non-zero become an empty string.
            // Otherwise the formatted amount is asserted non-null with !!.
            return if (PositionUtils.isNonZero(value)) {
                FeatureUtils.formatAmount(super.formatOptionalWithCurrency(record, value), record.currency)!!
            } else ""
        }

        override fun formatAvgPxWithCurrency(record: Record, value: String?): String {
            return FeatureUtils.formatAmount(super.formatAvgPxWithCurrency(record, value), record.currency)
        }

        override fun formatUnrlPnlWithCurrency(record: Record, value: String?): String {
            return FeatureUtils.formatAmount(super.formatUnrlPnlWithCurrency(record, value), record.currency)
        }

        override fun formatDailyPnlWithCurrency(record: Record, value: String?): String {
            return FeatureUtils.formatAmount(super.formatDailyPnlWithCurrency(record, value), record.currency)
        }

        override fun formatMktValueWithCurrency(record: Record, value: String?): String {
            return FeatureUtils.formatAmount(super.formatMktValueWithCurrency(record, value), record.currency)
        }

        /**
         * Returning null leaves the average price row out of this section.
         */
        override fun createAvgPxRow(container: View?): PrivacyCountView? = null

        /**
         * Empty override, so no tooltip click handler is set up.
         */
        override fun setupTooltipClick() {}

        /**
         * dailyPnlId resolves to getDailyPnlId(), which is overridden below to return
         * R.id.daily_pnl.
         */
        override fun createDailyPnlRow(container: View?) = PrivacyCountView(container, dailyPnlId, null)

        override fun createUnrlPnlRow(container: View?) = PrivacyCountView(container, R.id.unrl_pnl, null)

        /**
         * Only realized P&L uses LabelledViewWrapper, so it alone hides together with its label
         * when zero. Market value and cost basis use the plain wrapper, which only drops icon
         * updates.
         */
        override fun createRrlPnlRow(container: View?) = LabelledViewWrapper(container, R.id.rrl_pnl, R.id.realized_pnl_label)

        override fun createMktValRow(container: View?) = ViewWrapper(container, R.id.mkt_val)

        override fun createCstBasRow(container: View?) = ViewWrapper(container, R.id.cst_bas)

        override fun openPositionTransfer() {
            // checkNotNull throws IllegalStateException with this message if contract details are
            // not yet set; otherwise the option chain opens from the outer fragment.
            checkNotNull(contractDetailsData) { "Fragment was not properly initialized. CD is null" }.let { cd ->
                ContractDetailsActUtils.openOptionChain(this@ContractDetails3PositionFragment, cd, true, logger())
            }
        }

        /**
         * The roll button reuses this section's button layout with the IMPACT_ROLL_POSITION label.
         */
        override fun getRollButtonConfig() = Pair(
            getButtonLayoutId(),
            R.string.IMPACT_ROLL_POSITION
        )

        override fun getDailyPnlId() = R.id.daily_pnl
    }

    /**
     * Mirrors DetailsPartitionWrapper line for line, except that it sets no collapsed or expanded
     * icons. Row choices and formatting therefore have to be changed in both wrappers.
     */
    inner class DetailsPositionWrapper(
        container: View,
        layoutInflater: LayoutInflater
    ) : PositionWrapper(container, layoutInflater) {

        init {
            container.applyItemGroupsAccessibility()
        }

        override fun createPnlPercWrapper(container: View): PrivacyCountView? =
            PrivacyCountView(container, R.id.pnl_perc, null)

        override fun getButtonLayoutId() = R.layout.contract_details_3_section_position_button

        override fun isPnlVisible(): Boolean = false

        override fun formatCstBasWithCurrency(record: Record, value: String?): String {
            return FeatureUtils.formatAmount(super.formatCstBasWithCurrency(record, value), record.currency)
        }

        override fun formatOptionalWithCurrency(record: Record, value: String?): String {
            // Same zero rule as the partition wrapper: a value not treated as non-zero yields an
            // empty string.
            return if (PositionUtils.isNonZero(value)) {
                FeatureUtils.formatAmount(super.formatOptionalWithCurrency(record, value), record.currency)!!
            } else ""
        }

        override fun formatAvgPxWithCurrency(record: Record, value: String?): String {
            return FeatureUtils.formatAmount(super.formatAvgPxWithCurrency(record, value), record.currency)
        }

        override fun formatUnrlPnlWithCurrency(record: Record, value: String?): String {
            return FeatureUtils.formatAmount(super.formatUnrlPnlWithCurrency(record, value), record.currency)
        }

        override fun formatDailyPnlWithCurrency(record: Record, value: String?): String {
            return FeatureUtils.formatAmount(super.formatDailyPnlWithCurrency(record, value), record.currency)
        }

        override fun formatMktValueWithCurrency(record: Record, value: String?): String {
            return FeatureUtils.formatAmount(super.formatMktValueWithCurrency(record, value), record.currency)
        }

        override fun createAvgPxRow(container: View?): PrivacyCountView? = null

        override fun setupTooltipClick() {}

        override fun createDailyPnlRow(container: View?) = PrivacyCountView(container, dailyPnlId, null)

        override fun createUnrlPnlRow(container: View?) = PrivacyCountView(container, R.id.unrl_pnl, null)

        override fun createRrlPnlRow(container: View?) = LabelledViewWrapper(container, R.id.rrl_pnl, R.id.realized_pnl_label)

        override fun createMktValRow(container: View?) = ViewWrapper(container, R.id.mkt_val)

        override fun createCstBasRow(container: View?) = ViewWrapper(container, R.id.cst_bas)

        override fun openPositionTransfer() {
            // Fails fast with IllegalStateException when contract details are missing, just as the
            // partition wrapper does.
            checkNotNull(contractDetailsData) { "Fragment was not properly initialized. CD is null" }.let { cd ->
                ContractDetailsActUtils.openOptionChain(this@ContractDetails3PositionFragment, cd, true, logger())
            }
        }

        override fun getRollButtonConfig() = Pair(
            getButtonLayoutId(),
            R.string.IMPACT_ROLL_POSITION
        )

        override fun getDailyPnlId() = R.id.daily_pnl
    }
}
