/*
 * A LinearLayout composite that shows one side of a swap order: a title, a subtitle, and one of
 * four panels (select prompt, loading, error, or the bound contract with logo, symbol, company
 * name, price and snapshot icon). setSelectState, setLoadingState and setErrorState switch the
 * panels; bindRecord fills and shows the contract panel, and bindTargetRecord and
 * bindRecordSubtitle set the title and subtitle before calling it. An integer state read from
 * layout attributes picks the titles and subtitles used in the select and loading panels. All
 * child views are looked up once in initViews, which the constructor runs, so they are set before
 * any bind or state call.
 */
package atws.shared.orders.swap

import account.Account
import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import atws.shared.activity.orders.OrderPriceRules
import atws.shared.logos.CompanyLogoLoader
import atws.shared.util.BaseUIUtil
import atws.shared.util.FeatureUtils
import control.MktDataAvailability as RequestStatus
import h5.DimenIds
import h5.DrawableIds
import h5.LayoutIds
import h5.StringIds
import h5.StyleableIds
import h5.ViewIds
import text.StringUtils
import swap.SwapRecordData
import options.Application2
import orders.OrderRulesResponse
import utils.JsonUtils
import app.resources2.ResourceStrings
import app.contracts.SecType

class SwapOrderView : LinearLayout {
    /**
     * Fills the view for the contract being bought. When the source record or the sold rules are
     * missing, or the fragment is hidden, the title uses the limit format with an empty argument
     * and the subtitle is cleared. Otherwise the title shows the sold record's limit text, and the
     * subtitle shows the target's estimated value, derived from the sold position's limit.
     */
    fun bindTargetRecord(activity: Activity, account: Account?, targetRecord: SwapRecordData, targetOrderRules: OrderRulesResponse, sourceRecord: SwapRecordData?, soldOrderRules: OrderRulesResponse?, isFragmentVisible: Boolean) {
        var nonTaxable = false
        if (sourceRecord == null || soldOrderRules == null || !isFragmentVisible) {
            title.text = ResourceStrings.formatString(StringIds.limit_title_format, "")
            subTitle.text = ""
        } else {
            // Fund detection looks at the sold record, not the target, so both the fund title and
            // the hidden subtitle follow the sold side.
            val forFund = isFund(sourceRecord)
            title.text = if (forFund) {
                ResourceStrings.getString(StringIds.fund_swap_title)
            } else {
                ResourceStrings.formatString(StringIds.limit_title_format, OrderPriceRules.buildLimitTextFromString(sourceRecord, sourceRecord.independentPosition, soldOrderRules, account, false))
            }
            // Only setErrorState sets the subtitle back to VISIBLE, so after this it stays hidden
            // through later binds.
            if (forFund) {
                subTitle.visibility = View.GONE
            }

            val independentPosition = sourceRecord.independentPosition
            // The sold position string is parsed to a number, turned into a limit using the sold
            // side's rules, and that limit is then formatted with the target's record and rules.
            if (StringUtils.isNotEmpty(independentPosition) && !forFund) {
                val parsedIndependentPosition = BaseUIUtil.parsePosition(independentPosition).toDouble()
                val limit = OrderPriceRules.computeLimit(sourceRecord, soldOrderRules, account, parsedIndependentPosition, false)
                subTitle.text = ResourceStrings.formatString(StringIds.estimated_value_format, OrderPriceRules.buildLimitText(targetRecord, targetOrderRules, account, limit, false))
            } else {
                subTitle.text = ""
            }
            // On the early branch nonTaxable stays false, so the badge below is hidden.
            nonTaxable = SwapContractController.isSameCompany(sourceRecord, targetRecord)
        }
        BaseUIUtil.setVisibleOrGone(nonTaxableContainer, nonTaxable)
        if (nonTaxable) {
            // The listener reads sourceRecord when clicked; with a null underlying the click does
            // nothing.
            nonTaxableContainer.setOnClickListener {
                sourceRecord?.underlying?.let { underlying -> showNonTaxableText(underlying) }
            }
        }

        // Called last so the contract panel is shown after the title and subtitle are set.
        bindRecord(activity, targetRecord, targetOrderRules)
    }

