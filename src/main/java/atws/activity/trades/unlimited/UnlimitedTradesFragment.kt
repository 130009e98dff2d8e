/*
 * Shows a trades list from UnlimitedTradesSubscription with a P&L summary, date range picker,
 * symbol filter pills and empty, error and loading states. The view-creation hook inflates the
 * layout and wires click handlers. The view-created hook builds both adapters and then binds the
 * subscription's LiveData to view visibility and text. User actions such as symbol search, date
 * selection, clearing filters and retry are forwarded to the subscription. The subscription
 * publishes new LiveData values, and the observers render them. When the view is destroyed, the
 * adapters and clarification logic are detached and released.
 */
package atws.activity.trades.unlimited

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.util.Pair
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import atws.activity.navmenu.accountmenu.AccountMenuSubActivity
import atws.activity.trades.BaseTradesFragment
import atws.activity.trades.TradeDetailsActivity
import atws.activity.trades.dateselect.DateSelectBottomSheetDialogFragment
import atws.activity.trades.symbolsearch.SymbolSearchActivity
import atws.activity.trades.unlimited.UnlimitedTradesSubscription.LoadedState
import atws.activity.trades.unlimited.UnlimitedTradesSubscription.LoadingState
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.ui.component.LinkTextView
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter
import atws.shared.ui.table.TableLayoutRegistry
import atws.shared.ui.table.DividerItemDecoration2
import atws.shared.ui.table.FixedColumnTableLayoutManager
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView
import atws.shared.ui.tooltip.TooltipFactory
import atws.shared.ui.tooltip.TooltipType
import atws.shared.util.BaseUIUtil
import atws.shared.util.RequestCodes
import app.theme.ClarificationUiLogic
import com.google.android.material.snackbar.Snackbar
import control.AllowedFeatures
import crypto.ContractClarificationOrigin
import app.filter.FilterPillAdapter
import app.filter.FiltersCallback
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.function.BiConsumer
import app.resources2.ResourceStrings
import utils.NumberUtils
import utils.SpannableTextUtils

/**
 * Implements FiltersCallback and passes itself to FilterPillAdapter, so pill actions reach the
 * subscription through resetSymbols and removeSymbol.
 */
class UnlimitedTradesFragment : BaseTradesFragment<UnlimitedTradesSubscription>(), FiltersCallback {
    private var m_tradesRecyclerView: OneWayScrollPaceableRecyclerView? = null
    private var m_filtersRecyclerView: RecyclerView? = null
    /**
     * Set in onViewCreatedGuarded and nulled in onDestroyViewGuarded. Observers reach it with ?.,
     * so updates that arrive without a view are dropped.
     */
    var m_tradesAdapter: UnlimitedTradesAdapter? = null
    internal var m_filtersAdapter: FilterPillAdapter? = null
    private lateinit var m_progressBar: View
    private lateinit var m_error: View
    private lateinit var m_numOfTradesTextView: TextView
    private lateinit var m_pnl: TextView
    private lateinit var m_pnlInfo: View
    private lateinit var m_pnlPerc: TextView
    private lateinit var m_filtersLayout: LinearLayout
    private lateinit var m_pnlUnavailable: TextView
    private lateinit var m_pnlUnavailableInfo: View
    private lateinit var m_hasMoreText: TextView
    private lateinit var m_dateRangeTitle: TextView
    private lateinit var m_dateRangePill: View
    private lateinit var m_interval: TextView
    private lateinit var m_emptyState: View
    private lateinit var m_clearFiltersButton: TextView
    private lateinit var m_filterPill: View
    private lateinit var m_searchIcon: ImageView
    private lateinit var m_retryButton: Button
    private lateinit var m_emptyText: TextView
    private var m_contractClarificationLogic: ClarificationUiLogic? = null
    private lateinit var m_activityStatementsButton: Button
    private lateinit var m_emptyStateClearFiltersButton: Button

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView: View = inflater.inflate(R.layout.unlimited_trades_fragment, container, false)
        m_searchIcon = rootView.findViewById(R.id.search_icon)
        // Starts disabled; the readyData observer enables it, together with the filter pill, once
        // the subscription reports ready.
        m_searchIcon.isEnabled = false
        m_searchIcon.setOnClickListener {
            // A click while the fragment has no activity is ignored. The launched search gets the
            // serialized symbols, the shown interval text and the has-more flag, and its result
            // comes back through resultLauncher.
            activity?.let { activity ->
                val s = subscription
                val tradeSymbols = s?.serializeTradeSymbols()
                val selectedSymbols = s?.serializeSelectedSymbols()
                val intervalText = m_interval.text.toString()
                // A LiveData value that is not yet set counts as false here.
                val hasMore = s?.hasMoreData?.value == true
                SymbolSearchActivity.launch(activity, resultLauncher, tradeSymbols, selectedSymbols, intervalText, hasMore)
            }
        }
        m_filterPill = rootView.findViewById<LinearLayout>(R.id.filter_pill).apply {
            isEnabled = false
        }
        m_clearFiltersButton = rootView.findViewById<TextView>(R.id.clear_button_textview).apply {
            setOnClickListener {
                // Clearing the pills here does the same as the empty-state clear button below.
                // Both do nothing once the view is destroyed, because the adapter is null then.
                m_filtersAdapter?.clearItems()
            }
        }

