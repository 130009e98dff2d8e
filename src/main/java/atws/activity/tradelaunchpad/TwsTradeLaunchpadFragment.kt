/*
 * Builds the trade launchpad screen: a symbol search button, a panel of recently viewed or most
 * active contracts, a grid of tool buttons, and daily P&L figures. onCreateViewGuarded makes sure
 * the subscription exists, then inflates the layout and wires the list, toolbox and P&L views in
 * initUI. The public methods onRecentListUpdated, onPopularListUpdated, updateFromRecord and
 * onPortfolioTotals push fresh data into those views. Logo-load and recurring-investment callbacks
 * are added in onResumeGuarded and removed in onPauseGuarded, so they act only while the screen is
 * resumed. Logo requests are tracked in one map that both the UI code and a worker thread write
 * under a lock.
 */
package atws.activity.tradelaunchpad

import account.RecurringInvestmentListener
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bot.BotLauncher
import app.combo.ui.OptionChainHelper
import app.contract.select.ContractSelectedParcelable
import app.navigation.NavigationHub
import atws.activity.base.BaseActivity
import atws.activity.base.BaseFragment
import atws.activity.calendar.CalendarActivity
import atws.activity.fenlemex.ScannersWebAppActivity
import atws.activity.main.RootContainerActivity
import atws.activity.mta.MtaActivity
import atws.activity.portfolio.BaseTradeLaunchpadFragment
import atws.activity.portfolio.RecurringPortfolioCallbacks
import atws.activity.portfolio.RecurringPortfolioSubscription
import atws.activity.scanners.ScannerFiltersActivity
import atws.activity.trades.TradingSettingsActivity
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.RoRwSwitchLogic2
import atws.shared.app.AppWorkerThread
import atws.shared.app.BaseTwsPlatform
import atws.shared.logos.CompanyLogoLoader
import atws.shared.recurringinvestment.RecurringInvestmentManager
import atws.shared.selectcontract.RedirectTarget
import atws.shared.util.BaseUIUtil
import atws.shared.util.ResultCallback
import atws.shared.util.SelectContractIntents
import contract.OptionsWizardMode
import contracts.QuotePersistentItem
import control.Record
import app.resources2.ResourceStrings
import app.contracts.SecType
import navigation2.AssoAuthenticator
import portfolio.Partition
import remotefileloader.CompanyLogoLoaderCallbacks
import ssoserver.ServerRequest
import text.StringUtils
import utils.Logger2
import java.util.HashMap

/**
 * Serves as a root fragment and as the recurring-portfolio callback target, although it leaves
 * several of those callbacks empty.
 */
internal class TwsTradeLaunchpadFragment : BaseFragment<TradeLaunchpadSubscription2>(), RecurringPortfolioCallbacks, RootContainerActivity.RootFragment {
    private var recentAdapter: RecentTradeLaunchpadAdapter? = null
    private var recentRecycler: RecyclerView? = null
    private var recentPanel: View? = null
    private var recentLabel: TextView? = null
    private var toolboxGrid: GridLayout? = null
    private var dailyPnl: TextView? = null
    private var dailyPnlPerc: TextView? = null

    /**
     * Keyed by record.getServerId(). A true value means a logo load was already started for that record, so
     * updateFromRecord won't start another one. downloadIcons also writes it, from the worker
     * thread.
     */
    private val logoRequested = HashMap<String, Boolean>()