    /**
     * Only the title changes here; panels, subtitle and badge keep whatever an earlier call set.
     */
    fun bindSoldRecord(soldRecord: SwapRecordData, soldOrderRules: OrderRulesResponse, account: Account?) {
        val forFund = isFund(soldRecord)
        title.text = if (forFund) {
            ResourceStrings.getString(StringIds.fund_swap_title)
        } else {
            ResourceStrings.formatString(StringIds.limit_title_format, OrderPriceRules.buildLimitTextFromString(soldRecord, soldRecord.independentPosition, soldOrderRules, account, false))
        }
    }

    /**
     * Funds show the bare underlying; other records get a sized label built from security type and
     * exchange data when FeatureUtils.meetsEligibility passes, and the bare underlying otherwise.
     */
    fun bindRecord(activity: Activity, recordData: SwapRecordData, orderRules: OrderRulesResponse) {
        symbol.text =
            if (isFund(recordData))
                recordData.underlying
            else if (FeatureUtils.meetsEligibility(
                        true,
                        recordData.exchangeOrListingExchange,
                        recordData.secType?.code,
                        orderRules.exchange,
                        null,
                        recordData.exchangeDisplayName,
                        recordData.conidExchObj?.hasFlag() == true))
                FeatureUtils.buildSizedText(symbol.context,
                        recordData.underlying,
                        BaseUIUtil.buildLabel(
                                activity,
                                recordData.secType,
                                recordData.conidExchObj,
                                recordData.exchangeOrListingExchange,
                                recordData.exchangeDisplayName))
            else
                recordData.underlying
        companyName.text = recordData.companyName
        if (SecType.isStock(recordData.secType)) {
            companyLogo.visibility = View.VISIBLE
            // The loader's callback goes through View.post, so the image is set on the UI thread;
            // a null logo falls back to the placeholder.
            CompanyLogoLoader.getInstance().loadLogoForContractAsync(recordData, SwapContractController.defaultLogoType, companyLogo.hashCode()) { logo ->
                post {
                    if (logo != null) {
                        companyLogo.setImageBitmap(BaseUIUtil.scaleLogoBitmap(logo, companyLogo))
                    } else {
                        companyLogo.setImageResource(DrawableIds.company_logo_placeholder)
                    }
                }
            }
        } else {
            companyLogo.visibility = View.GONE
        }

        val mktDataAvailability = recordData.mktDataAvailability
        val status = BaseUIUtil.getOrderStatusType(mktDataAvailability, recordData.secType?.code, recordData.exchangeOrListingExchange, recordData.halted, false)
        val currencyOrExchange = orderRules.exchange
        // Last price wins, then mark price, then the "not available" string, which never gets a
        // currency. For example lastPrice "12.50" with exchange "USD" gives "$12.50", and with
        // "EUR" gives "12.50 EUR".
        var priceText = if (StringUtils.isEmpty(recordData.lastPrice)) StringUtils.asString(recordData.markPrice) else recordData.lastPrice
        if (StringUtils.isEmpty(priceText)) {
            priceText = ResourceStrings.getString(StringIds.not_available)
        } else if (StringUtils.areEqual("USD", currencyOrExchange)) { // USD prices get the dollar sign in front
            // In the template the first $ is a literal character, since it is followed by another
            // $, and the second starts the priceText substitution.
            priceText = "$$priceText"
        } else if (StringUtils.isNotEmpty(currencyOrExchange)) {
            priceText = "$priceText $currencyOrExchange"
        }
        // The status from getOrderStatusType decides how formatPriceForStatus marks up the price;
        // the markup is turned into spans before being joined after the prefix.
        priceLabel.text = TextUtils.concat(ResourceStrings.getString(StringIds.price_label_prefix), " ", BaseUIUtil.toSpanned(BaseUIUtil.formatPriceForStatus(status, priceText)))
        // The snapshot icon is offered only for primary-only or primary-or-secondary market data;
        // any other availability hides it.
        if (RequestStatus.isPrimaryOnly(mktDataAvailability) || RequestStatus.isPrimaryOrSecondary(mktDataAvailability)) {
            snapshotIcon.setOnClickListener { view: View? -> Application2.showSnapshot(activity, recordData.conidExch, recordData.bboExchangeKeys, null, orderRules.exchange) }
            snapshotIcon.visibility = View.VISIBLE
            snapshotIcon.contentDescription = ResourceStrings.formatString(StringIds.snapshot_description_format, recordData.underlying)
        } else {
            snapshotIcon.visibility = View.GONE
        }
        // nonTaxableContainer is not touched here, so the visibility set by bindTargetRecord
        // stays.
        selectContract.visibility = View.GONE
        loadingContract.visibility = View.GONE
        errorState.visibility = View.GONE
        contract.visibility = View.VISIBLE
        vdrSection.visibility = View.VISIBLE
    }

