/*
 * Shows a trading launchpad bottom sheet with buy, sell, swap, options and fund-account actions,
 * order, trade, option and recurring-investment counters, a symbol search field, and a horizontal
 * list of recent records with company logos. The base fragment drives the lifecycle and calls the
 * overridden factory methods for the subscription, recent adapter and read-only/read-write switch
 * logic. initUI wires each button and card from feature flags and access rights. Logos are
 * requested on a worker thread in onResume and per record in updateFromRecord, and the shared logo
 * callback redraws the recent list. An accessibility listener, registered in initUI and removed in
 * onDestroyView, re-runs the scroll-button setup.
 */
package atws.impact.dialogs.tradelaunchpad

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import accessright.UarDataManager
import app.contracts.ConidExchange
import atws.activity.portfolio.BaseTradeLaunchpadFragment
import atws.activity.portfolio.RecurringPortfolioSubscription
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.RoRwSwitchLogic2
import atws.shared.app.AppWorkerThread
import atws.shared.logos.CompanyLogoLoader
import atws.shared.orders.swap.SwapBottomSheetDialogFragment
import atws.shared.orderstrades.OrdersTradesPageType
import atws.shared.recurringinvestment.RecurringInvestmentManager
import atws.shared.selectcontract.RedirectTarget
import atws.shared.uar.UserAccessRight
import atws.shared.util.AccessibilityHelper
import atws.shared.util.BaseUIUtil
import atws.shared.util.SelectContractIntents
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import control.AllowedFeatures
import control.ConnectionController
import control.Record
import launchpad.ImpactRecentAdapter
import launchpad.ImpactSubscription
import launchpad.RecentItemDecoration
import app.contracts.SecType
import app.navigation.NavigationHub
import navigation2.AssoAuthenticator
import remotefileloader.CompanyLogoLoaderCallbacks
import ssoserver.ServerRequest
import text.StringUtils
import utils.Logger2

class ImpactTradeLaunchpadBottomSheet : BaseTradeLaunchpadFragment<ImpactSubscription>() {

    private var m_recentRecycler: RecyclerView? = null

    /**
     * Ignores both arguments and redraws the whole recent list whenever any logo arrives. It is
     * added to the shared loader in initUI and removed in onDestroy.
     */
    private val m_companyLogoCallback = CompanyLogoLoaderCallbacks.LogoLoadCallback { _, _ ->
        m_recentsAdapter?.notifyDataSetChanged()
    }

    /**
     * Re-evaluates scroll-button visibility and list margins whenever the system accessibility
     * state changes.
     */
    private val m_accessibiilityListener = AccessibilityManager.AccessibilityStateChangeListener { configureScrollButtons() }

    /**
     * The cast throws if m_subscription is of another type; createSubscription below always builds
     * an ImpactSubscription.
     */
    override fun locateSubscription(): ImpactSubscription = m_subscription as ImpactSubscription

    /**
     * The !! throws if no subscription exists yet when onResume calls this.
     */
    private fun downloadIcons() { downloadIcons(subscription!!.records) }

    private var m_searchField: View? = null
    /**
     * Keyed by conid and exchange; a true value means a logo was already requested, so
     * updateFromRecord can skip that record.
     */
    private val m_logoRequested = mutableMapOf<ConidExchange, Boolean>()

    /**
     * Runs on the worker thread, and does nothing if no worker instance is returned. Every record
     * with a non-empty company name is requested again, even if the map already marks it, and is
     * then marked.
     */
    private fun downloadIcons(list: MutableList<Record>) {
        AppWorkerThread.getInstance()?.execute {
            list.forEach { rec ->
                if (StringUtils.isNotEmpty(rec.companyName())) {
                    CompanyLogoLoader.getInstance().requestLogo(rec, RECENT_COMPANY_LOGO_TYPE)
                    m_logoRequested[rec.conidExch()] = true
                }
            }
        }
    }

