/*
 * Shows a contract's position section on the contract details screen. A subscription listens to
 * the contract's record and posts each change to the UI thread into updateFromRecordUi. That
 * method either rebuilds or rebinds one row wrapper per visible partition, or a single
 * unpartitioned row, and posts a header summary into a view model shared with the parent fragment.
 * Each row wrapper owns a horizontal strip of action buttons whose visibility and text color are
 * recomputed from the bound record. onCreateGuarded must fill contractDetailsData before the
 * subscription is created, and close-side picks come back through child fragment results that
 * start a combo close order.
 */
package atws.activity.contractdetails

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.transition.ChangeBounds
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseFragment
import atws.activity.base.SharedBaseFragment
import atws.activity.base.SubscriptionOwner
import atws.activity.contractdetails2.AccountChangeClickGuard
import atws.activity.contractdetails2.ContractDetailsActivity2
import atws.activity.contractdetails2.PnLComputationBottomSheetFragment
import atws.activity.futuredelivery.DeliveryIntentActivity
import atws.app.R
import atws.shared.activity.base.ActivitySubscription
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.RoRwSwitchLogic2
import atws.shared.orders.swap.SwapBottomSheetDialogFragment
import atws.shared.persistent.AppConfig
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.ui.component.PrivacyDisplayMode
import atws.shared.util.BaseUIUtil
import atws.shared.util.FaqUtils
import atws.shared.util.OrderHelper
import atws.shared.util.TooltipUtils
import app.bridge.ConnectionClient
import colors.ColorUtils2
import app.contract.select.ContractSelectedParcelable
import contracts.QuotePersistentItem
import control.AllowedFeatures
import control.ConnectionController
import control.MktDataChangesSet
import control.Record
import control.RecordListener2
import app.marketdata.IntFlags
import app.marketdata.MarketDataField
import app.contracts.ConidExchange
import app.contracts.SecType
import app.navigation.NavigationHub
import options.PrivacyCountView
import org.json.JSONException
import org.json.JSONObject
import portfolio.AccountPortfolio
import portfolio.PartitionFlags
import portfolio.PortfolioStore
import portfolio.PositionUtils
import text.StringUtils

/**
 * Generic over the subscription type it owns and the header view model it writes into. Subclasses
 * supply the layouts, the view model class and the wrapper factories.
 */
abstract class ContractDetailsBasePositionFragment<SubsT : ContractDetailsBasePositionFragment.PositionSubscription, HVM : BottomSheetToHeaderViewModel> : BaseFragment<SubsT>(), ActivityHost {
    /**
     * Non-null while a close-side sheet is shown. The dismiss fragment result clears it, and
     * closeSideImpl reads it to refuse a second sheet on fast repeated taps.
     */
    private var closeSideBottomSheet: TwsBottomSheetDialogFragment? = null
    /**
     * Inflated in onCreateViewGuarded. toggleExpansion walks up from it to find the scrolling
     * ancestor for its animation, so it must be set before any partition row is tapped.
     */
    private lateinit var contentView: View
    /**
     * Built from the fragment arguments in onCreateGuardedImpl; createSubscription throws while it
     * is still null.
     */
    var contractDetailsData: ContractDetailsData? = null
    var contractSelectedParcelable: ContractSelectedParcelable? = null
    private var headerViewModel: HVM? = null
    private var positionContainer: ViewGroup? = null
    /**
     * Replaced on every updateFromRecordUi call, so button handlers and the header work from the
     * latest snapshot.
     */
    var record: Record? = null
    /**
     * Row wrappers keyed by partition account id, or by NO_PARTITION_ID for the single
     * unpartitioned row. addDetailedPositions clears the map before filling it, so the two kinds
     * never mix.
     */
    private val positionWrappers: HashMap<String, PositionWrapper> = HashMap()

    /**
     * Layout hooks for addDetailedPositions: the per-partition rows, the header inflated once
     * above them, and the single-position row.
     */
    abstract fun partitionHolderLayoutId(): Int
    abstract fun partitionHeaderLayoutId(): Int
    abstract fun positionHolderLayoutId(): Int
    /**
     * Resolved against the parent fragment's ViewModelProvider, so the parent must be able to
     * provide a view model of this class.
     */
    abstract fun headerViewModelClass(): Class<HVM>
    /**
     * Optional spacing for the button strip; returning null adds no decoration.
     */
    abstract fun buttonsDecoration(): RecyclerView.ItemDecoration?
    abstract fun createPartitionWrapper(
        container: View,
        layoutInflater: LayoutInflater,
        partitionId: String
    ): PositionWrapper

    /**
     * Factories for the row wrappers. The partition variant receives the account id, which becomes
     * both the map key and the lookup key into partition data.
     */
    abstract fun createPositionWrapper(
        container: View,
        layoutInflater: LayoutInflater
    ): PositionWrapper