    /**
     * Builds a fresh subscription from the key alone; any extraData is ignored.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): TradeLaunchpadSubscription2 {
        return TradeLaunchpadSubscription2(key)
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // no-op
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Ensures a subscription exists before the view is built; initUI asks for the same one
        // again to build the adapter.
        getOrCreateSubscription()
        val ret = inflater.inflate(R.layout.tws_trade_launchpad_fragment, container, false)!!
        initUI(ret)
        return ret
    }

    override fun onPauseGuarded() {
        // Removes the same listener instances added in onResumeGuarded; they are vals, so the
        // references match on every resume and pause pair.
        CompanyLogoLoader.getInstance().removeCallback(companyLogoCallback)
        RecurringInvestmentManager.getInstance().removeAccountListener(recInvListener)
        super.onPauseGuarded()
    }

    override fun allowGlobalSearch(): Boolean {
        return false
    }

    fun onPopularListUpdated() {
        recentLabel?.setText(ResourceStrings.getString(R.string.MOST_ACTIVE))
        // The refresh runs only when a subscription already exists, because updateRecentList calls
        // getOrCreateSubscription and would otherwise create one.
        if (subscription != null) {
            updateRecentList()
        }
    }

    fun onRecentListUpdated() {
        recentLabel?.setText(ResourceStrings.getString(R.string.RECENTLY_VIEWED))
        if (subscription != null) {
            updateRecentList()
        }
    }

    override fun updateRecurringInvestmentData() {
        // not used here
    }

    /**
     * Drops view references so the destroyed view is not kept alive. The adapter is detached
     * before the recycler is released, and a null recycler makes setRecentLayoutManagerIfNeeded
     * return early until a new view exists.
     */
    override fun onDestroyViewGuarded() {
        super.onDestroyViewGuarded()
        recentAdapter = null
        recentRecycler?.adapter = null
        recentRecycler = null
        recentPanel = null
        recentLabel = null
        toolboxGrid = null
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        CompanyLogoLoader.getInstance().addCallback(companyLogoCallback)
        RecurringInvestmentManager.getInstance().addAccountListener(recInvListener)
        // A new view's recycler has no layout manager yet, so the first resume after view creation
        // assigns one and later resumes leave it as is.
        setRecentLayoutManagerIfNeeded()
    }

    private fun initUI(view: View) {
        val activity = activity
        // With no activity, initUI stops here and leaves the recycler, grid and P&L views unset;
        // later calls reach them only through safe calls and do nothing.
        if (activity == null) {
            logger().err("FragmentActivity was null inside " + loggerName())
            return
        }
        view.findViewById<View>(R.id.search_symbols).setOnClickListener {
            startActivity(SelectContractIntents.createBaseIntent(activity))
        }

        recentRecycler = view.findViewById(R.id.recents_list)

        val isTablet = BaseUIUtil.isTabletNow()
        val isPortrait = BaseUIUtil.isPortraitOrientation(activity)

        recentPanel = view.findViewById(R.id.recent_panel)
        recentLabel = view.findViewById(R.id.recent_label)
        recentRecycler?.setHasFixedSize(true)

        recentRecycler?.itemAnimator = null

        // Throws ClassCastException if the subscription is not a RecurringPortfolioSubscription.
        recentAdapter = RecentTradeLaunchpadAdapter(getOrCreateSubscription() as RecurringPortfolioSubscription, requireContext())
        // A click that delivers a null record throws at the !! assertion.
        recentAdapter!!.setClickListener<Record> { _, record, _ ->
            openContractDetails(record!!)
        }
        recentRecycler?.adapter = recentAdapter

        toolboxGrid = view.findViewById(R.id.toolbox_grid_layout)

        if (toolboxGrid != null) {
            // tablet in landscape or phone in portrait gets the narrow grid
            val columnCount = if (isTablet && !isPortrait || !isTablet && isPortrait) TOOLBOX_COLUMNS_COUNT_PORTRAIT else TOOLBOX_COLUMNS_COUNT_LANDSCAPE
            // For example, a phone in landscape or a tablet in portrait gets 4 columns.
            toolboxGrid!!.columnCount = columnCount
        }

        initToolbox()

        dailyPnl = view.findViewById(R.id.daily_pnl)
        dailyPnlPerc = view.findViewById(R.id.daily_pnl_perc)
    }