    private fun configureScrollButtons() {
        // Scroll buttons are used only when a screen reader is on or the alternate style is
        // active.
        val a11 = AccessibilityHelper.isScreenReaderEnabled(context) || AllowedFeatures.isAlternateStyle()
        // Scroll direction is mirrored for right-to-left layouts
        val direction = if (BaseUIUtil.isRtl()) -1 else 1
        // Each tap scrolls by half the list width. For example, a 1000 px list scrolls back by
        // -500 px in a left-to-right layout and by +500 px in a right-to-left layout.
        m_content.findViewById<View>(R.id.scroll_back)?.let {
            it.setOnClickListener {
                val list = m_content.findViewById<RecyclerView>(R.id.recents_list)
                list.smoothScrollBy((-direction) * (list.width / 2), 0)
            }
        }
        m_content.findViewById<View>(R.id.scroll_forward)?.let {
            it.setOnClickListener {
                val list = m_content.findViewById<RecyclerView>(R.id.recents_list)
                list.smoothScrollBy(direction * (list.width / 2), 0)
            }
        }
        // Click listeners are set directly above, while the visibility and margin changes go
        // through this UI-thread helper.
        BaseUIUtil.runOnUiThreadOrPlatform {
            m_content.findViewById<View>(R.id.scroll_back_container)?.let {
                it.visibility = if (a11) View.VISIBLE else View.GONE
            }
            m_content.findViewById<View>(R.id.scroll_forward_container)?.let {
                it.visibility = if (a11) View.VISIBLE else View.GONE
            }

            m_content.findViewById<RecyclerView>(R.id.recents_list)?.let {
                // When the scroll buttons are shown, the list gets impact_xl side margins;
                // otherwise it gets zero. Top and bottom margins are kept unchanged.
                val margin = if (a11) it.resources.getDimensionPixelSize(R.dimen.impact_xl) else 0
                val lp = it.layoutParams as ConstraintLayout.LayoutParams
                lp.setMargins(margin, lp.topMargin, margin, lp.bottomMargin)
                it.layoutParams = lp
            }
        }
    }

    companion object {

        fun create(): ImpactTradeLaunchpadBottomSheet = ImpactTradeLaunchpadBottomSheet()

        /**
         * Static entry point for Java callers; it simply delegates to create.
         */
        @JvmStatic
        fun newInstance(): ImpactTradeLaunchpadBottomSheet = create()
    }

    /**
     * Null data leaves every counter unchanged. The option card shows fill and market counts as
     * "fill / mkt", with a null side printed as empty, so fill "3" with mkt null gives "3 / ".
     */
    override fun getCounterCallback(): RecurringPortfolioSubscription.PositionCallback = RecurringPortfolioSubscription.PositionCallback { data ->
        if (data != null) {

            val trades: TextView? = m_content.findViewById(R.id.trades_count)
            trades?.let {
                it.text = data.tradeCount
            }

            val orders: TextView? = m_content.findViewById(R.id.orders_count)
            orders?.let {
                it.text = data.openCount
            }

            val optionCount: TextView? = m_content.findViewById(R.id.option_pos_item_count)
            optionCount?.let {
                val fill = data.fillCount ?: ""
                val mkt = data.mktCount ?: ""
                it.text = "${fill} / ${mkt}"
            }
        }
    }