    /**
     * Binds one position row and owns its action buttons. As an inner class it reaches the
     * fragment for navigation, the fragment record and the close-side sheet.
     */
    open inner class PositionWrapper(
        val container: View,
        val layoutInflater: LayoutInflater
    ) : PositionRowViewBase(container) {
        /**
         * initButtons creates all eight buttons up front and keeps them here. The adapter only
         * receives the ones that are currently visible.
         */
        val buttonViews: HashMap<Int, Button> = HashMap()
        /**
         * Null in layouts without a button strip. The buttons are still created, but no adapter is
         * attached to show them.
         */
        val buttonHolder: RecyclerView? = container.findViewById(R.id.button_holder)
        /**
         * Theme colors resolved once. updateValueText uses the secondary color for buttons without
         * a position, red for close-type buttons and the accent color for roll.
         */
        val secondaryTextColor = BaseUIUtil.resolveColor(
            container.context,
            R.attr.secondary_text
        )
        val accentColor = BaseUIUtil.resolveColor(container.context, R.attr.colorAccent)
        val buyColor = BaseUIUtil.resolveColor(container.context, R.attr.buy_blue_100)
        val redColor = BaseUIUtil.resolveColor(container.context, R.attr.common_red_100)
        /**
         * Built only when the layout contains the total-return view, so every use of it is
         * null-safe.
         */
        val pnlPercWrapper: PrivacyCountView? =
            if (container.findViewById<View>(R.id.pnl_perc) != null) createPnlPercWrapper(container) else null
        val buttonsAdapter = ButtonAdapter()
        var view: View? = null
        var tooltipView: TextView? = null

        /**
         * Runs during construction, so the open methods called here and in the property
         * initialisers dispatch to subclass overrides before the subclass's own properties are
         * initialised.
         */
        init {
            if (buttonHolder != null) {
                buttonHolder.layoutManager = LinearLayoutManager(container.context, LinearLayoutManager.HORIZONTAL, false)
                buttonHolder.adapter = buttonsAdapter
                buttonsDecoration()?.let { buttonHolder.addItemDecoration(it) }
                buttonHolder.isNestedScrollingEnabled = false
            }
            FaqUtils.setFaqClickListenerWithIcon(
                container.findViewById(R.id.position_faq),
                "mobile_pnl",
                R.string.PNL_FAQ_WEB_VIEW_CAPTION
            )
            initButtons()
            initTooltip()
            // Field rows become tappable only outside the impact build and with debug PnL on. Each
            // tap opens the computation sheet for that field.
            if (isPnlEnabled()) {
                val pnlClickListener = View.OnClickListener { v: View -> onFieldClick(v) }
                avgPxRow?.view?.setOnClickListener(pnlClickListener)
                unrlPnlRow?.view?.setOnClickListener(pnlClickListener)
                dailyPnlRow?.view?.setOnClickListener(pnlClickListener)
            }
        }

        /**
         * The default uses this.container; at the only call site it is the same view as the
         * parameter.
         */
        open fun createPnlPercWrapper(container: View): PrivacyCountView? {
            return PrivacyCountView(this.container, R.id.pnl_perc, R.string.TOTAL_RETURN, PrivacyDisplayMode.HIDE)
        }

        /**
         * Toggles the tooltip between one line and unlimited lines, and does nothing when the
         * record has no hint. Example: maxLines 1 becomes Int.MAX_VALUE and any other value
         * becomes 1.
         */
        fun onTooltipClick(v: View) {
            val r = record
            if (StringUtils.isNotEmpty(r?.zigzagHint)) {
                val tv = tooltipView
                val isSingleLine = if (tv != null) tv.maxLines == 1 else false
                tv?.maxLines = if (isSingleLine) Int.MAX_VALUE else 1
            }
        }

        /**
         * Base rows cover the whole position, so they have no partition. PartitionWrapper returns
         * its account's portfolio, which changes the account that order and strategy flows target.
         */
        open fun getPartition(): AccountPortfolio? {
            return null
        }

        /**
         * Passes through the read-only/read-write gate before showing the swap sheet. The callback
         * uses the fragment's parent manager while the fragment is added, and otherwise falls back
         * to the activity's manager.
         */
        fun openSwapDialog() {
            val contract = this@ContractDetailsBasePositionFragment.record
            if (contract != null) {
                val fragment = this@ContractDetailsBasePositionFragment
                RoRwSwitchLogic2.startAllowed(
                    fragment.requireContext(), null, { context ->
                        if (fragment.isAdded) {
                            SwapBottomSheetDialogFragment.showContractDialog(contract, fragment.parentFragmentManager)
                        } else if (context is FragmentActivity) {
                            SwapBottomSheetDialogFragment.showContractDialog(contract, context.supportFragmentManager)
                        }
                    },
                    null,
                    null
                )
            }
        }

        /**
         * Each config pairs a button layout with its label resource. Subclasses override one of
         * them to restyle a single button without touching initButtons.
         */
        open fun getClosePositionButtonConfig(): Pair<Int, Int> {
            return Pair(getButtonLayoutId(), R.string.CLOSE_POSITION)
        }

        open fun getCloseSideButtonConfig(): Pair<Int, Int> {
            return Pair(getButtonLayoutId(), R.string.CLOSE_SIDE)
        }

        open fun getRollButtonConfig(): Pair<Int, Int> {
            return Pair(getButtonLayoutId(), R.string.ROLL_POSITION)
        }

        open fun getTaxLotsButtonConfig(): Pair<Int, Int> {
            return Pair(getButtonLayoutId(), R.string.TAX_LOTS)
        }

        open fun getDeliveryButtonConfig(): Pair<Int, Int> {
            return Pair(getButtonLayoutId(), R.string.DELIVERY)
        }

        open fun getExchangeButtonConfig(): Pair<Int, Int> {
            return Pair(getButtonLayoutId(), R.string.EXCHANGE_POSITION)
        }

        open fun getExerciseButtonConfig(): Pair<Int, Int> {
            return Pair(getButtonLayoutId(), R.string.EXERCISE_ROLL)
        }

        open fun getStrategyButtonConfig(): Pair<Int, Int> {
            return Pair(getButtonLayoutId(), R.string.EXIT_STRATEGY)
        }

        open fun setupTooltipClick() {
            view?.setOnClickListener { it: View -> onTooltipClick(it) }
        }

        /**
         * Reads the connection features on each call, so the result can differ between
         * construction and later binds; init and bindPartitionFields each check it separately.
         */
        fun isPnlEnabled(): Boolean {
            return !AllowedFeatures.isImpactBuild() && ConnectionController.getInstance().allowedFeatures().isDebugPnlEnabled()
        }

        /**
         * Maps the tapped row to the one-letter field code passed to the PnL sheet. Any other view
         * id throws, so only these three rows may get this listener.
         */
        fun onFieldClick(v: View) {
            val fieldId = when (v.id) {
                R.id.avg_px -> "A"
                R.id.daily_pnl -> "D"
                R.id.unrl_pnl -> "U"
                else -> throw IllegalArgumentException("No field id exist to this view.")
            }
            val r = record
            if (r != null) {
                val conidEx = r.conidExch().conidEx()
                // createPnlDialog is open so that partition rows can add their account name.
                val dialog: DialogFragment = createPnlDialog(fieldId, conidEx)
                dialog.show(this@ContractDetailsBasePositionFragment.requireActivity().supportFragmentManager, "")
            }
        }

        open fun createPnlDialog(fieldId: String, conidEx: String?): PnLComputationBottomSheetFragment {
            return PnLComputationBottomSheetFragment.newInstance(fieldId, conidEx, null)
        }

        /**
         * Opens the portfolio app page for the record's contract; does nothing once the fragment
         * has lost its activity.
         */
        fun openContractInfo() {
            val activity = this@ContractDetailsBasePositionFragment.activity
            if (activity != null) {
                NavigationHub.getPortfolioNavigator().openPortfolioAppPage(activity, record?.conidExch())
            }
        }

        /**
         * Passes the partition's account id, or null for an unpartitioned row, into the
         * exit-strategy flow.
         */
        fun openPartitionOrder(partition: AccountPortfolio?) {
            val fragment = this@ContractDetailsBasePositionFragment
            ContractDetailsActUtils.openExitStrategy(fragment, record, fragment.contractSelectedParcelable, partition?.accountId)
        }

        fun openDelivery() {
            val fragment = this@ContractDetailsBasePositionFragment
            ContractDetailsActUtils.launchActivity(fragment, record, fragment.contractSelectedParcelable, DeliveryIntentActivity::class.java, null)
        }

        /**
         * Opens the order screen with side 'B' and the partition, if there is one. The last flag
         * is passed through to ContractDetailsActUtils unchanged.
         */
        open fun openTradeDialog(partition: AccountPortfolio?) {
            val fragment = this@ContractDetailsBasePositionFragment
            ContractDetailsActUtils.openOrderActivity(fragment, record, partition, fragment.contractSelectedParcelable, 'B', true)
        }

        fun closeSide() {
            this@ContractDetailsBasePositionFragment.closeSideImpl()
        }

        /**
         * Showing hands the adapter the prebuilt button for that slot; hiding hands it null for
         * the slot.
         */
        fun setButtonVisibility(id: Int, isVisible: Boolean) {
            val button = if (isVisible) buttonViews[id] else null
            buttonsAdapter.setButton(id, button)
        }

        /**
         * White-label builds keep the layout's own text color, but visibility is applied in every
         * build.
         */
        fun setButtonState(id: Int, isVisible: Boolean, textColor: Int) {
            if (!AllowedFeatures.isWhiteLabelBuild()) {
                buttonViews[id]?.setTextColor(textColor)
            }
            setButtonVisibility(id, isVisible)
        }

        override fun getPositionLabelId(): Int {
            return Int.MIN_VALUE
        }

        open fun openPositionTransfer() {
            ContractDetailsActUtils.openOptionCombo(this@ContractDetailsBasePositionFragment, record, true)
        }

        /**
         * Inflated without a parent, so the layout's root layout params are not applied to the
         * button.
         */
        fun createButton(buttonConfig: Pair<Int, Int>, l: View.OnClickListener): Button {
            val button = layoutInflater.inflate(buttonConfig.first, null) as Button
            button.setText(buttonConfig.second)
            button.setOnClickListener(l)
            return button
        }

        // Keys are the button slots shown through setButtonVisibility / setButtonState
        fun initButtons() {
            // The strategy handler is wrapped in AccountChangeClickGuard and leaves its button
            // disabled after launching. Every other handler re-enables its button as soon as the
            // call returns, which only blocks clicks made during that synchronous call.
            buttonViews[5] = createButton(
                getStrategyButtonConfig(),
                AccountChangeClickGuard(View.OnClickListener {
                    it.isEnabled = false
                    openPartitionOrder(getPartition())
                })
            )
            buttonViews[4] = createButton(
                getClosePositionButtonConfig(),
                View.OnClickListener {
                    it.isEnabled = false
                    openTradeDialog(getPartition())
                    it.isEnabled = true
                }
            )
            buttonViews[1] = createButton(
                getCloseSideButtonConfig(),
                View.OnClickListener {
                    it.isEnabled = false
                    closeSide()
                    it.isEnabled = true
                }
            )
            buttonViews[2] = createButton(
                getRollButtonConfig(),
                View.OnClickListener {
                    it.isEnabled = false
                    openPositionTransfer()
                    it.isEnabled = true
                }
            )
            buttonViews[3] = createButton(
                getExerciseButtonConfig(),
                View.OnClickListener {
                    it.isEnabled = false
                    openContractInfo()
                    it.isEnabled = true
                }
            )
            buttonViews[6] = createButton(
                getDeliveryButtonConfig(),
                View.OnClickListener {
                    it.isEnabled = false
                    openDelivery()
                    it.isEnabled = true
                }
            )
            buttonViews[7] = createButton(
                getTaxLotsButtonConfig(),
                View.OnClickListener {
                    it.isEnabled = false
                    openRoRwSwitch()
                    it.isEnabled = true
                }
            )
            buttonViews[8] = createButton(
                getExchangeButtonConfig(),
                View.OnClickListener {
                    it.isEnabled = false
                    openSwapDialog()
                    it.isEnabled = true
                }
            )
        }

        /**
         * Shared by every default button config, so overriding it changes all the buttons at once.
         */
        open fun getButtonLayoutId(): Int {
            return R.layout.contract_details_section_position_button
        }

        /**
         * Stores the container in view even when it is null. updateTooltipText then gets a null
         * view, and setupTooltipClick is skipped.
         */
        fun initTooltip() {
            val tooltipContainer: View? = container.findViewById(R.id.zigzagTooltip)
            view = tooltipContainer
            if (tooltipContainer != null) {
                tooltipView = tooltipContainer.findViewById(R.id.tooltip)
                setupTooltipClick()
            }
        }

        /**
         * Builds an intent for the record's contract and leaves its launch to the fragment's
         * read-only/read-write switch logic. Does nothing without a record.
         */
        fun openRoRwSwitch() {
            val record = record ?: return
            val activity = this@ContractDetailsBasePositionFragment.requireActivity()
            val intent = NavigationHub.getTwsIntentFactory().createIntentFor(activity, record.contractSpec.conid, record.symbol, record.description, null, null)
            this@ContractDetailsBasePositionFragment.roRwSwitchLogic().startActivityLater(intent)
        }

        /**
         * Adds the record's own unrealized PnL percent and delegates, so whole-position rows and
         * expanded partition rows share one binding path.
         */
        override fun bindRecord(
            record: Record, orderType: Int,
            positionValue: String?, avgPriceValue: String?, marketValue: String?,
            dailyPnlValue: String?, unrlPnlValue: String?,
            costBasisText: String?, realizedPL: String?
        ) {
            bindPartitionFields(
                record, orderType, positionValue, avgPriceValue, marketValue,
                dailyPnlValue, unrlPnlValue, record.unrealizedPnlPercent(), costBasisText, realizedPL
            )
        }

        fun bindPartitionFields(
            record: Record, orderType: Int,
            positionValue: String?, avgPriceValue: String?, marketValue: String?,
            dailyPnlValue: String?, unrlPnlValue: String?,
            uPnLPercent: String?, costBasisText: String?, realizedPL: String?
        ) {
            // The record is stored before the base bind, so wrapper methods that read record
            // during or after that bind see this snapshot.
            updateRecord(record)
            super.bindRecord(
                record, orderType, positionValue, avgPriceValue, marketValue,
                dailyPnlValue, unrlPnlValue, costBasisText, realizedPL
            )

            // The percent chip is colored only when it has a value. Background: the privacy color
            // when PnL is hidden; otherwise positive when halted and halts are not allowed,
            // negative for order type 1, neutral in all other cases. Text: positive when halted,
            // else picked from order type 6 and the value.
            if (StringUtils.isNotEmpty(uPnLPercent)) {
                val isHalted = record.isHalted && !ConnectionController.getInstance().allowedFeatures().isAllowHaltedEnabled()
                val isLongOrder = orderType == 6
                val isShortOrder = orderType == 1

                val bgColor =
                    if (isPnlVisible) {
                        when {
                            isHalted -> positiveBackgroundColor
                            isShortOrder -> negativeBackgroundColor
                            else -> neutralBackgroundColor
                        }
                    } else {
                        ColorUtils2.privacyBackgroundColor
                    }
                pnlPercWrapper?.setValueText(uPnLPercent)
                val textColor = if (isHalted) positiveTextColor else pickTextColor(isLongOrder, uPnLPercent)
                pnlPercWrapper?.setColors(textColor, bgColor)
            }
            // Rows get the tap icon only when they have a value, so an empty field cannot open the
            // PnL sheet.
            if (isPnlEnabled()) {
                avgPxRow?.let { bindPnlButton(it, avgPriceValue) }
                unrlPnlRow?.let { bindPnlButton(it, unrlPnlValue) }
                dailyPnlRow?.let { bindPnlButton(it, dailyPnlValue) }
            }
            // Emphasized positions restyle the main value rows with style 2. The market value and
            // daily PnL rows may be missing in some layouts, so they are null-safe.
            if (record.isPositionEmphasized) {
                positionRow.setTextStyle(2)
                unrlPnlRow.setTextStyle(2)
                costBasisRow.setTextStyle(2)
                marketValueRow?.setTextStyle(2)
                dailyPnlRow?.setTextStyle(2)
            }
            updateTooltipText()
        }

        fun bindPnlButton(row: PrivacyCountView, value: String?) {
            if (StringUtils.isNotEmpty(value)) {
                row.applyIconStyle()
                row.view.isClickable = true
            } else {
                row.clearIcon()
                row.view.isClickable = false
            }
        }

        /**
         * Writes the hint only when TooltipUtils allows it for this container; otherwise the
         * earlier text stays.
         */
        fun updateTooltipText() {
            val record = record
            if (record != null) {
                val tooltip = record.zigzagHint
                if (TooltipUtils.isAllowed(view, tooltip)) {
                    tooltipView?.text = tooltip
                }
            }
        }

        /**
         * Whole-position rows ask the record. PartitionWrapper instead requires an active
         * partition that holds a position.
         */
        open fun hasPositionData(): Boolean {
            return record?.hasPosition() ?: false
        }

        /**
         * Besides the base value update, recomputes every button's visibility and color from the
         * current record and partition.
         */
        override fun updateValueText(value: String?, hasPnl: Boolean) {
            super.updateValueText(value, hasPnl)
            val hasPositionData = hasPositionData()
            val closePositionButtonTextColor = if (!hasPositionData) secondaryTextColor else redColor
            val rollButtonTextColor = if (!hasPositionData) secondaryTextColor else accentColor
            val allowedFeatures = ConnectionController.getInstance().allowedFeatures()

            // Close position shows only when there is position data. While the fragment record is
            // pending, OrderHelper sets an icon on its label.
            setButtonState(4, hasPositionData, closePositionButtonTextColor)
            buttonViews[4]?.let {
                val fragmentRecord = this@ContractDetailsBasePositionFragment.record
                if (fragmentRecord != null && fragmentRecord.isPending) {
                    OrderHelper.setIconText(it, R.string.CLOSE_POSITION)
                }
            }
            // Close side needs position data and a non-empty conidEx. Roll depends only on
            // OrderHelper.canShowFlag and uses the accent color.
            var isBtnEnabled = if (hasPositionData) StringUtils.isNotEmpty(record?.conidEx) else false
            setButtonState(1, isBtnEnabled, closePositionButtonTextColor)

            isBtnEnabled = record?.let { OrderHelper.canShowFlag(it) } ?: false
            setButtonState(2, isBtnEnabled, rollButtonTextColor)
            setButtonVisibility(3, PositionUtils.canExercise(record))
            val deliveryRecord = record
            // Delivery also needs the physical delivery feature and a connection that is not
            // read-only.
            setButtonVisibility(6, deliveryRecord != null && OrderHelper.canShowFlag(deliveryRecord)
                    && allowedFeatures.isPhysicalDeliveryEnabled()
                    && !ConnectionClient.getInstance2().isReadOnly)
            // While an account change is pending, the strategy slot keeps its previous visibility
            // instead of being recomputed.
            if (!ConnectionController.getInstance().isAccountChanging) {
                isBtnEnabled = record?.let { PositionUtils.isExitStrategyAvailable(it) } ?: false
                setButtonVisibility(5, hasPositionData && isBtnEnabled)
            } else {
                this@ContractDetailsBasePositionFragment.logger().warning("onRecordChanged ignored - AccountChangePending")
            }
            val selectedPartition = getPartition()
            val tradingAllowed = record?.isTradingAllowed() ?: false
            // Tax lots need the feature, trading permission, and either no partition or an active
            // one. Example: an inactive partition hides the button even when trading is allowed.
            setButtonVisibility(7, allowedFeatures.isTaxOptimizerEnabled() && tradingAllowed && (selectedPartition == null || selectedPartition.isActive()))

            // Exchange uses the close-position color, so an eligible record with no position gets
            // the secondary color.
            setButtonState(8, record?.let { PositionUtils.isEligibleRecord(it) } ?: false, closePositionButtonTextColor)
        }
    }