    /**
     * Maps each tool type to the screen it opens; any type not listed falls into the empty else
     * branch and does nothing. The context argument is used by the SSO, bot and trading-assistant
     * cases; the others take the fragment's own activity or context.
     */
    private fun onToolboxItemClick(context: Context, type: ToolboxToolType) {
        when (type) {
            // The action character 'B' or 'S' is passed straight to the order-edit intent built
            // after contract search.
            ToolboxToolType.BUY -> startSearchScreenForOrder('B')
            ToolboxToolType.SELL -> startSearchScreenForOrder('S')
            ToolboxToolType.OPTION_CHAIN -> {
                val intent = OptionChainHelper.createDefaultIntent(requireActivity())
                intent.putExtra("no_collapse", "true")
                // Option chain and option wizard set the same no_collapse extra and differ in
                // title and wizard mode: DO_NOT_ADD here, REPLACE_OPTION_CHAIN for the wizard.
                intent.putExtra("atws.intent.option.wizard.mode", OptionsWizardMode.DO_NOT_ADD.id)
                startActivity(intent)
            }
            ToolboxToolType.OPTION_WIZARD -> {
                val intent = OptionChainHelper.createIntent(requireActivity(), ResourceStrings.getString(R.string.SEARCH_TITTLE_OPTION_WIZARD))
                intent.putExtra("no_collapse", "true")
                intent.putExtra("atws.intent.option.wizard.mode", OptionsWizardMode.REPLACE_OPTION_CHAIN.id)
                startActivity(intent)
            }
            ToolboxToolType.STOCK_SCANNER -> ScannerFiltersActivity.launch(requireContext())
            ToolboxToolType.ADVANCED_SCANNER -> startActivity(Intent(requireContext(), ScannersWebAppActivity::class.java))
            ToolboxToolType.EVENT_CALENDAR -> CalendarActivity.startCalendarActivity(requireContext())
            ToolboxToolType.BOOK_TRADER -> {
                // The search is built from an explicit list of six security types, plus all types
                // joined into one string, and redirects to the book trader target.
                val intent = SelectContractIntents.newCompanySearchIntent(
                        requireActivity(),
                        arrayOf(SecType.INDEX.toString(),
                                SecType.BAG.toString(),
                                SecType.BOND.toString(),
                                SecType.BILL.toString(),
                                SecType.FIXED.toString(),
                                SecType.FUND.toString()),
                        SecType.joinTypes(SecType.getAllTypes()),
                        RedirectTarget.BOOK_TRADER)
                intent.putExtra("no_collapse", "true")
                startActivity(intent)
            }
            ToolboxToolType.RECURRING_INVESTMENT -> AssoAuthenticator.openSsoByBrowserType(context, RecurringInvestmentManager.createRequest())
            ToolboxToolType.EVENT_TRADER -> AssoAuthenticator.openSsoByBrowserType(context, ServerRequest.eventTrader())
            ToolboxToolType.TAX_OPTIMIZER -> startSearchScreenForTaxOptimizer()
            ToolboxToolType.CRYPTO_PLUS -> AssoAuthenticator.openSsoByBrowserType(context, ServerRequest.CRYPTO_PLUS)
            ToolboxToolType.IPO_SUBSCRIPTIONS -> AssoAuthenticator.openSsoByBrowserType(context, ServerRequest.IPO_SUBSCRIPTIONS)
            ToolboxToolType.ASK_IBOT -> BotLauncher.openFyiBot(context)
            ToolboxToolType.TRADING_ASSISTANT -> startActivity(Intent(context, MtaActivity::class.java))
            // Throws ClassCastException if the host activity is not a BaseActivity.
            ToolboxToolType.TRADING_SETTINGS -> TradingSettingsActivity.openMainScreen(requireActivity() as BaseActivity<*>, ResourceStrings.getString(R.string.TRADING_PRESETS))
            ToolboxToolType.IA_PORTFOLIOS -> NavigationHub.getQuoteIntents().navigate(activity as FragmentActivity, "mobile_trade")
            else -> {
            }
        }
    }

    /**
     * Rebuilds a quote item from the record's conid-exchange, security type and underlying, then
     * opens the chart screen with that item wrapped in a parcelable.
     */
    private fun openContractDetails(record: Record) {
        val item = QuotePersistentItem(record.conidExchange())
        item.setSecType(record.getSecType())
        item.setUnderlying(record.underlying())
        val context = requireActivity()
        val intent = Intent(context, NavigationHub.getLaunchIntents().chartClass)
        intent.putExtra("atws.contractdetails.data", ContractSelectedParcelable(item))
        context.startActivity(intent)
    }