    override fun initUI() {
        super.initUI()

        // Buy and Sell open the search screen with side 'B' or 'S'. The icon switches to the
        // inverse variant under the alternate style.
        m_content.findViewById<MaterialButton?>(R.id.btn_buy)?.let {
            setButtonDrawable(it, if (AllowedFeatures.isAlternateStyle()) R.drawable.ic_impact_order_buy_inverse else R.drawable.btn_impact_order_buy)
            it.setText(R.string.BUY)
            it.setOnClickListener {
                startSearchScreenForOrder('B')
            }
        }

        m_content.findViewById<MaterialButton?>(R.id.btn_sell)?.let {
            setButtonDrawable(it, if (AllowedFeatures.isAlternateStyle()) R.drawable.ic_impact_order_sell_inverse else R.drawable.btn_impact_order_sell)
            it.setText(R.string.SELL)
            it.setOnClickListener {
                startSearchScreenForOrder('S')
            }
        }

        // Hidden unless swap is allowed. With no account selected, a tap asks for a
        // read-only/read-write upgrade; the switch logic built in createRoRwSwitchLogic answers
        // that request by opening the swap order.
        m_content.findViewById<MaterialButton?>(R.id.btn_swap)?.let { swapButton ->
            swapButton.isVisible = AllowedFeatures.isSwapAllowed()
            setButtonDrawable(swapButton, if (AllowedFeatures.isAlternateStyle()) R.drawable.ic_impact_order_buy_sell else R.drawable.btn_impact_order_swap)
            swapButton.setText(R.string.IMPACT_SWAP)
            swapButton.setOnClickListener {
                if (ConnectionController.getInstance().isAccountUnselected) {
                    roRwSwitchLogic().requestRoRwUpgrade(null)
                } else {
                    openSwapOrder()
                }
            }
        }

        // The options button on the next lines uses the same check: the helper flag must be set
        // and options must not be restricted.
        val showOptionsContainer = AllowedFeatures.isHelperFlagSet() && !ConnectionController.getInstance().subscriptionManager.isOptionsRestricted()

        m_content.findViewById<MaterialButton?>(R.id.btn_options)?.let { optionsButton ->
            optionsButton.visibility = if (!ConnectionController.getInstance().subscriptionManager.isOptionsRestricted() && AllowedFeatures.isHelperFlagSet()) View.VISIBLE else View.GONE
            setButtonDrawable(optionsButton, if (AllowedFeatures.isAlternateStyle()) R.drawable.ic_impact_order_options else R.drawable.btn_impact_order_options)
            optionsButton.setText(R.string.OPTIONS)
            optionsButton.setOnClickListener {
                startActivity(SelectContractIntents.newDerivativeIntent(it.context, RedirectTarget.OPTIONS, SecType.OPTIONS))
                dismiss()
            }
        }

        m_content.findViewById<MaterialButton?>(R.id.btn_fund_account)?.let {
            // Shown only when the user has the FINANCIAL_INBOUND access right; a tap opens the
            // fund-account page through SSO.
            it.visibility = if (UarDataManager.instance.hasAccessRight(UserAccessRight.FINANCIAL_INBOUND)) View.VISIBLE else View.GONE
            it.setOnClickListener { v ->
                AssoAuthenticator.openSsoByBrowserType(v.context, ServerRequest.FUND_ACCOUNT)
            }
        }

        m_content.findViewById<View>(R.id.orders_count_container)?.let {
            it.setOnClickListener {
                ordersAndTradesClickProcessing(OrdersTradesPageType.ORDERS)
            }
        }
        // Delegates are set on all three containers before the visibility checks, so a container
        // that is hidden later still has one.
        AccessibilityHelper.setButtonAccessibilityDelegate(m_content.findViewById(R.id.orders_count_container))

        m_content.findViewById<View>(R.id.trades_count_container)?.let {
            it.setOnClickListener {
                ordersAndTradesClickProcessing(OrdersTradesPageType.TRADES)
            }
        }
        AccessibilityHelper.setButtonAccessibilityDelegate(m_content.findViewById(R.id.trades_count_container))
        AccessibilityHelper.setButtonAccessibilityDelegate(m_content.findViewById(R.id.option_count_container))
        // When options are not shown, both the option container and its divider are removed from
        // the layout.
        if (showOptionsContainer) {
            m_content.findViewById<View?>(R.id.option_count_container)?.let {
                it.setOnClickListener {
                    val activity = activity
                    if (activity != null) {
                        activity.startActivity(Intent(activity, NavigationHub.getLaunchIntents().getPageIntents()))
                        dismiss()
                    } else {
                        logger().err("Impact Option expiration list cannot be started since activity is null.")
                    }
                }
            }
        } else {
            m_content.findViewById<View?>(R.id.option_count_container)?.let {
                it.visibility = View.GONE
            }

            m_content.findViewById<View?>(R.id.option_count_container_divider)?.let {
                it.visibility = View.GONE
            }
        }

        val recurringEnabled = RecurringInvestmentManager.getInstance().hasAccounts()
        AccessibilityHelper.setButtonAccessibilityDelegate(m_content.findViewById(R.id.recurring_investment_container))
        if (recurringEnabled) {
            m_content.findViewById<View?>(R.id.recurring_investment_container)?.let {
                it.setOnClickListener {
                    recurringClickProcessing()
                }
            }

            updateRecurringInvestmentData()
        } else {
            // Unlike the other lookups, this one uses !!, so the layout must contain this
            // container whenever no recurring accounts exist.
            m_content.findViewById<View?>(R.id.recurring_investment_container)!!.visibility = View.GONE

            m_content.findViewById<View?>(R.id.recurring_investment_container_divider)?.let {
                it.visibility = View.GONE
            }
        }

        // The last visible card in the column gets end-cornered corners. Trades is last only when
        // neither options nor recurring is shown; options is last when recurring is not shown. For
        // example, with options shown and recurring off, trades stays rectangular and options gets
        // the corners.
        m_content.findViewById<View>(R.id.trades_count_container)?.let {
            setContainerBackground(it, !showOptionsContainer && !recurringEnabled)
        }
        m_content.findViewById<View>(R.id.option_count_container)?.let {
            setContainerBackground(it, !recurringEnabled)
        }

        // The search field opens the contract search screen and then dismisses the sheet.
        m_searchField = m_content.findViewById<View>(R.id.search_symbols_click)?.apply {
            setOnClickListener { startSearchScreenForContractDetails() }
        }

        m_recentRecycler = m_content.findViewById<RecyclerView>(R.id.recents_list)?.apply {
            addItemDecoration(RecentItemDecoration())
        }

        CompanyLogoLoader.getInstance().addCallback(m_companyLogoCallback)

        configureScrollButtons()

        // Paired with removal in onDestroyView; the logo callback added above is removed in
        // onDestroy instead.
        AccessibilityHelper.addStateChangeListener(requireContext(), m_accessibiilityListener)
    }

