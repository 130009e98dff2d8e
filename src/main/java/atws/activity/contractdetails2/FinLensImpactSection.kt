/*
 * Shows a contract details section with two optional rows, FinLens alignment and Impact values
 * alignment. Each row has an icon, a level word in colour, a coloured border and a tap target that
 * opens a web page for the contract's conid. On each update a row is rebuilt only when its record
 * value differs from the last value cached. The section is then shown only if at least one row is
 * visible. applyAlignment colours both rows the same way, and flags asks for each feature's market
 * data fields only when the connection allows that feature.
 */
package atws.activity.contractdetails2

import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.marketdata.IntFlags
import app.marketdata.MarketDataField
import atws.app.R
import atws.shared.app.BaseClient
import atws.shared.columnchooser.IconResolver
import atws.shared.persistent.AppSettings
import atws.shared.ui.component.ImpactFlagsIcon
import atws.shared.util.BaseUIUtil
import atws.shared.util.MobileTool
import atws.shared.web.OpenedFromCdOption
import control.AllowedFeatures
import control.ConnectionController
import control.Record
import app.resources2.ResourceStrings
import app.contracts.SymbolInfo
import text.StringUtils

/**
 * The section id and its initial expanded state both come from AppSettings.FIN_LENS.
 */
internal class FinLensImpactSection(sectionsContainer: ViewGroup, cdSectionHelper: ContractDetailsHost, contractInfo: SymbolInfo) :
        BaseCdSectionWrapper(AppSettings.FIN_LENS.getId(), sectionsContainer, cdSectionHelper, contractInfo, R.layout.impact_finlens_alignment, AppSettings.FIN_LENS.isExpanded()) {
    /**
     * These hold the last values applied. An update carrying the same value skips all view work
     * for that part.
     */
    private var previousFinLensValue: String? = null
    private var previousImpactValue: String? = null
    private var previousFlagsValue: String? = null
    /**
     * This is the border width used when applyAlignment recolours a row's stroke.
     */
    private val iconStrokeWidth: Int = ResourceStrings.getDimension(R.dimen.standart_inset)

    private val finLensRow: View = sectionView().findViewById(R.id.financial_lens_alignment_row)
    private val finLensIcon: ImageView = sectionView().findViewById(R.id.financial_lens_alignment_row_icon)
    private val finLensText: TextView = sectionView().findViewById(R.id.financial_lens_alignment_row_text)
    private val finLensFlags: ImpactFlagsIcon = sectionView().findViewById(R.id.fin_lens_flag)
    private val impactEffectRow: View = sectionView().findViewById(R.id.impact_effect_row)
    private val impactEffectIcon: ImageView = sectionView().findViewById(R.id.impact_effect_icon)
    private val impactEffectText: TextView = sectionView().findViewById(R.id.impact_effect_text)

    private fun openFinLensDetails(record: Record, it: View) {
        // The URL is built as the FinLens tool URL plus /contract_details/ plus the conid, for
        // example ending in /contract_details/12345. The openedFromCd flag is passed along with
        // it.
        BaseClient.getInstance().startLoginWithList(MobileTool.FIN_LENS.url() + "/contract_details/" + record.conidExch().conid(), listOf(OpenedFromCdOption.openedFromCd.flag))
    }

    private fun openImpactDetails(record: Record, it: View) {
        // Unlike the FinLens link, this one uses the /contract_details_info/ path and is started
        // without the opened-from flag list.
        BaseClient.getInstance().startLogin(MobileTool.IMPACT_LENS.url() + "/contract_details_info/" + record.conidExch().conid())
    }

    override fun update(record: Record) {
        updateFinLensAlignment(record)
        updateImpactAlignment(record)
        // Section visibility is read from the rows after both have been updated, so the two update
        // calls must come first.
        showSection(impactEffectRow.visibility == View.VISIBLE || finLensRow.visibility == View.VISIBLE)
    }

    private fun updateFinLensAlignment(record: Record) {
        val finLensAlignment = record.finLensAlignment()
        if( StringUtils.notEquals(finLensAlignment, previousFinLensValue) ) {
            previousFinLensValue = finLensAlignment
            // The row is hidden when the value is empty or is the impact_no_settings marker.
            val shouldShowRow = StringUtils.notEmpty(finLensAlignment) && StringUtils.notEquals("impact_no_settings", finLensAlignment)
            BaseUIUtil.setVisibleOrGone(finLensRow, shouldShowRow)
            if( shouldShowRow ) {
                // Any other non-empty value throws IllegalArgumentException out of update. By then
                // the cache already holds that value and the row has already been made visible.
                val alignment = when (finLensAlignment) {
                    "finlens_low" -> R.string.LOW
                    "finlens_medium" -> R.string.MEDIUM
                    "finlens_high" -> R.string.HIGH
                    else -> throw java.lang.IllegalArgumentException("FinLens alignment ($finLensAlignment) is unknown.")
                }
                // The icon and the colour are both looked up by the raw alignment string.
                finLensIcon.setImageDrawable(IconResolver.getDrawable(finLensIcon.context, finLensAlignment))
                applyAlignment(R.string.FINLENS_FACTORS_ALIGNMENT, alignment, IconResolver.getColor(finLensRow.context, finLensAlignment), finLensText, finLensRow)
                // The listener is replaced whenever the value changes and captures the record from
                // that update.
                finLensRow.setOnClickListener {
                    openFinLensDetails(record, it)
                }
            }
        }
        // The flags value is cached and compared separately from the alignment, so flags can
        // change without the row being rebuilt. The count is the number of comma-separated
        // entries, so "a,b,c" shows 3.
        val finLensFlagsValue = record.finLensFlags()
        if( StringUtils.notEquals(finLensFlagsValue, previousFlagsValue) ) {
            previousFlagsValue = finLensFlagsValue
            BaseUIUtil.setVisibleOrGone(finLensFlags, StringUtils.notEmpty(finLensFlagsValue))
            if( StringUtils.notEmpty(finLensFlagsValue) ) {
                finLensFlags.setCount( finLensFlagsValue?.split(",")?.size.toString() )
            }
        }
    }

    private fun updateImpactAlignment(record: Record) {
        val impactAlignment = record.impactAlignment()
        if( StringUtils.notEquals(impactAlignment, previousImpactValue) ) {
            previousImpactValue = impactAlignment
            val shouldShowRow = StringUtils.notEmpty(impactAlignment) && StringUtils.notEquals("impact_no_settings", impactAlignment)
            BaseUIUtil.setVisibleOrGone(impactEffectRow, shouldShowRow)
            if( shouldShowRow ) {
                val alignment = when (impactAlignment) {
                    "impact_hurting" -> R.string.LOW
                    "impact_helping" -> R.string.HIGH
                    "impact_neutral" -> R.string.MEDIUM
                    else -> throw java.lang.IllegalArgumentException("Impact value alignment ($impactAlignment) is unknown.")
                }
                impactEffectIcon.setImageDrawable(IconResolver.getDrawable(impactEffectIcon.context, impactAlignment))
                applyAlignment(R.string.IMPACT_VALUES_ALIGNMENT, alignment, IconResolver.getColor(impactEffectIcon.context, impactAlignment), impactEffectText, impactEffectRow)
                impactEffectRow.setOnClickListener {
                    openImpactDetails(record, it)
                }
            }
        }
    }


    private fun applyAlignment(stringRes: Int, contentStringRes: Int, color: Int, contentText: TextView, holder: View) {
        // The placeholder's position in the raw template marks where the formatted level word
        // begins. The colour span covers the word's length from there. For example, "Alignment:
        // {0}" with "High" gives index 11 and spans 11 to 15. The template must contain {0}, and
        // the text before the placeholder must be unchanged by formatting.
        val replaceTag = "{0}"
        val text = ResourceStrings.getString(stringRes)
        val placeholderStart = text.indexOf(replaceTag)
        val contentString = ResourceStrings.getString(contentStringRes)
        val content = ResourceStrings.formatString(stringRes, contentString)
        val spannable = SpannableString(content)
        spannable.setSpan(ForegroundColorSpan(color), placeholderStart, placeholderStart + contentString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        contentText.text = spannable

        //Modification of the current icon holder to change the stroke color
        val background = holder.background as RippleDrawable
        // The row's background must be a RippleDrawable with a background_stroke layer that is a
        // GradientDrawable. Otherwise these casts throw ClassCastException.
        val shape = background.findDrawableByLayerId(R.id.background_stroke) as GradientDrawable
        shape.setStroke(iconStrokeWidth, color)
    }

    override fun flags(): IntFlags {
        // The base flags are extended with two fields for each enabled feature, so data is
        // requested only for features the connection allows.
        val flags: IntFlags = super.flags()
        val subscriptionManager: AllowedFeatures = ConnectionController.getInstance().allowedFeatures()
        if( subscriptionManager.isFinLensEnabled() ) {
            flags.add(MarketDataField.FIELD_479)
            flags.add(MarketDataField.FIELD_480)
        }
        if( subscriptionManager.isImpactDashboardEnabled() ) {
            flags.add(MarketDataField.FIELD_448)
            flags.add(MarketDataField.FIELD_450)
        }
        return flags
    }

    override fun onDataChanged(data: Any?) {

    }
}