    /**
     * For funds the title is left as it was and the subtitle is hidden, although its text is still
     * assigned below.
     */
    fun bindRecordSubtitle(activity: Activity, recordData: SwapRecordData, orderRules: OrderRulesResponse) {
        if (!isFund(recordData)) title.setText(StringIds.record_title) else subTitle.visibility = View.GONE
        val independentPosition = recordData.formattedIndependentPosition
        subTitle.text = if (StringUtils.isNotEmpty(independentPosition)) ResourceStrings.formatString(StringIds.estimated_value_format, independentPosition) else ""
        bindRecord(activity, recordData, orderRules)
    }

    /**
     * The state attribute defaults to 0, which is STATE_FIRST. The TypedArray is recycled before
     * inflating; the layout is inflated into this view before any lookup, and updateTitle runs
     * last because it needs the title view.
     */
    private fun initViews(context: Context, attrs: AttributeSet?) {
        //read state from attributes
        val typedValue = context.theme.obtainStyledAttributes(attrs, StyleableIds.SwapOrderView, 0, 0)
        state = typedValue.getInt(StyleableIds.SwapOrderView_state, 0)
        typedValue.recycle()
        JsonUtils.inflate(this, LayoutIds.swap_order_view, true)

        //setup view
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        selectContract = findViewById(ViewIds.select_contract)
        selectContractLabel = findViewById(ViewIds.select_contract_label)
        loadingContract = findViewById(ViewIds.loading_contract)
        errorState = findViewById(ViewIds.error_state)
        contract = findViewById(ViewIds.contract)
        companyLogo = findViewById(ViewIds.company_logo)
        symbol = findViewById(ViewIds.symbol)
        companyName = findViewById(ViewIds.company_name)
        title = findViewById(ViewIds.title)
        subTitle = findViewById(ViewIds.sub_title)
        vdrSection = findViewById(ViewIds.vdr_section)
        // Price label and snapshot icon are looked up inside vdrSection rather than from the root.
        priceLabel = vdrSection.findViewById(ViewIds.price_label)
        snapshotIcon = vdrSection.findViewById(ViewIds.snapshot_icon)
        nonTaxableContainer = findViewById(ViewIds.non_taxable_container)
        updateTitle()
    }

    // Funds are recognized by their security type
    private fun isFund(recordData: SwapRecordData): Boolean {
        return recordData.secType == SecType.FUND
    }

    /**
     * Any state other than the two constants leaves the subtitle text unchanged, but the color is
     * still reset to the secondary color, which replaces the error color set by setErrorState.
     */
    private fun updateSubTitle(recordSecType: SecType?) {
        if (state == STATE_FIRST) {
            if (recordSecType == SecType.FUND) subTitle.visibility = View.GONE else subTitle.setText(StringIds.first_state_subtitle)
        } else if (STATE_SECOND == state) {
            if (recordSecType == SecType.FUND) subTitle.visibility = View.GONE else subTitle.setText(StringIds.second_state_subtitle)
        }
        subTitle.setTextColor(BaseUIUtil.getColorFromView(subTitle, DimenIds.secondary_text))
    }