    private fun setRecentLayoutManagerIfNeeded() {
        if (recentRecycler == null || recentRecycler?.layoutManager != null) {
            return
        }

        val isTablet = BaseUIUtil.isTabletNow()
        val isPortrait = BaseUIUtil.isPortraitOrientation(activity)

        val layoutManager: RecyclerView.LayoutManager
        val recycler = recentRecycler
        if (recycler != null) {
            // Only a tablet in landscape gets a grid with a capped item count; every other
            // combination gets a single horizontal row with no cap.
            if (isTablet && !isPortrait) {
                val itemWidth = resources.getDimensionPixelSize(R.dimen.trade_launchpad_recent_item_width)
                val itemMargin = resources.getDimensionPixelSize(R.dimen.trade_launchpad_recent_item_margin)
                // If the parent is not a ViewGroup, the method returns without setting a layout
                // manager, so the next resume tries again.
                val parentView = recentRecycler?.parent as? ViewGroup ?: return

                // Integer division. For example, a 1200 px parent with a 180 px item and 10 px
                // margins gives 1200 / (180 + 20) = 6 columns. With MAX_RECENT_ROWS_COUNT that
                // caps the list at 12 items. A parent narrower than one item, or not yet measured, gives 1.
                val fitItemsInPortraitOrientation = (parentView.measuredWidth / (itemWidth + 2 * itemMargin)).coerceAtLeast(1)

                recentAdapter?.maxItems = fitItemsInPortraitOrientation * MAX_RECENT_ROWS_COUNT
                // Notifies the adapter so the list is redrawn under the new maxItems cap.
                recentAdapter?.notifyDataSetChanged()

                layoutManager = GridLayoutManager(activity, fitItemsInPortraitOrientation)
            } else {
                recentAdapter?.maxItems = null
                recentAdapter?.notifyDataSetChanged()

                layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            }
            recycler.layoutManager = layoutManager
        }
    }

    /**
     * The color comes from the sign of the raw text, while the shown text is the formatted
     * version.
     */
    private fun setTextAndColor(view: TextView?, text: String) {
        view?.text = StringUtils.formatDisplay(text)
        view?.setTextColor(BaseUIUtil.getSignColor(text, context))
    }

    private fun showRecentPanel(size: Int) {
        // Hides the panel when there are zero records and shows it otherwise.
        BaseUIUtil.visibleOrGone(recentPanel, size != 0)
    }

    private fun startSearchScreenForOrder(orderAction: Char) {
        val callback = ResultCallback<Context> { context -> context.startActivity(SelectContractIntents.newOrderEditIntent(context, orderAction, null, false)) }
        // Does nothing if the fragment is detached. Otherwise the order screen opens from the
        // callback that RoRwSwitchLogic2 runs with a context.
        activity?.let { RoRwSwitchLogic2.startActivityFromActivity(it, callback) }
    }

    private fun startSearchScreenForTaxOptimizer() {
        val callback = ResultCallback<Context> { context ->
            val searchForTypes = arrayOf(SecType.INDEX.toString(), SecType.BAG.toString(), SecType.FOREX.toString())
            // Searches with INDEX, BAG and FOREX plus all supported types joined, redirecting to
            // the tax optimizer target.
            val intent = SelectContractIntents.newCompanySearchIntent(
                    context,
                    searchForTypes,
                    SecType.joinTypes(SecType.getSupportedTypes()),
                    RedirectTarget.TAX_OPTIMIZER)
            context.startActivity(intent)
        }
        activity?.let { RoRwSwitchLogic2.startActivityFromActivity(it, callback) }
    }

    /**
     * First sets panel visibility, then queues logo requests on the worker thread, then redraws
     * the list without waiting for logos; companyLogoCallback redraws it again as each logo
     * arrives.
     */
    private fun updateRecentList() {
        val records = getOrCreateSubscription().records

        showRecentPanel(records.size)
        downloadIcons(records)
        recentAdapter?.notifyDataSetChanged()
    }