    /**
     * A zero count hides the number and shows the plus icon. Any other count, for example 2, shows
     * "2" and hides the icon.
     */
    override fun updateRecurringInvestmentData() {
        val count = RecurringInvestmentManager.getInstance().countInvestments()
        m_content.findViewById<TextView?>(R.id.recurring_investment_item_count)?.let {
            it.visibility = if (count != 0) View.VISIBLE else View.GONE
            it.text = count.toString()
        }
        m_content.findViewById<View?>(R.id.recurring_investment_plus_icon)?.let {
            it.visibility = if (count != 0) View.GONE else View.VISIBLE
        }
    }

    /**
     * Hides the orders/trades count container and the trading buttons and keeps visible only the fund account card.
     */
    fun updateOnFundAccount() {
        m_content.findViewById<View?>(R.id.orders_trades_count_container)?.let {
            it.isGone = true
        }
        m_content.findViewById<View?>(R.id.trading_buttons)?.let {
            it.isGone = true
        }
        m_content.findViewById<View?>(R.id.fund_account_container)?.let {
            it.isVisible = true
        }
    }

    /**
     * Dismisses the sheet first, then opens the swap sheet on the parent fragment manager.
     */
    private fun openSwapOrder() {
        dismiss()
        SwapBottomSheetDialogFragment.open(parentFragmentManager)
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey): ImpactSubscription = ImpactSubscription(key)

    /**
     * recentList and context are only partly used: the adapter is built from the subscription and
     * context, and recentList is not passed on.
     */
    override fun createRecentAdapter(
        recentList: List<Record>,
        context: Context,
        subs: ImpactSubscription
    ): ImpactRecentAdapter = ImpactRecentAdapter(subs, context)

    /**
     * Instead of the default upgrade flow, an upgrade request opens the swap order and reports
     * that it was handled.
     */
    override fun createRoRwSwitchLogic(): RoRwSwitchLogic2 = object : RoRwSwitchLogic2(this) {

        override fun dispatchRoRwUpgrade(context: Activity, intent: Intent?): Boolean {
            openSwapOrder()
            return true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        CompanyLogoLoader.getInstance().removeCallback(m_companyLogoCallback)
    }

    /**
     * The base behaviour runs only after the subscription has fetched the contract details; with
     * no subscription, nothing happens.
     */
    override fun openContractDetails(data: Record) {
        (subscription as ImpactSubscription?)?.requestContractDetails(data) { super.openContractDetails(data) }
    }

    override fun onResume() {
        super.onResume()
        downloadIcons()
    }

    /**
     * Once recent data has arrived but is empty, the sheet is forced fully expanded. The cast
     * throws if the dialog is not a BottomSheetDialog.
     */
    override fun showRecentPanel(dataCount: Int, isRecentDataAvailable: Boolean) {
        super.showRecentPanel(dataCount, isRecentDataAvailable)
        if (isRecentDataAvailable && dataCount == 0) {
            val dialog = dialog as BottomSheetDialog
            val bottomSheet = dialog.findViewById<FrameLayout>(atws.app.R.id.design_bottom_sheet)
            if (bottomSheet != null) {
                val behavior = BottomSheetBehavior.from(bottomSheet)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }

    override fun startSearchScreenForContractDetails() {
        startActivity(SelectContractIntents.createBaseIntent(requireActivity()))
        dismiss()
    }

    override fun updateFromRecord(record: Record) {
        // A record with no entry in the map counts as not yet requested because of the false
        // default, so each conid and exchange is requested at most once through this path.
        if (StringUtils.isNotEmpty(record.companyName()) && !Logger2.booleanValue(m_logoRequested[record.conidExch()], false)) {
            CompanyLogoLoader.getInstance().requestLogo(record, RECENT_COMPANY_LOGO_TYPE)
            m_logoRequested[record.conidExch()] = true
        }

        super.updateFromRecord(record)
    }

    override fun onDestroyView() {
        // The listener is removed while the context is still attached, before the base class tears
        // down the view.
        AccessibilityHelper.removeStateChangeListener(requireContext(), m_accessibiilityListener)
        super.onDestroyView()
    }

    private fun setButtonDrawable(button: MaterialButton, @DrawableRes iconRes: Int) {
        button.setIconResource(iconRes)
    }

    /**
     * A null container is ignored. True selects the end-cornered card background; false selects
     * the plain rectangle.
     */
    private fun setContainerBackground(container: View?, isLastInColumn: Boolean) {
        container?.setBackgroundResource(
            if (isLastInColumn) R.drawable.impact_card_small_end_cornered else R.drawable.impact_card_rectangle_background
        )
    }

    override fun layoutId(): Int = R.layout.impact_trade_launchpad_bottom_sheet_dialog
}