    /**
     * Any other state value leaves the title unchanged.
     */
    private fun updateTitle() {
        if (state == STATE_FIRST) {
            title.setText(StringIds.first_state_title)
        } else if (STATE_SECOND == state) {
            title.setText(StringIds.fund_swap_title)
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews(context, attrs)
    }

    /**
     * The popup is anchored to the badge and names the given symbol.
     */
    private fun showNonTaxableText(symbol: String) {
        BaseUIUtil.showPopupAtView(nonTaxableContainer, ResourceStrings.formatString(StringIds.non_taxable_format, symbol))
    }

    /**
     * Only these children follow the enabled flag; the loading and error panels, price section,
     * logo and badge keep their own state.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        title.isEnabled = enabled
        subTitle.isEnabled = enabled
        symbol.isEnabled = enabled
        companyName.isEnabled = enabled
        selectContract.isEnabled = enabled
        contract.isEnabled = enabled
        selectContractLabel.isEnabled = enabled
    }

    /**
     * Shows only the error panel and puts the message in the subtitle in the error color; the
     * title is left unchanged.
     */
    fun setErrorState(subTitleText: String?) {
        selectContract.visibility = View.GONE
        loadingContract.visibility = View.GONE
        errorState.visibility = View.VISIBLE
        contract.visibility = View.GONE
        vdrSection.visibility = View.GONE
        nonTaxableContainer.visibility = View.GONE
        subTitle.text = subTitleText
        subTitle.setTextColor(BaseUIUtil.getColorFromView(subTitle, DimenIds.error_text))
        subTitle.visibility = View.VISIBLE
    }

    /**
     * Unlike setSelectState, this does not reset the title.
     */
    fun setLoadingState(recordSecType: SecType) {
        selectContract.visibility = View.GONE
        loadingContract.visibility = View.VISIBLE
        errorState.visibility = View.GONE
        contract.visibility = View.GONE
        vdrSection.visibility = View.GONE
        nonTaxableContainer.visibility = View.GONE
        updateSubTitle(recordSecType)
    }

    /**
     * The listener goes to the three clickable panels, not to the root view, so clicks on the
     * title or the price section are not routed to it; passing null clears all three.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        selectContract.setOnClickListener(listener)
        contract.setOnClickListener(listener)
        errorState.setOnClickListener(listener)
    }

    /**
     * Resets both the subtitle and the title from the state, so it undoes the text set by the bind
     * methods and by setErrorState.
     */
    fun setSelectState(recSecType: SecType) {
        selectContract.visibility = View.VISIBLE
        loadingContract.visibility = View.GONE
        errorState.visibility = View.GONE
        contract.visibility = View.GONE
        vdrSection.visibility = View.GONE
        nonTaxableContainer.visibility = View.GONE
        updateSubTitle(recSecType)
        updateTitle()
    }

    /**
     * Only 0 and 1 change the titles and subtitles; other values leave their text unchanged.
     */
    private var state: Int = 0
    /**
     * Assigned in initViews; reading one before that throws UninitializedPropertyAccessException.
     */
    lateinit var selectContract: View
    lateinit var selectContractLabel: View
    lateinit var loadingContract: View
    lateinit var errorState: View
    lateinit var contract: View
    lateinit var companyLogo: ImageView
    lateinit var symbol: TextView
    lateinit var companyName: TextView
    lateinit var title: TextView
    lateinit var subTitle: TextView
    lateinit var vdrSection: View
    lateinit var priceLabel: TextView
    lateinit var snapshotIcon: ImageView
    lateinit var nonTaxableContainer: View

    companion object {
        /**
         * These values are compared with the integer read from the state attribute.
         */
        private const val STATE_FIRST = 0
        private const val STATE_SECOND = 1
    }
}