        m_tradesRecyclerView = rootView.requireViewById<OneWayScrollPaceableRecyclerView>(R.id.trades_list).apply {
            // The layout manager is given the max_scroll dimension in pixels, and horizontal
            // scrolling is turned off below.
            layoutManager = FixedColumnTableLayoutManager(context, ResourceStrings.getDimenPx(R.dimen.max_scroll))
            itemAnimator = null
            setHasFixedSize(true)
            addItemDecoration(DividerItemDecoration2(context))
            // Row taps go to m_listItemClick, which only reacts to trade rows.
            setOnRowClickListener(m_listItemClick)
            allowHorizontalScroll(false)
        }

        m_filtersRecyclerView = rootView.requireViewById<RecyclerView>(R.id.filters_recyclerview).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        }
        m_progressBar = rootView.requireViewById<View>(R.id.progress_bar).apply {
            // Visible from the start, so the screen shows progress until the first loading state
            // is observed.
            visibility = View.VISIBLE
        }
        m_error = rootView.requireViewById(R.id.error)
        m_interval = rootView.requireViewById(R.id.interval)
        m_numOfTradesTextView = rootView.requireViewById(R.id.num_of_trades)
        m_pnl = rootView.requireViewById(R.id.pnl)
        m_pnlInfo = rootView.requireViewById<View>(R.id.pnl_info).apply {
            setOnClickListener {
                val tooltip = TooltipFactory.getInstance().createTooltip(context, TooltipType.PNL_INFO, Gravity.TOP or Gravity.END)
                if (tooltip != null) {
                    val root = (baseActivity?.contentView()) as ViewGroup
                    tooltip.show(root, m_pnlInfo)
                }
            }
        }
        m_pnlPerc = rootView.requireViewById(R.id.pnl_perc)
        m_filtersLayout = rootView.requireViewById(R.id.filters_linearlayout)
        m_hasMoreText = rootView.requireViewById<LinkTextView>(R.id.has_more).apply {
            // With the feature enabled, the text is HTML whose link opens the statements screen;
            // otherwise a plain string without a link is used.
            if (AllowedFeatures.isDeliveryPreviewAvailable()) {
                text = Html.fromHtml(ResourceStrings.getString(R.string.MORE_THAN_10000_TRADES), Html.FROM_HTML_MODE_LEGACY)
                stripUnderLines()
                linkClickCallback(
                    {
                        context.let { startActivity(AccountMenuSubActivity.createIntent(context, AccountMenuSubActivity.SubScreenType.StatementsAndTax)) }
                    },
                    true
                )
            } else {
                setText(R.string.MORE_THAN_10000_TRADES_NO_LINK)
            }
        }
        m_pnlUnavailable = rootView.requireViewById(R.id.pnl_unavailable)
        m_pnlUnavailableInfo = rootView.requireViewById<View>(R.id.pnl_unavailable_info).apply {
            setOnClickListener {
                val tooltip = TooltipFactory.getInstance().createTooltip(context, TooltipType.PNL_UNAVAILABLE_INFO, Gravity.TOP or Gravity.END)
                if (tooltip != null) {
                    val root = (baseActivity?.contentView()) as ViewGroup
                    tooltip.show(root, m_pnlUnavailableInfo)
                }
            }
        }
        m_dateRangeTitle = rootView.requireViewById(R.id.date_range_picker_textview)
        m_dateRangePill = rootView.requireViewById<View>(R.id.date_range_picker_pill).apply {
            setOnClickListener {
                // Passes the current range and dates so the sheet can preselect them. The user's
                // choice returns through dateSelected.
                val selectedDateRange = subscription?.selectedDateRangeData?.value
                val dates = subscription?.datesData?.value
                DateSelectBottomSheetDialogFragment.show(childFragmentManager, selectedDateRange, dates, this@UnlimitedTradesFragment::dateSelected)
            }
        }
        m_emptyState = rootView.requireViewById(R.id.empty_state)
        m_emptyText = rootView.requireViewById(R.id.empty_text)
        m_retryButton = rootView.requireViewById<Button>(R.id.retry_button).apply {
            setOnClickListener {
                // Retry is delegated to the subscription; the resulting loading state then hides
                // the error and retry views.
                subscription?.retry()
            }
        }
        m_activityStatementsButton = rootView.requireViewById<Button>(R.id.activity_statements_button).apply {
            setOnClickListener {
                context.let { startActivity(AccountMenuSubActivity.createIntent(context, AccountMenuSubActivity.SubScreenType.StatementsAndTax)) }
            }
        }
        m_emptyStateClearFiltersButton = rootView.requireViewById<Button>(R.id.clear_filters_btn).apply {
            setOnClickListener {
                m_filtersAdapter?.clearItems()
            }
        }

        // Bound to the clarification container of this view; it is refilled by the
        // contractClarificationsData observer.
        m_contractClarificationLogic = ClarificationUiLogic(rootView, R.id.cd_contract_clarification_container)
        return rootView
    }

    /**
     * Registered as a property initializer, so registration happens while the fragment is
     * constructed, as the Activity Result API requires. The result is matched on
     * RequestCodes.SYMBOL_SEARCH rather than a standard result code. A missing extra passes null
     * to restoreFilterState.
     */
    private val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == RequestCodes.SYMBOL_SEARCH) {
            val filters = result.data?.extras?.getString("SYMBOL_SEARCH_FILTERS")
            subscription?.restoreFilterState(filters)
        }
    }

    /**
     * Adapters are detached from their RecyclerViews before the references are dropped. Pending
     * clarifications are resent before the logic is released, and the base class runs last.
     */
    override fun onDestroyViewGuarded() {
        m_tradesRecyclerView?.adapter = null
        m_filtersRecyclerView?.adapter = null
        m_tradesAdapter = null
        m_filtersAdapter = null
        m_contractClarificationLogic?.resendPending()
        m_contractClarificationLogic = null
        super.onDestroyViewGuarded()
    }

    /**
     * Callback handed to the date sheet; it only forwards the chosen preset and start/end pair.
     */
    fun dateSelected(dateRange: DateSelectBottomSheetDialogFragment.PreCreatedDateRange, dates: Pair<Date, Date>) {
        subscription?.onDateRangeSelected(dateRange, dates)
    }

    /**
     * The cast assumes the listener is only attached to an UnlimitedTradesAdapter. Rows whose type
     * is not TRADE are ignored. For trade rows, the trade's raw JSON text is sent to the details
     * screen under a fixed extra key.
     */
    val m_listItemClick: BaseFixedColumnTableRowAdapter.OnRowClickListener =
        BaseFixedColumnTableRowAdapter.OnRowClickListener { position, adapter ->
            val rows = (adapter as UnlimitedTradesAdapter).getRows()
            val unlimitedTradesRow = rows[position] as UnlimitedTradesRow
            if (unlimitedTradesRow.rowType == UnlimitedTradesRow.Type.TRADE) {
                val trade = (unlimitedTradesRow as UnlimitedTradesRow.TradeRow).trade
                val intent = Intent(activity, TradeDetailsActivity::class.java).apply {
                    putExtra("atws.trade.unlimited.json", trade.raw.toString())
                }
                startActivity(intent)
            }
        }

    /**
     * Called once from onViewCreatedGuarded. Each observer is tied to viewLifecycleOwner, so all
     * of them stop when the view is destroyed.
     */
    private fun setObservers() {
        val subscription = getOrCreateSubscription()

        subscription.loadingStateData.observe(viewLifecycleOwner) { t ->
            when (t) {
                // Both loading states show the spinner; every other state hides it.
                LoadingState.LOADING, LoadingState.LOADING_LONG_LASTING -> m_progressBar.visibility =
                    View.VISIBLE

                else -> m_progressBar.visibility = View.GONE
            }
            m_error.visibility = if (t == LoadingState.ERROR) View.VISIBLE else View.GONE
            m_retryButton.visibility = if (t == LoadingState.ERROR) View.VISIBLE else View.GONE
            val loadedState = this.subscription?.loadedStateData?.value
            // The list appears here only when loading is LOADED and the loaded state is
            // HAS_CONTRACTS. The loadedStateData observer covers the opposite order, where the
            // loaded state changes after loading has finished.
            val tradesVisibility: Int = if (t == LoadingState.LOADED && (loadedState == LoadedState.HAS_CONTRACTS)) View.VISIBLE else View.GONE
            m_tradesRecyclerView?.visibility = tradesVisibility

            val baseActivity = baseActivity
            // On a long-lasting load, a snackbar offers a cancel action that asks the subscription
            // to apply its cache. The later callback moves a still long-lasting state back to
            // LOADING. That change re-runs this observer with LOADING, so the spinner stays and no
            // second snackbar is shown.
            if (t == LoadingState.LOADING_LONG_LASTING && baseActivity != null) {
                baseActivity.showSnackBar(ResourceStrings.getString(R.string.TRADES_LONG_LASTING_LOADING),
                    null,
                    Pair(ResourceStrings.getString(R.string.CANCEL), BiConsumer<Snackbar, View?> { _, _ -> this.subscription?.tryApplyCache() }),
                    {
                        this.subscription?.let { subscription ->
                            if (subscription.loadingStateData.value == LoadingState.LOADING_LONG_LASTING) {
                                subscription.loadingStateData.value = LoadingState.LOADING
                            }
                        }
                    }, 5000
                )
            }
            // Hides any empty-state views from a previous result while a new load runs.
            if (t == LoadingState.LOADING || t == LoadingState.LOADING_LONG_LASTING) {
                m_emptyState.visibility = View.GONE
                m_activityStatementsButton.visibility = View.GONE
                m_emptyStateClearFiltersButton.visibility = View.GONE
            }
        }

        subscription.filteredTradesData.observe(viewLifecycleOwner) {
            // The currency symbol is passed together with the filtered trades, so rows format
            // amounts with the account's symbol.
            m_tradesAdapter?.setTrades(it, this.subscription?.currencySymbol)
        }

        // The empty state shows only after loading finishes. NO_CONTRACTS may show the statements
        // button if the feature allows it. NO_FILTERED_CONTRACTS shows the clear-filters button.
        // Both take their message from loadedState.emptyText.
        subscription.loadedStateData.observe(viewLifecycleOwner) { loadedState ->
            val loadingState = subscription.loadingStateData.value
            if (loadingState == LoadingState.LOADED) {
                m_emptyState.visibility = if (loadedState == LoadedState.HAS_CONTRACTS) View.GONE else View.VISIBLE
                m_activityStatementsButton.visibility = if (loadedState == LoadedState.NO_CONTRACTS && AllowedFeatures.isDeliveryPreviewAvailable()) View.VISIBLE else View.GONE
                m_emptyStateClearFiltersButton.visibility = if (loadedState == LoadedState.NO_FILTERED_CONTRACTS) View.VISIBLE else View.GONE
                m_tradesRecyclerView?.visibility = if (loadedState == LoadedState.HAS_CONTRACTS) View.VISIBLE else View.GONE
                m_emptyText.text = loadedState.emptyText
            } else {
                m_emptyState.visibility = View.GONE
                m_activityStatementsButton.visibility = View.GONE
                m_emptyStateClearFiltersButton.visibility = View.GONE
            }
        }

        subscription.hasMoreData.observe(viewLifecycleOwner) { t ->
            val showPnlData = !t && (subscription.tradeCountData.value ?: 0) > 0

            m_pnlPerc.visibility = if (showPnlData) View.VISIBLE else View.GONE
            m_pnl.visibility = if (showPnlData) View.VISIBLE else View.GONE
            m_pnlInfo.visibility = if (showPnlData) View.VISIBLE else View.GONE
            m_numOfTradesTextView.visibility = if (showPnlData) View.VISIBLE else View.GONE

            m_hasMoreText.visibility = if (t) View.VISIBLE else View.GONE
            m_pnlUnavailable.visibility = if (t) View.VISIBLE else View.GONE
            m_pnlUnavailableInfo.visibility = if (t) View.VISIBLE else View.GONE
        }

        // Repeats the P&L condition from the hasMore observer, so the P&L views agree whichever of
        // the two values changes last. The count text is visible for any value above -1, including
        // 0.
        subscription.tradeCountData.observe(viewLifecycleOwner) { t ->
            m_numOfTradesTextView.text = ResourceStrings.getFormattedString(R.string.NUM_OF_TRADES, t)
            m_numOfTradesTextView.visibility = if (t != null && t > -1) View.VISIBLE else View.GONE
            val hasMore = subscription.hasMoreData.value ?: false
            val showPnl = t != null && t > 0 && !hasMore
            m_pnlPerc.visibility = if (showPnl) View.VISIBLE else View.GONE
            m_pnl.visibility = if (showPnl) View.VISIBLE else View.GONE
            m_pnlInfo.visibility = if (showPnl) View.VISIBLE else View.GONE
        }

        subscription.selectedDateRangeData.observe(viewLifecycleOwner) { t ->
            m_dateRangeTitle.text = t.title
        }

        subscription.datesData.observe(viewLifecycleOwner) { t ->
            t.second.let { date ->
                val calendar = Calendar.getInstance()
                calendar.time = date
                calendar.add(Calendar.DATE, -1)
            }
            // Equal start and end dates show one date; otherwise both are shown as a range. Each
            // date uses the default locale's date format.
            val dateText = if (t.first == t.second) {
                DateFormat.getDateInstance().format(t.first)
            } else {
                DateFormat.getDateInstance().format(t.first) + " - " + DateFormat.getDateInstance().format(t.second)

            }
            m_interval.text = dateText
        }

        subscription.pnlData.observe(viewLifecycleOwner) { t ->
            val numberStr: String = NumberUtils.toString(t, 2)
            m_pnl.setTextColor(BaseUIUtil.getSignColor(numberStr, m_pnl.context))
            m_pnl.text = if (t.isNaN()) "" else SpannableTextUtils.formatCurrencyAmount(this.subscription?.currencySymbol, numberStr, true)
        }

        subscription.pnlPercentData.observe(viewLifecycleOwner) { t ->
            val numberStr: String = NumberUtils.toString(t, 2)
            m_pnlPerc.setTextColor(BaseUIUtil.getSignColor(numberStr, m_pnlPerc.context))
            // Formatted like the P&L amount but with no currency symbol, and with a percent sign
            // appended.
            m_pnlPerc.text = if (t.isNaN()) "" else "${SpannableTextUtils.formatCurrencyAmount(null, numberStr, true)}%"
        }

        subscription.selectedSymbolsData.observe(viewLifecycleOwner) { t ->
            if (this.subscription?.isSymbolFilterEmpty() == false) {
                m_filtersLayout.visibility = View.VISIBLE
                m_filtersAdapter?.replaceItems(t.orEmpty().toList())
            } else {
                m_filtersLayout.visibility = View.GONE
            }
        }

        subscription.readyData.observe(viewLifecycleOwner) { t ->
            m_searchIcon.isEnabled = t
            m_filterPill.isEnabled = t
        }

        subscription.contractClarificationsData.observe(viewLifecycleOwner) { t ->
            m_contractClarificationLogic?.run {
                // Reset before showing, so the clarifications shown are replaced rather than added
                // to.
                reset()
                showAll(t, ContractClarificationOrigin.CONTRACT)
            }
        }
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any): UnlimitedTradesSubscription {
        // Only the key is used; extraData is ignored.
        return UnlimitedTradesSubscription(key)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        // Requires the views created in onCreateViewGuarded and throws if they are missing. The
        // table layout comes from TableLayoutRegistry under fixed names. setObservers runs last so
        // both adapters exist before the observers push data into them.
        val recyclerView = m_tradesRecyclerView ?: throw IllegalStateException("RecyclerView is null")
        val lm = TableLayoutRegistry.getInstance().getOrCreateLayout("UNLIMITED_TRADES", "UNLIMITED_TRADES_ROW")
        val adapter = UnlimitedTradesAdapter(this, R.layout.unlimited_trades_row, R.layout.predefined_quote_row_fake, R.layout.table_header_row, lm)
        recyclerView.adapter = adapter
        adapter.setListView(recyclerView)
        m_tradesAdapter = adapter
        val filtersRecyclerView = m_filtersRecyclerView ?: throw IllegalStateException("RecyclerView is null")
        m_filtersAdapter = FilterPillAdapter(this)
        filtersRecyclerView.adapter = m_filtersAdapter
        setObservers()
    }

    /**
     * Does nothing for this screen.
     */
    override fun onEnterParameterizedQueryContractSearch() {
    }

    override fun onExitFromParameterizedQueryContractSearch() {
    }

    /**
     * Clearing goes through the subscription; the selectedSymbolsData observer then hides or
     * refreshes the pill row.
     */
    override fun resetSymbols() {
        subscription?.clearSymbolFilter()
    }

    /**
     * Does nothing; symbol filter changes arrive through resetSymbols and removeSymbol.
     */
    override fun resetFilter() {
    }

    /**
     * Removal is applied in the subscription, and the pills update through selectedSymbolsData.
     */
    override fun removeSymbol(symbol: String) {
        subscription?.removeSymbol(symbol)
    }

    /**
     * Does nothing; filter results reach the list through filteredTradesData.
     */
    override fun filterChanged() {
    }

    /**
     * Does nothing; views and observers are set up in the view-creation hooks.
     */
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
    }

}
