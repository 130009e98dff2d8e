/*
 * Shows a bottom sheet that previews an order before it is sent. It copies the contract, side,
 * order data and rules from its arguments into an OrderPreviewSubscription. It shows a loading
 * screen until a preview arrives, then either the preview with its balances or an error screen.
 * onOrderPreview posts a refresh that fills every section and then switches which screen is
 * visible; the submit button hands the subscription's order request and submit callback to
 * ConnectionController, and onOrderDone closes the sheet and moves on. Lifecycle callbacks are
 * forwarded to a FragmentLogic so the subscription follows the fragment, and instances come from
 * the companion factories and are shown only through show(manager).
 */
package atws.shared.orders.preview

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Button
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import atws.activity.base.ActivityHost
import atws.activity.base.ActivityUiHost
import atws.activity.base.FragmentLogic
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.orders.OrderDataParcelable
import atws.shared.activity.orders.OrderSubmitCallback
import atws.shared.activity.orders.OrderPreviewViews
import atws.shared.app.BaseTwsPlatform
import atws.shared.app.CounterMgr
import atws.shared.orders.swap.SwapLegalDisclosuresBottomSheetFragment
import atws.shared.orders.swap.SwapOrderLinksView
import atws.shared.persistent.AppSettings
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.ui.component.LinkTextView
import atws.shared.util.BaseUIUtil
import atws.shared.util.FaqUtils
import control.AllowedFeatures
import control.ConnectionController
import control.Record
import control.Side
import app.resources2.ResourceStrings
import orders.LabelTimestamp
import orders.OrderRulesResponse
import resources.DimenRes
import resources.LayoutIds
import resources.StringIds
import resources.ViewIds
import response.OrderPreviewMessage
import text.StringUtils
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import messages.InvalidDataException
import utils.Logger2
import app.navigation.NavigationHub

/**
 * Acts as both the dialog and its own ActivityHost, so dialog ids, view lookups and safe-activity
 * checks from the subscription layer are answered by this fragment.
 */
class OrderPreviewBottomSheetDialogFragment : TwsBottomSheetDialogFragment(), ActivityHost {

    /**
     * Delegate that receives the lifecycle calls below; the override returns true unconditionally,
     * so the delegate treats this fragment as safe in every state.
     */
    private val m_logic: FragmentLogic = (object : FragmentLogic(this) {
        override fun isFragmentSafeForDelegate(): Boolean = true
    })

    /**
     * Created lazily by getSubscription and set back to null in onDestroy; onOrderPreview reads
     * this field directly so a late refresh does not rebuild a subscription after destroy.
     */
    private var m_subscription: OrderPreviewSubscription? = null

    /**
     * Cached by subscriptionKey so every call returns the same key until onDestroy clears it.
     */
    private var m_subscriptionKey: BaseSubscription.SubscriptionKey? = null

    private lateinit var m_loadingScreen: View

    private lateinit var m_orderPreviewScreen: View

    private lateinit var m_previewErrorScreen: View

    private lateinit var m_previewErrorMessage: TextView

    private lateinit var m_closeButton: Button

    private lateinit var m_contractClarificationText: TextView

    private lateinit var m_content: View

    private lateinit var m_submitOrder: Button

    /**
     * Read from the arguments in onCreate; it selects the swap branch in view binding, balances,
     * submit text and onOrderDone.
     */
    private var m_openedFromSwapOrder = false
    /**
     * Chooses the exchange wording for the submit button and the swap disclaimer; only consulted
     * when m_openedFromSwapOrder is true.
     */
    private var m_isMFundExchange = false

    /**
     * Looked up only when the disclosure view exists, because its only use is scrolling to that
     * disclosure.
     */
    private var m_scrollView: NestedScrollView? = null

    /**
     * Nullable because the layout may not contain this view; each use goes through a safe call.
     */
    private var m_crossCurrencyDislosure: LinkTextView? = null

    private lateinit var m_nonTaxableContainer: View

    private lateinit var m_impactSection: OrderPreviewViews

    private lateinit var m_balancesDivider: View

    private lateinit var m_swapBalancesSection: View

    private lateinit var m_currentCash: TextView

    private lateinit var m_currentCashMargin: TextView

    private lateinit var m_postTradeCash: TextView