    /**
     * By default builds a plain PositionSubscription and casts it to SubsT. A subclass whose SubsT
     * is a subtype must override this, or the cast value is not of that type.
     */
    open fun createSubscriptionImpl(
        key: BaseSubscription.SubscriptionKey,
        contractDetailsData: ContractDetailsData
    ): SubsT {
        @Suppress("UNCHECKED_CAST")
        return PositionSubscription(key, contractDetailsData) as SubsT
    }

    /**
     * Final so that every subscription receives the contract data. Throws if called before
     * onCreateGuardedImpl has set it.
     */
    final override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): SubsT {
        val contractDetailsData = contractDetailsData
            ?: throw IllegalStateException("Fragment was not properly initialized. CD data is null")
        return createSubscriptionImpl(key, contractDetailsData)
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With a record from the arguments the rows are built right away. Without one the whole
        // section is set to GONE.
        contentView = inflater.inflate(R.layout.contract_details_4_position_section, container, false)
        positionContainer = contentView.findViewById(R.id.position_container)
        // Scoped to the parent fragment, so the parent reads what updateFromRecordUi posts.
        headerViewModel = ViewModelProvider(requireParentFragment())[headerViewModelClass()]
        val record = record
        if (record != null) {
            updateFromRecordUi(record, null)
        } else {
            contentView.visibility = View.GONE
        }

        // The close-side sheet reports back through child fragment results. The place-order key
        // carries whether puts were chosen. The dismiss key clears the guard field so the sheet
        // can open again.
        childFragmentManager.setFragmentResultListener("CloseSideBottomSheet.PLACE_ORDER_REQUEST_ID", this) { _: String, result: Bundle ->
            closeComboSide(result.getBoolean("CloseSideBottomSheet.IS_PUTS"))
        }
        childFragmentManager.setFragmentResultListener("CloseSideBottomSheet.DISMISS_REQUEST_ID", this) { _: String, _: Bundle ->
            closeSideBottomSheet = null
        }
        return contentView
    }

    /**
     * The data must be loaded before getOrCreateSubscription, because createSubscription reads
     * contractDetailsData.
     */
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        onCreateGuardedImpl(savedInstanceState)
        getOrCreateSubscription()
    }

    open fun onCreateGuardedImpl(savedInstanceState: Bundle?) {
        val data = ContractDetailsData(requireArguments())
        contractSelectedParcelable = data.dataCache
        record = data.dataCache.toRecord()
        contractDetailsData = data
    }

    /**
     * Rebuilds the rows in four cases: there are none yet; changes is null (a full refresh);
     * FIELD_10 changed and the position is not non-zero; or the partitioned mode no longer matches
     * the stored keys. Otherwise the existing wrappers are rebound in place. Example: a
     * partitioned record while the map still holds NO_PARTITION_ID forces a rebuild.
     */
    open fun updateFromRecordUi(record: Record, changes: MktDataChangesSet?) {
        this.record = record
        val partitionData = record.partitionAllocationData
        val partitions = partitionsToShow(partitionData)
        val isPartitioned = ContractDetailsActivity2.supportCymeRex(record) && PortfolioStore.isListAllowed(partitions)
        val changedTags = changes?.getTags()
        val positionChanged = changedTags != null && changedTags.contains(MarketDataField.FIELD_10) && !PositionUtils.isNonZero(record.position())
        if (positionWrappers.isEmpty() || changes == null || positionChanged
            || isPartitioned && positionWrappers.containsKey(NO_PARTITION_ID)
            || !isPartitioned && !positionWrappers.containsKey(NO_PARTITION_ID)) {
            addDetailedPositions(record)
        }
        // Partitions without a wrapper are skipped by the null-safe lookup.
        if (isPartitioned) {
            for (selectedPartition in partitions) {
                positionWrappers[selectedPartition.accountId]?.bind(record, BaseUIUtil.getOrderTypeFromRecord(record, record.type, false))
            }
        } else {
            positionWrappers[NO_PARTITION_ID]?.bind(record, BaseUIUtil.getOrderTypeFromRecord(record, record.type, false))
        }
        // Details are posted only when PnL is allowed, and null otherwise. The position text is
        // blanked when the app shows position values in base currency.
        headerViewModel?.let {
            it.headerStateLiveData().value = BottomSheetToHeaderViewModel.Header(PositionRowView.getDisplaySymbol(record), isPartitioned)
            it.detailsLiveData().value = if (ConnectionClient.getInstance2().isPnlAllowed()) BottomSheetToHeaderViewModel.Details(
                    record.displayTitle,
                    record.subtitle,
                    record.titleSuffix,
                    record.unrealizedPnlPercent(),
                    record.realizedPnl(),
                    record.marketValue,
                    BaseUIUtil.getOrderTypeFromRecord(record, record.type, false),
                    if (AppConfig.instance.isShowPositionValueInBaseCurrency) "" else record.position(),
                    record.isPositionEmphasized,
                    record.currency
            ) else null
            it.bottomNoteLiveData().value = record.zigzagHint
        }
    }

    /**
     * A record counts as having PnL when either its unrealized or its realized PnL is non-zero.
     */
    private fun pnlIsNotZero(record: Record): Boolean {
        return PositionUtils.isNonZero(record.unrealizedPnl()) || PositionUtils.isNonZero(record.realizedPnl())
    }

    /**
     * The same rule for one partition, using its full-update and realized PnL.
     */
    private fun pnlIsNotZero(accountPortfolio: AccountPortfolio): Boolean {
        return PositionUtils.isNonZero(accountPortfolio.fullUpdatePl) || PositionUtils.isNonZero(accountPortfolio.realizedPl)
    }

    /**
     * Keeps non-trading partitions that have a fund position, or, outside the impact build, any
     * non-zero PnL. Example: a partition with no position but realized PnL still shows outside
     * impact builds.
     */
    fun partitionsToShow(data: PortfolioStore): List<AccountPortfolio> {
        return data.getPartitionsForCriteria { ap: AccountPortfolio ->
            !ap.isTrading && (PositionUtils.isNonZero(ap.fundPosition) || !AllowedFeatures.isImpactBuild() && pnlIsNotZero(ap))
        }
    }

    /**
     * Always starts from an empty map and container, so stale rows never survive a rebuild.
     * Partitioned records get a header plus one row per partition; otherwise one row is added only
     * when the display value is non-zero or, outside impact builds, there is PnL.
     */
    private fun addDetailedPositions(record: Record) {
        positionWrappers.clear()
        positionContainer?.removeAllViews()
        val partitionData = record.partitionAllocationData
        val partitions = partitionsToShow(partitionData)
        if (ContractDetailsActivity2.supportCymeRex(record) &&
            PortfolioStore.isListAllowed(partitions)) {
            layoutInflater.inflate(partitionHeaderLayoutId(), positionContainer)
            for (partition in partitions) {
                val view = layoutInflater.inflate(partitionHolderLayoutId(), positionContainer, false)
                positionWrappers[partition.accountId] = createPartitionWrapper(view, layoutInflater, partition.accountId)
                positionContainer?.addView(view)
            }
        } else if (PositionUtils.isNonZero(PositionRowView.getDisplaySymbol(record)) || (!AllowedFeatures.isImpactBuild() && pnlIsNotZero(record))) {
            val view = layoutInflater.inflate(positionHolderLayoutId(), positionContainer, false)
            positionWrappers[NO_PARTITION_ID] = createPositionWrapper(view, layoutInflater)
            positionContainer?.addView(view)
        }
    }

    /**
     * Reads both leg conidEx values from the record's JSON. A parse failure is logged and leaves
     * both null, so nothing is requested; an empty string from optString is skipped by the same
     * emptiness check.
     */
    open fun closeComboSide(isPuts: Boolean) {
        var callsConidEx: String? = null
        var putsConidEx: String? = null
        val legConidExString = record?.conidExJson
        if (StringUtils.isNotEmpty(legConidExString)) {
            try {
                val legConidExJson = JSONObject(legConidExString!!)
                callsConidEx = legConidExJson.optString("CLSC")
                putsConidEx = legConidExJson.optString("CLSP")
            } catch (e: JSONException) {
                logger().err(".closeComboSide: cannot parse conidEx $e")
            }
        }
        // puts side is taken from CLSP, otherwise CLSC
        val conidEx = if (isPuts) putsConidEx else callsConidEx
        if (StringUtils.isNotEmpty(conidEx)) {
            requestCombo(conidEx!!)
        }
    }

    /**
     * Empty hook, called just before requestCombo starts the activity.
     */
    override fun childNavigation(isTransition: Boolean) {}

    /**
     * Opens contract details for a BAG contract built from the chosen conidEx, with the record's
     * contract as underlying. The order is prefilled to close: side 'S' for a long position, 'B'
     * otherwise.
     */
    private fun requestCombo(closeCon: String) {
        val r = record
        if (r != null) {
            val side = if (PositionUtils.isLongPosition(r)) 'S' else 'B'
            val parcelable = ContractSelectedParcelable(
                QuotePersistentItem.Builder(ConidExchange(closeCon))
                    .withUnderlying(r.contract.conidString)
                    .withSecType(SecType.BAG.getCode())
                    .build()
            )
            val intent = Intent(context, NavigationHub.getLaunchIntents().getContractDetailsActivity())
            intent.putExtra("atws.contractdetails.data", parcelable)

            // The order size is the whole position without its sign, parsed from the record's text.
            val quantity = BaseUIUtil.parsePosition(r.position())
            intent.putExtra("atws.act.contractdetails.orderSize", Math.abs(quantity.toDouble()))
            intent.putExtra("atws.act.contractdetails.orderSide", side)
            intent.putExtra("atws.activity.orders.sameRecord", true)
            intent.putExtra("atws.activity.order.open.combo.conid", r.conidExch().conidEx())
            intent.putExtra("atws.act.contractdetails.orderCloseSide", true)
            childNavigation(true)
            startActivity(intent)
        }
    }

    private fun closeSideBottomSheetNewInstance(): TwsBottomSheetDialogFragment {
        return CloseSideBottomSheet()
    }

    /**
     * Shown on the child fragment manager so that its results reach the listeners registered in
     * onCreateViewGuarded.
     */
    private fun closeSideImpl() {
        if (closeSideBottomSheet == null) {
            closeSideBottomSheet = closeSideBottomSheetNewInstance()
            closeSideBottomSheet!!.show(childFragmentManager, "close_side")
        } else {
            logger().warning("CloseSideBottomSheet show is skipped because it is already shown. Possible FastClicks.")
        }
    }

    /**
     * Keeps the expansion state of partition rows outside the wrappers, so a rebuilt wrapper
     * starts in the state the user left it.
     */
    open class PositionSubscription(key: BaseSubscription.SubscriptionKey, val contractDetailsData: ContractDetailsData) :
        ActivitySubscription(key, true) {

        /**
         * Set between onFragmentAttached and onFragmentDetached. Listener callbacks check it and
         * drop updates when no fragment is attached.
         */
        var fragment: ContractDetailsBasePositionFragment<*, *>? = null
        val expandedAllocations = HashMap<String, Boolean>()
        /**
         * Taken once from the contract data; the listener is added to and removed from this
         * instance.
         */
        val record: Record = contractDetailsData.record()

        /**
         * Each change is posted to the UI thread, and the fragment is read again there because it
         * may have detached in between.
         */
        val recordListener: RecordListener2 = object : RecordListener2 {
            override fun onRecordChanged(record: Record, changes: MktDataChangesSet?) {
                val fragment: SharedBaseFragment<*>? = this@PositionSubscription.fragment
                if (fragment != null) {
                    val act = fragment.getActivityIfSafe()
                    act?.runOnUiThread { this@PositionSubscription.fragment?.updateFromRecordUi(record, changes) }
                }
            }

            // Gives the record the partition and market-data field sets this screen requests,
            // built by the open methods below.
            override fun getPartitionFlags(): PartitionFlags {
                return this@PositionSubscription.getFields()
            }

            override fun getMarketDataFlags(): IntFlags {
                return this@PositionSubscription.getUpdateFields()
            }
        }

        fun isAllocationExpanded(allocationId: String): Boolean = expandedAllocations[allocationId] ?: false

        override fun loggerName(): String {
            return "PositionFragmentSubscription"
        }

        /**
         * A record update is sent only when addListener returns true.
         */
        override fun onStart() {
            if (record.addListener(recordListener, true)) {
                ConnectionController.getInstance().sendRecordUpdate(record)
            }
        }

        override fun onStop() {
            record.removeListener(recordListener, true)
        }

        /**
         * Posts a full refresh with no change set, so a newly attached fragment shows the current
         * data.
         */
        override fun onFragmentAttached(sharedBaseFragment: SubscriptionOwner) {
            super.onFragmentAttached(sharedBaseFragment)
            val positionFragment = sharedBaseFragment as ContractDetailsBasePositionFragment<*, *>
            fragment = positionFragment
            val act = positionFragment.getActivityIfSafe()
            act?.runOnUiThread { fragment?.updateFromRecordUi(record, null) }
        }

        override fun onFragmentDetached(sharedBaseFragment: SubscriptionOwner) {
            fragment = null
            super.onFragmentDetached(sharedBaseFragment)
        }

        /**
         * Returns the previous value, or null the first time an allocation is stored.
         */
        fun setAllocationExpanded(allocationId: String, expanded: Boolean): Boolean? {
            return expandedAllocations.put(allocationId, expanded)
        }

        /**
         * A base set plus conditional fields. Bonds add FIELD_45 instead of FIELD_10, so the
         * FIELD_10 rebuild check in updateFromRecordUi does not apply to them. PnL permission and
         * each feature flag add one field. Example: a non-bond with PnL allowed and no features
         * gets the base set plus FIELD_10 and FIELD_54.
         */
        open fun getUpdateFields(): IntFlags {
            val updateFields = IntFlags(
                MarketDataField.FIELD_11, MarketDataField.FIELD_12, MarketDataField.FIELD_40,
                MarketDataField.FIELD_47, MarketDataField.FIELD_56, MarketDataField.FIELD_57,
                MarketDataField.FIELD_424, MarketDataField.FIELD_162, MarketDataField.FIELD_470,
                MarketDataField.FIELD_471, MarketDataField.FIELD_228, MarketDataField.FIELD_78,
                MarketDataField.FIELD_162
            )
            if (SecType.isBond(contractDetailsData.secType)) {
                updateFields.add(MarketDataField.FIELD_45)
            } else {
                updateFields.add(MarketDataField.FIELD_10)
            }
            if (ConnectionClient.getInstance2().isPnlAllowed()) {
                updateFields.add(MarketDataField.FIELD_54)
            }
            if (ConnectionController.getInstance().allowedFeatures().isPositionContextEnabled()) {
                updateFields.add(MarketDataField.FIELD_186)
            }
            if (ConnectionController.getInstance().allowedFeatures().isShowPositionAggregationContextEnabled()) {
                updateFields.add(MarketDataField.FIELD_224)
            }
            if (ConnectionController.getInstance().allowedFeatures().isPhysicalDeliveryEnabled()) {
                updateFields.add(MarketDataField.FIELD_451)
            }
            return updateFields
        }

        /**
         * Partition field codes requested for each partition. Daily PnL is added only when PnL is
         * allowed, matching the blank daily PnL in PartitionWrapper.bind.
         */
        open fun getFields(): PartitionFlags {
            val fields = PartitionFlags(
                "c",
                "cs", "fp", "p", "ap", "fupl", "uplp", "rpl", "mv", "a", "cb"
            )
            if (ConnectionClient.getInstance2().isPnlAllowed()) {
                fields.add("dpl")
            }
            return fields
        }
    }

    /**
     * Collapsible row for one account partition. Collapsed, it shows currency, position and daily
     * PnL; the full fields are bound only when expanded.
     */
    open inner class PartitionWrapper(
        container: View, layoutInflater: LayoutInflater,
        val allocationId: String
    ) : PositionWrapper(container, layoutInflater) {
        var expandedTitle: TextView? = this.container.findViewById(R.id.title)
        var expandedText: TextView? = this.container.findViewById(R.id.position)
        var expandedDailyPnl: TextView? = this.container.findViewById(R.id.dailyPnl)
        var expansionContainer: View? = this.container.findViewById(R.id.expansion_container)
        var expansionIndicator: ImageView? = this.container.findViewById(R.id.expansion_indicator)
        var isExpanded = false

        init {
            this.container.setOnClickListener { _: View -> toggleExpansion() }

            // Restores the saved state from the subscription so rebuilt rows keep their expansion.
            // Defaults to collapsed when there is no subscription or no entry.
            isExpanded = this@ContractDetailsBasePositionFragment.subscription?.isAllocationExpanded(allocationId) == true
            BaseUIUtil.setVisibleOrGone(expansionContainer, isExpanded)
            updateExpansionIcon()
        }

        /**
         * Looks the partition up from the current record on each call, so it follows updates and
         * yields null once the account is gone.
         */
        override fun getPartition(): AccountPortfolio? {
            return record?.partitionAllocationData?.getPartition(allocationId)
        }

        override fun hasPositionData(): Boolean {
            val pw = record?.partitionAllocationData?.getPartition(allocationId)
            return pw != null && pw.isActiveWithPosition
        }

        open fun getCollapsedIconRes(): Int = R.drawable.circle_outlined_plus

        open fun getExpandedIconRes(): Int = R.drawable.circle_outlined_minus

        /**
         * Saves the new state first, animates bounds on the nearest scrolling ancestor when there
         * is one, then rebinds so the expanded fields fill at once.
         */
        fun toggleExpansion() {
            isExpanded = !isExpanded
            this@ContractDetailsBasePositionFragment.subscription?.setAllocationExpanded(allocationId, isExpanded)

            if (!isExpanded) {
                val ancestor = BaseUIUtil.findAncestorOfClass(this@ContractDetailsBasePositionFragment.contentView, NestedScrollView::class.java)
                if (ancestor != null) TransitionManager.beginDelayedTransition(ancestor as ViewGroup, ChangeBounds())
                expansionContainer?.visibility = View.GONE
            } else {
                val ancestor = BaseUIUtil.findAncestorOfClass(this@ContractDetailsBasePositionFragment.contentView, NestedScrollView::class.java)
                if (ancestor != null) TransitionManager.beginDelayedTransition(ancestor as ViewGroup, ChangeBounds())
                expansionContainer?.visibility = View.VISIBLE
            }
            updateExpansionIcon()

            val r = record
            bind(r, BaseUIUtil.getOrderTypeFromRecord(r, r?.type, false))
        }

        fun updateExpansionIcon() {
            expansionIndicator?.setImageResource(if (isExpanded) getExpandedIconRes() else getCollapsedIconRes())
        }

        /**
         * Does not call the base bind. The collapsed views are filled here, and
         * bindPartitionFields runs only when expanded. Bonds show the fund position instead of the
         * position.
         */
        override fun bind(record: Record?, orderType: Int) {
            updateRecord(record)
            val data = record?.partitionAllocationData
            val accountData = data?.getPartition(allocationId)
            if (record != null && accountData != null) {
                val position = if (SecType.isBond(SecType.fromCode(record.secType))) {
                    accountData.fundPosition
                } else {
                    accountData.position
                }
                // Empty when PnL is not allowed, which skips the daily PnL block below.
                val dailyPnl = if (ConnectionClient.getInstance2().isPnlAllowed()) accountData.dayPl else ""
                expandedTitle?.text = accountData.currency
                expandedText?.text = position
                if (StringUtils.isNotEmpty(dailyPnl)) {
                    expandedDailyPnl?.let { tv ->
                        val isHalted =
                            record.isHalted && !ConnectionController.getInstance().allowedFeatures().isAllowHaltedEnabled()
                        val isLongOrder = orderType == 6
                        val isShortOrder = orderType == 1

                        // Same color rules as the percent chip in bindPartitionFields, applied to
                        // this row's daily PnL.
                        val bgColor =
                            if (isPnlVisible) {
                                when {
                                    isHalted -> positiveBackgroundColor
                                    isShortOrder -> negativeBackgroundColor
                                    else -> neutralBackgroundColor
                                }
                            } else ColorUtils2.privacyBackgroundColor

                        // Prefixes a plus sign when the text starts with a digit. Example: 12.5
                        // becomes +12.5, while -3 stays as it is. The emptiness check above keeps
                        // index 0 valid.
                        val pnl = if (dailyPnl[0].isDigit()) "+$dailyPnl" else dailyPnl
                        val valueSpan = SpannableString(pnl)
                        // The background is a span on the text rather than on the view, so it
                        // covers only the value.
                        valueSpan.setSpan(BackgroundColorSpan(bgColor), 0, valueSpan.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        tv.text = valueSpan
                        tv.setTextColor(
                            if (isHalted) {
                                positiveTextColor
                            } else {
                                pickTextColor(isLongOrder, dailyPnl)
                            }
                        )
                        if (record.isPositionEmphasized) {
                            tv.setTypeface(null, Typeface.ITALIC)
                        }
                    }
                }
                if (isExpanded) {
                    bindPartitionFields(
                        record, orderType, position, accountData.avgPrice,
                        accountData.marketValue, dailyPnl, accountData.fullUpdatePl,
                        accountData.uplPercent, accountData.cashBalance,
                        accountData.realizedPl
                    )
                }
            }
        }

        /**
         * Adds the partition's account name, or null when the partition is no longer found.
         */
        override fun createPnlDialog(fieldId: String, conidEx: String?): PnLComputationBottomSheetFragment {
            val partition = getPartition()
            return PnLComputationBottomSheetFragment.newInstance(fieldId, conidEx, partition?.accountName)
        }
    }

    companion object {
        /**
         * Map key for the single unpartitioned row. updateFromRecordUi checks for it to detect a
         * switch between partitioned and unpartitioned display.
         */
        const val NO_PARTITION_ID = "no_partition"
    }
}