    fun onPortfolioTotals(partition: Partition?) {
        val portfolio = partition?.data
        // A null partition or null data leaves the previously shown P&L values unchanged.
        if (portfolio != null) {
            setTextAndColor(dailyPnl, portfolio.dayPl)
            setTextAndColor(dailyPnlPerc, portfolio.prevDayPl)
        }
    }

    /**
     * Rebuilds the grid from scratch on each call: all views are removed, then one item is
     * inflated per allowed type. It runs from initUI and again whenever recInvListener fires.
     */
    fun initToolbox() {
        toolboxGrid?.removeAllViews()
        for (type in ToolboxToolType.allowedTypes()) {
            // BUY and SELL have their own layouts; every other type shares the generic tool
            // layout.
            val layoutId = when (type) {
                ToolboxToolType.BUY -> R.layout.tws_trade_launchpad_toolbox_buy_item
                ToolboxToolType.SELL -> R.layout.tws_trade_launchpad_toolbox_sell_item
                else -> R.layout.tws_trade_launchpad_toolbox_tool_item
            }
            val item = layoutInflater.inflate(layoutId, toolboxGrid, false)

            // A null string or null icon leaves whatever the item layout shows by default.
            val string = type.getString()
            if (string != null) {
                val text = item.findViewById<TextView>(R.id.text)
                text?.text = string
            }

            val iconRes = type.iconRes
            if (iconRes != null) {
                val icon = item.findViewById<ImageView>(R.id.icon)
                icon?.setImageResource(iconRes)
            }

            // The item's own context is passed, so SSO and bot launches use the context the view
            // was inflated with.
            item.setOnClickListener { onToolboxItemClick(item.context, type) }
            toolboxGrid?.addView(item)
        }
    }

    override fun updateFromRecord(record: Record) {
        // The adapter is updated first; the logo request that follows does not depend on it.
        recentAdapter?.updateFromRecord(record)

        // Requests a logo at most once per record.getServerId(), and only when underlying() is non-empty.
        synchronized(logoRequested) {
            if (StringUtils.isNotEmpty(record.underlying()) && !Logger2.booleanOrDefault(logoRequested[record.getServerId()], false)) {
                CompanyLogoLoader.getInstance().loadLogoForContract(record, BaseTradeLaunchpadFragment.RECENT_COMPANY_LOGO_TYPE)
                logoRequested[record.getServerId()] = true
            }
        }
    }

    override fun getCounterCallback(): RecurringPortfolioSubscription.PositionCallback? {
        return null
    }

    override fun getTitle(): String {
        return ""
    }

    private fun downloadIcons(records: List<Record>) {
        // The worker iterates over a snapshot, so later changes to the subscription's list do not
        // affect the loop.
        val recordsCopy = ArrayList(records)
        AppWorkerThread.getInstance()?.execute {
            for (record in recordsCopy) {
                if (StringUtils.isNotEmpty(record.underlying())) {
                    CompanyLogoLoader.getInstance().loadLogoForContract(record, BaseTradeLaunchpadFragment.RECENT_COMPANY_LOGO_TYPE)
                    // Marks each record whose logo was requested, under the same lock that
                    // updateFromRecord uses, so a later record update will not request it again.
                    synchronized(logoRequested) { logoRequested[record.getServerId()] = true }
                }
            }
        }
    }

    /**
     * Any logo completion redraws the whole recent list, whichever record the logo belongs to.
     */
    private val companyLogoCallback = CompanyLogoLoaderCallbacks.LogoLoadCallback { _, _ ->
        recentAdapter?.notifyDataSetChanged()
    }

    private val recInvListener = RecurringInvestmentListener {
        // The rebuild runs inside the block passed to BaseTwsPlatform.h and is skipped when
        // activityIfSafe is null.
        BaseTwsPlatform.h {
            if (activityIfSafe != null) {
                initToolbox()
            }
        }
    }

    companion object {
        /**
         * Rows allowed in the tablet-landscape grid; multiplied by the computed column count to
         * give the adapter's maxItems.
         */
        private const val MAX_RECENT_ROWS_COUNT = 2
        private const val TOOLBOX_COLUMNS_COUNT_LANDSCAPE = 4
        private const val TOOLBOX_COLUMNS_COUNT_PORTRAIT = 2
    }
}