    private lateinit var m_postTradeCashMargin: TextView

    private lateinit var m_orderBalancesSection: View

    private lateinit var m_currentEquityWithLoan: TextView

    private lateinit var m_currentInitialMargin: TextView

    private lateinit var m_currentMaintenance: TextView

    private lateinit var m_postTradeEquityWithLoan: TextView

    private lateinit var m_postTradeInitialMargin: TextView

    private lateinit var m_postTradeMaintenance: TextView

    private lateinit var m_orderDetail: OrderPreviewDetailView

    private lateinit var m_orderClarification: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Builds the subscription from conidEx and side first, so the setters below have a target;
        // requireArguments inside throws IllegalStateException when the fragment has no arguments.
        getSubscription()
        val arguments = arguments
        if (arguments != null) {
            m_openedFromSwapOrder = arguments.getBoolean("atws.activity.impact.preview.opened_from_swap_order", false)
            m_isMFundExchange = arguments.getBoolean("atws.mfund.exchange.disclosure.isexchange", false)
            // The conidEx, order data and order rules entries are required: a missing one makes
            // the !! throw here.
            getSubscription().setConidEx(arguments.getString("atws.activity.conidExchange")!!)
            getSubscription().setSymbol(arguments.getString("atws.activity.symbol"))
            getSubscription().setSide(arguments.getChar("atws.act.contractdetails.orderSide"))
            getSubscription().setTargetConidEx(arguments.getString("atws.activity.impact.preview.target_conidex"))
            getSubscription().setCloseOrder(arguments.getBoolean("atws.act.contractdetails.orderClose"))
            getSubscription().setOrderData(arguments.getParcelable<OrderDataParcelable>("atws.act.order.orderData")!!)
            // API 33 and later use the typed getParcelable; older versions use the deprecated
            // untyped call. Either way the stored LabelTimestamp is turned back into an
            // OrderRulesResponse.
            getSubscription().setOrderRules(OrderRulesResponse.fromMessage(if (Build.VERSION.SDK_INT >= 33) {
                arguments.getParcelable("atws.act.order.orderRules", LabelTimestamp::class.java)!!
            } else {
                @Suppress("DEPRECATION")
                (arguments.getParcelable<LabelTimestamp>("atws.act.order.orderRules"))!!
            })
            )
            // Header params may be absent (the swap factory never sets them); updatePreviewDetails
            // reads them only through safe calls.
            getSubscription().setHeaderParams(arguments.getParcelable("atws.activity.impact.preview.order_preview_header_params"))
            getSubscription().setOrderOrigin(arguments.getString("atws.act.contractdetails.orderOrigin"))
        }
    }

    @Suppress("NullableProblems")
    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        m_content = inflater.inflate(LayoutIds.order_preview_sheet, container, false)
        // Comparing with true treats missing arguments and a missing key alike as false, so the
        // estimated-cash stub stays uninflated by default.
        if (arguments?.getBoolean("shared.activity.oe.cross.currency.available_cash_estimated") == true) {
            val viewStub: ViewStub = m_content.findViewById(ViewIds.cash_estimated_stub)
            viewStub.setLayoutResource(LayoutIds.cross_currency_estimated_cash)
            viewStub.inflate()
        }
        return m_content
    }

    @Suppress("NullableProblems")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Swap previews keep the dialog window from resizing; the regular preview leaves the
        // default behaviour.
        if (m_openedFromSwapOrder) {
            BaseUIUtil.disallowWindowResizing(dialog)
        }
        m_crossCurrencyDislosure = view.findViewById(ViewIds.cross_currency_disclosure)
        m_crossCurrencyDislosure?.let {
            it.setText(BaseUIUtil.toSpannableHtml(ResourceStrings.getString(StringIds.cross_currency_disclosure_text)), TextView.BufferType.SPANNABLE)
            // Link clicks in the disclosure open the auto currency conversion FAQ instead of
            // following the raw link.
            it.linkClickCallback({ FaqUtils.openFaqWithResId("disclosure_auto_curr_conv", StringIds.auto_currency_conversion) }, true)

            m_scrollView = m_content.findViewById<NestedScrollView>(ViewIds.preview_scroll_view)
        }
        m_loadingScreen = view.findViewById(ViewIds.loading_screen)
        // Wraps the impact section; onOrderPreview fills it with bindPreview on every refresh.
        m_impactSection = OrderPreviewViews(view, view.findViewById(ViewIds.impact_section))
        m_contractClarificationText = view.findViewById(ViewIds.contract_clarification_text)

        m_nonTaxableContainer = view.findViewById(ViewIds.non_taxable_container)

        m_submitOrder = view.findViewById<Button>(ViewIds.submit_order_button).apply {
            setOnClickListener { transmitOrder() }
        }

        // The swap links view is made visible only for swap orders, and its disclaimer click opens
        // the legal disclaimer sheet on the parent fragment manager with the same exchange flag.
        if (m_openedFromSwapOrder) {
            view.findViewById<SwapOrderLinksView>(ViewIds.swap_order_links).apply {
                bindDisclaimer(m_isMFundExchange, AllowedFeatures.isPartnerBranding(), false) {
                    SwapLegalDisclosuresBottomSheetFragment.showSwapLegalDisclaimer(parentFragmentManager, m_isMFundExchange)
                }
                visibility = View.VISIBLE
            }
        }
        m_balancesDivider = view.findViewById(ViewIds.balances_divider)

        // The swap and regular balance rows live in separate containers, and updateCashData shows
        // at most one of them.
        m_swapBalancesSection = view.findViewById(ViewIds.swap_balances_section)
        m_currentCash = m_swapBalancesSection.findViewById(ViewIds.current_cash)
        m_currentCashMargin = m_swapBalancesSection.findViewById(ViewIds.current_cash_margin)
        m_postTradeCash = m_swapBalancesSection.findViewById(ViewIds.post_trade_cash)
        m_postTradeCashMargin = m_swapBalancesSection.findViewById(ViewIds.post_trade_cash_margin)

        m_orderBalancesSection = view.findViewById(ViewIds.order_balances_section)
        m_currentEquityWithLoan = m_orderBalancesSection.findViewById(ViewIds.current_equity_with_loan)
        m_currentInitialMargin = m_orderBalancesSection.findViewById(ViewIds.current_initial_margin)
        m_currentMaintenance = m_orderBalancesSection.findViewById(ViewIds.current_maintenance)
        m_postTradeEquityWithLoan = m_orderBalancesSection.findViewById(ViewIds.post_trade_equity_with_loan)
        m_postTradeInitialMargin = m_orderBalancesSection.findViewById(ViewIds.post_trade_initial_margin)
        m_postTradeMaintenance = m_orderBalancesSection.findViewById(ViewIds.post_trade_maintenance)

        m_orderPreviewScreen = view.findViewById(ViewIds.order_preview_screen)
        m_orderDetail = view.findViewById(ViewIds.order_detail)
        m_orderClarification = view.findViewById(ViewIds.order_clarification)

        m_previewErrorScreen = view.findViewById(ViewIds.preview_error_screen)

        // LinkMovementMethod makes links inside the HTML error text clickable.
        m_previewErrorMessage = m_previewErrorScreen.findViewById<TextView>(ViewIds.preview_error_message).apply {
            movementMethod = LinkMovementMethod.getInstance()
        }

        m_closeButton = m_previewErrorScreen.findViewById<Button>(ViewIds.close_button).apply {
            setOnClickListener { dismiss() }
        }
        BaseUIUtil.applyTitleStyle(m_content.findViewById<TextView>(ViewIds.sheet_title))
        // Runs last so every lateinit view above is assigned before the update helpers touch it;
        // with no preview yet this shows the loading screen.
        onOrderPreview()
    }

    /**
     * Only sends when ConnectionController reports the authorized flag. prepareTransmit runs
     * before the callback and request are taken from the subscription, and an InvalidDataException
     * is sent to the same callback's onError, so it fails the same way as a rejected submit.
     */
    private fun transmitOrder() {
        if (ConnectionController.getInstance().isAuthorizedFlag) {
            getSubscription().prepareTransmit()
            val submitCallback: OrderSubmitCallback = getSubscription().orderSubmitProcessor()
            try {
                ConnectionController.getInstance().sendOrderDelete(getSubscription().orderRequest(), submitCallback)
            } catch (e: InvalidDataException) {
                submitCallback.onError(e.message)
            }
        } else {
            // Without authorization nothing is sent and the subscription's transmit-in-progress
            // flag is cleared.
            getSubscription().transmitInProgress().set(false)
        }
    }

    /**
     * Dismisses first, then writes the order id, side and conidEx into this fragment's own
     * arguments bundle and passes that bundle on. Swap orders open the status bottom sheet only
     * when the post-order status setting is on, and never finish the activity. Other orders either
     * start the order status activity with the bundle or increment the ORDER_SUBMIT counter, and
     * in both cases finish the host activity.
     */
    fun onOrderDone(conidEx: String?, orderId: Long, side: Char) {
        dismiss()
        val args = requireArguments().apply {
            putLong("atws.act.order.orderId", orderId)
            putChar("atws.act.contractdetails.orderSide", side)
            putString("atws.activity.conidExchange", conidEx)
        }
        if (m_openedFromSwapOrder) {
            if (AppSettings.instance.isPostOrderStatusScreen) {
                NavigationHub.getBottomSheetProvider().createBottomSheet(args).show(parentFragmentManager, "")
            }
        } else {
            if (AppSettings.instance.isPostOrderStatusScreen) {
                val intent = Intent(context, NavigationHub.getLaunchIntents().orderStatusActivity())
                intent.putExtras(args)
                requireContext().startActivity(intent)
                activity?.finish()
            } else {
                CounterMgr.increment(CounterMgr.CounterType.ORDER_SUBMIT)
                activity?.finish()
            }
        }
    }

    /**
     * Has three states: a null preview shows loading; a successful preview shows the preview
     * screen and the submit button and expands the sheet when the dialog is a BottomSheetDialog; a
     * failed preview shows the error screen. The submit button is visible only in the success
     * state.
     */
    private fun updateScreensVisibility() {
        val preview = getSubscription().orderPreview()
        if (preview == null) {
            m_loadingScreen.visibility = View.VISIBLE
            m_previewErrorScreen.visibility = View.GONE
            m_orderPreviewScreen.visibility = View.GONE
            m_submitOrder.visibility = View.GONE
        } else {
            m_loadingScreen.visibility = View.GONE
            if (preview.isSuccess()) {
                m_previewErrorScreen.visibility = View.GONE
                m_orderPreviewScreen.visibility = View.VISIBLE
                m_submitOrder.visibility = View.VISIBLE
                val dialog = dialog
                if (dialog is BottomSheetDialog) {
                    val behavior = dialog.behavior
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            } else {
                m_previewErrorScreen.visibility = View.VISIBLE
                m_orderPreviewScreen.visibility = View.GONE
                m_submitOrder.visibility = View.GONE
            }
        }
    }

    /**
     * Hides the divider and both balance containers together so none of them is left showing on
     * its own.
     */
    private fun hideBalances() {
        m_balancesDivider.visibility = View.GONE
        m_orderBalancesSection.visibility = View.GONE
        m_swapBalancesSection.visibility = View.GONE
    }

    /**
     * Swap orders never show balances. Regular orders show them only when the equity, initial
     * margin and maintenance arrays are all non-empty; otherwise an error is logged and every
     * balance view is hidden.
     */
    private fun updateCashData() {
        val preview = getSubscription().orderPreview()
        if (preview != null) {
            if (m_openedFromSwapOrder) {
                m_balancesDivider.visibility = View.GONE
                m_swapBalancesSection.visibility = View.GONE
                m_orderBalancesSection.visibility = View.GONE
            } else {
                val currentEquity = preview.equityWithLoan()
                val currentMargin = preview.initialMargin()
                val currentMaintenance = preview.maintenanceMargin()

                // Each array needs at least three entries. For example, an equity array of 10,000,
                // x, 9,500 shows 10,000 as current and 9,500 as post-trade, and the middle entry
                // is not displayed.
                if (Logger2.isNotEmpty(currentEquity) && Logger2.isNotEmpty(currentMargin) && Logger2.isNotEmpty(currentMaintenance)) {
                    m_swapBalancesSection.visibility = View.GONE
                    m_orderBalancesSection.visibility = View.VISIBLE

                    // Index 0 holds the current value, index 2 the post-trade value
                    m_currentEquityWithLoan.text = currentEquity[0]
                    m_currentInitialMargin.text = currentMargin[0]
                    m_currentMaintenance.text = currentMaintenance[0]

                    m_postTradeEquityWithLoan.text = currentEquity[2]
                    m_postTradeInitialMargin.text = currentMargin[2]
                    m_postTradeMaintenance.text = currentMaintenance[2]
                } else {
                    Logger2.error("Order preview arrived without Balances data.")
                    hideBalances()
                }
            }
        } else {
            hideBalances()
        }
    }

    /**
     * Builds the error text from the preview's warnings followed by its errors, joined with
     * newlines. For example, warnings A and errors B give the text A, a newline, then B. With
     * neither present, the generic preview-failed string is used. It runs on every refresh, but
     * the text is seen only while the error screen is visible.
     */
    private fun updateFailState() {
        val preview = getSubscription().orderPreview()
        preview?.let { orderPreviewInfo ->
            val errorMessage = orderPreviewInfo.warnings().apply {
                if (Logger2.isNotEmpty(orderPreviewInfo.errors())) {
                    addAll(orderPreviewInfo.errors()!!)
                }
            }
            val message =
                if (Logger2.isNotEmpty(errorMessage)) errorMessage.joinToString(separator = "\n") else ResourceStrings.getString(StringIds.order_preview_failed)
            m_previewErrorMessage.text = BaseUIUtil.toHtmlText(message)
        }
    }

    private fun showNonTaxableTooltip() {
        // The tooltip text is the non_taxable_tooltip string formatted with the subscription's
        // nonTaxableInfo.
        BaseUIUtil.showTooltip(m_nonTaxableContainer, ResourceStrings.formatString(StringIds.non_taxable_tooltip, getSubscription().nonTaxableInfo()))
    }

    /**
     * A null preview counts as not non-taxable. The click listener is attached only when the
     * container is shown, and visibility is set either way.
     */
    private fun updateNonTaxableContainer() {
        val preview = getSubscription().orderPreview()
        val isShow = preview?.isNonTaxable() ?: false
        if (isShow) {
            m_nonTaxableContainer.setOnClickListener { showNonTaxableTooltip() }
        }
        BaseUIUtil.showOrHide(m_nonTaxableContainer, isShow)
    }

    private fun updatePreviewDetails() {
        // For swaps, the button reads as a fund exchange or a swap, the detail view uses
        // bindSwapOrder, and the order clarification is hidden.
        if (m_openedFromSwapOrder) {
            m_submitOrder.setText(if (m_isMFundExchange) StringIds.submit_mfund_exchange else StringIds.submit_swap)

            m_orderDetail.bindSwapOrder(getSubscription())

            m_orderClarification.visibility = View.GONE
        } else {
            // For regular orders, buy or sell wording comes from the side code in the header
            // params, read through Side.fromName and isBuy.
            m_submitOrder.setText(if (Side.fromName(getSubscription().headerParams()?.side?.code?.toString()).isBuy) StringIds.submit_buy_order else StringIds.submit_sell_order)

            m_orderDetail.bindOrder(getSubscription())

            // The clarification is rendered as HTML when the preview carries one; otherwise the
            // view is hidden, so no text from a previous refresh is left showing.
            val clarification = getSubscription().orderPreview()?.clarification()?.text()
            if (clarification != null) {
                m_orderClarification.visibility = View.VISIBLE
                m_orderClarification.text = Html.fromHtml(clarification)
            } else {
                m_orderClarification.visibility = View.GONE
            }
        }
    }

    /**
     * The contract clarification is shown only when it is non-empty, and only then is its HTML set
     * on the view.
     */
    private fun updateClarificationText() {
        val clarification = getSubscription().orderPreview()?.contractClarification()
        BaseUIUtil.showOrHide(m_contractClarificationText, StringUtils.isNotEmpty(clarification))
        if (StringUtils.isNotEmpty(clarification)) {
            m_contractClarificationText.setText(BaseUIUtil.toSpannableHtml(clarification), TextView.BufferType.SPANNABLE)
        }
    }

    /**
     * With a preview present, the disclosure container loses its top padding when the preview has
     * a cross-currency part and gets disclosure_top_padding otherwise; a layout without the
     * container is skipped.
     */
    private fun updateCrossCurrencyDisclosureMarginsIfNeeded() {
        val preview = getSubscription().orderPreview()
        if (preview != null) {
            val crossCurrency = OrderPreviewMessage.Preview.hasCrossCurrency(preview)
            m_content.findViewById<View>(ViewIds.disclosure_container)?.let {
                it.setPadding(it.paddingLeft, if (crossCurrency) 0 else ResourceStrings.getDimension(DimenRes.disclosure_top_padding), it.paddingRight, it.paddingBottom)
            }
        }
    }

    /**
     * Posts the whole refresh through BaseTwsPlatform.post. The content helpers run before
     * updateScreensVisibility, so a screen is filled before it is shown. When the subscription has
     * been cleared, only a warning is logged.
     */
    fun onOrderPreview() {
        BaseTwsPlatform.post {
            val subscription = m_subscription
            if (subscription != null) {
                subscription.notifyDataReceived()
                // The visibility is recorded before any update so the code below can tell whether
                // this refresh is the one that revealed the preview screen.
                val isPreviewVisible = m_orderPreviewScreen.visibility

                updateCashData()
                updatePreviewDetails()
                updateClarificationText()
                updateNonTaxableContainer()
                m_impactSection.bindPreview(m_subscription?.orderPreview())
                updateFailState()
                updateScreensVisibility()
                updateCrossCurrencyDisclosureMarginsIfNeeded()

                // Once the preview screen becomes visible, wait for the layout and scroll to the disclosure
                m_crossCurrencyDislosure?.let { view ->
                    if (isPreviewVisible != m_orderPreviewScreen.visibility && m_orderPreviewScreen.visibility == View.VISIBLE) {
                        val disclosureLocation = IntArray(2)
                        view.getLocationInWindow(disclosureLocation)
                        BaseTwsPlatform.postDelayed({ m_scrollView?.scrollTo(disclosureLocation[0], disclosureLocation[1]) }, 200L)
                    }
                }
            } else {
                Logger2.warning("OrderPreviewBottomSheetDialogFragment.onOrderPreview:skipp since subscription is missing or destroyed")
            }
        }
    }

    /**
     * Both dialogs are built by the subscription and may be null, in which case onCreateDialog
     * returns null.
     */
    fun confirmationDialog(): Dialog? = getSubscription().createConfirmationDialog()

    fun warningDialog(): Dialog? = getSubscription().createWarningDialog()

    /**
     * On first use it reads conidEx and side from the arguments, asks ConnectionController for a
     * record for that conidEx, and builds the subscription with the cached key. It needs arguments
     * to be set.
     */
    override fun getSubscription(): OrderPreviewSubscription {
        if (m_subscription == null) {
            val conidEx = requireArguments().getString("atws.activity.conidExchange")
            val side: Char = requireArguments().getChar("atws.act.contractdetails.orderSide")
            val key: BaseSubscription.SubscriptionKey = subscriptionKey()
            val record: Record = ConnectionController.getInstance().createRecordForConid(conidEx)
            m_subscription = OrderPreviewSubscription(key, record, side)
        }
        return m_subscription!!
    }

    /**
     * The label joins conidEx and the target conidEx, which defaults to empty; for example conidEx
     * abc with no target gives OrderPreviewBottomSheetDialogFragment:abc:. When attached, the
     * activity must implement ActivityUiHost or the cast throws.
     */
    fun subscriptionKey(): BaseSubscription.SubscriptionKey {
        if (m_subscriptionKey == null) {
            val log =
                "OrderPreviewBottomSheetDialogFragment:" + requireArguments().getString("atws.activity.conidExchange") + ":" + requireArguments().getString(
                    "atws.activity.impact.preview.target_conidex", ""
                )

            m_subscriptionKey = if (activity != null) BaseSubscription.SubscriptionKey(
                log, (activity as ActivityUiHost).createSubscriptionKey()
            ) else BaseSubscription.SubscriptionKey(log)
        }
        return m_subscriptionKey!!
    }

    /**
     * Unlike getSubscription it never creates one: it returns null before the first creation and
     * after onDestroy.
     */
    fun locateSubscription(): BaseSubscription? = m_subscription

    /**
     * Uses one fixed tag; both inherited show overloads below throw, so every display of this
     * sheet goes through here.
     */
    fun show(manager: FragmentManager) {
        super.show(manager, "OrderPreviewBottomSheetDialogFragment")
    }

    override fun show(manager: FragmentManager, tag: String?) {
        throw UnsupportedOperationException("Call show(manager: FragmentManager) instead.")
    }

    override fun show(transaction: FragmentTransaction, tag: String?): Int {
        throw UnsupportedOperationException("Call show(manager: FragmentManager) instead.")
    }

    override fun getFragment(): Fragment = this

    /**
     * Looks views up in the inflated sheet, so it must not be called before onCreateViewGuarded
     * has assigned m_content.
     */
    override fun findViewById(id: Int): View? = m_content.findViewById(id)

    /**
     * Ids 13 and 16 map to the subscription's confirmation and warning dialogs; any other id
     * yields no dialog.
     */
    override fun onCreateDialog(id: Int, args: Bundle?, activity: Activity): Dialog? {
        return when (id) {
            13 -> confirmationDialog()
            16 -> warningDialog()
            else -> null
        }
    }

    /**
     * Returns false for every id and changes nothing in the dialog.
     */
    override fun onPrepareDialog(id: Int, dialog: Dialog?, args: Bundle?): Boolean {
        return false
    }

    /**
     * Both methods delegate to the FragmentLogic, which decides whether the activity or the UI
     * thread may be used right now.
     */
    override fun getActivityIfSafe(): FragmentActivity? = m_logic.getSafeFragmentActivity()

    fun runOnUiThread(task: Runnable): Boolean = m_logic.runOnUiThreadSafe(task)

    override fun onResultCancel() {}

    /**
     * Each lifecycle override below calls super first and then one FragmentLogic hook; the
     * subscription is attached here and detached in onDestroyView.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        m_logic.attachSubscription()
    }

    override fun onResume() {
        super.onResume()
        m_logic.onFragmentResume()
    }

    override fun onPause() {
        super.onPause()
        m_logic.onSaveState()
    }

    override fun onStop() {
        super.onStop()
        m_logic.onFragmentDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        m_logic.onFragmentPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        m_logic.detachSubscriptionFromFragment()
    }

    /**
     * Clearing both caches means a later getSubscription builds a new key and subscription, and
     * refreshes posted after this point only log a warning.
     */
    override fun onDestroy() {
        super.onDestroy()
        m_subscriptionKey = null
        m_subscription = null
    }

    companion object {
        /**
         * Builds swap preview arguments: the close flag is false, the swap flag is true and the
         * origin is SwapPositions. The order rules are kept only as their source name and received
         * time, which onCreate turns back into an OrderRulesResponse. No header params are set, so
         * the swap branch never reads them.
         */
        @JvmStatic
        fun newSwapOrderPreviewInstance(
            conidEx: String,
            targetConidEx: String,
            symbol: String,
            orderData: OrderDataParcelable,
            orderRules: OrderRulesResponse,
            side: Char,
            isMFundExchange: Boolean
        ): OrderPreviewBottomSheetDialogFragment {
            val fragment = OrderPreviewBottomSheetDialogFragment()
            val params = Bundle()
            params.putString("atws.activity.conidExchange", conidEx)
            params.putString("atws.activity.impact.preview.target_conidex", targetConidEx)
            params.putString("atws.activity.symbol", symbol)
            params.putBoolean("atws.act.contractdetails.orderClose", false)
            params.putBoolean("atws.activity.impact.preview.opened_from_swap_order", true)
            params.putBoolean("atws.mfund.exchange.disclosure.isexchange", isMFundExchange)
            params.putParcelable("atws.act.order.orderData", orderData)
            params.putParcelable(
                "atws.act.order.orderRules",
                LabelTimestamp(orderRules.sourceName, orderRules.receivedTime)
            )
            params.putChar("atws.act.contractdetails.orderSide", side)
            params.putString("atws.act.contractdetails.orderOrigin", "SwapPositions")
            fragment.setArguments(params)
            return fragment
        }

        /**
         * Uses the caller's bundle as is; it must hold the keys onCreate reads, and at least
         * conidEx, order data and order rules, which are dereferenced with !!.
         */
        @JvmStatic
        fun newOrderPreviewInstance(bundle: Bundle): OrderPreviewBottomSheetDialogFragment {
            val fragment = OrderPreviewBottomSheetDialogFragment()
            fragment.setArguments(bundle)
            return fragment
        }
    }
}
