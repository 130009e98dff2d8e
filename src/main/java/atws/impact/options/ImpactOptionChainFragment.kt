/*
 * Shows an option chain built from the start params in the fragment's arguments. The fragment
 * creates an ImpactOptionChainSubscription, and each resume hooks that subscription to this
 * fragment as its quotes holder and subscribes it. The subscription then drives the views through
 * onExpirationsLoaded, reloadContracts, updateFromRecord and the other public methods, and several
 * of these post their view work to the UI thread. Side and mode are kept on the subscription. The
 * mode is mirrored in the static currentMode, which price columns read through the side()
 * extension. A tap on a strike goes through SelectOptionCallback, and the continue button turns
 * the picked legs into signed legs and asks the subscription for a combo identifier.
 */
package atws.impact.options

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.contracts.ConidExchange
import atws.activity.quotes.BaseQuotesFragment
import atws.activity.quotes.QuotesAdapter
import atws.activity.quotes.QuotesDataListener
import atws.activity.quotes.QuotesRecordHandler
import app.quotes.AbstractQuotesPage
import app.quotes.QuotePage
import app.quotes.QuoteRow
import app.quotes.QuotesPageTracker
import atws.shared.fenlemex.WatchlistToCcpStorageMgr
import atws.shared.ui.PageSwiper
import atws.shared.ui.table.ExpanderRow
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.options.OptionsUtils
import atws.shared.ui.table.RecordTextColumn2
import app.resources2.ResourceStrings
import control.Record
import optionchain.ComboIdentifier
import optionchain.OptionChainDataModel
import optionchain.OptionExpiration

/** The side of prices that the chain's price columns show: buying pays the ask, selling gets the bid. */
fun RecordTextColumn2.side(): ImpactOptionChainSubscription.Mode = ImpactOptionChainFragment.currentMode

/**
 * The option chain of an underlying: the underlying's price, its expirations, the strikes of the chosen expiration
 * for calls or puts, and the legs that the user picks (buy or sell), which go on as one combination.
 */
class ImpactOptionChainFragment : BaseQuotesFragment<ImpactOptionChainSubscription>() {

    companion object {
        /**
         * The key under which both the activity's start intent and createArguments put the
         * parcelable start params; createSubscription reads them back from here.
         */
        const val START_PARAMS = "atws.impact.options.startParams"

        /** The mode of the chain on screen; the price columns follow it. */
        @JvmStatic
        @Volatile
        var currentMode = ImpactOptionChainSubscription.Mode.BUY

        /**
         * Names the modes by price side: the ask side is the BUY mode and the bid side is the SELL
         * mode, for comparison with side().
         */
        @JvmStatic
        fun askSide() = ImpactOptionChainSubscription.Mode.BUY

        @JvmStatic
        fun bidSide() = ImpactOptionChainSubscription.Mode.SELL

        /**
         * An arguments bundle that holds only the start params, under the same key the activity's
         * start intent uses, so createSubscription finds them by either route.
         */
        fun createArguments(params: OptionsUtils.ComboWebAppStartParamsWithFlag): Bundle =
            Bundle().apply { putParcelable(START_PARAMS, params) }
    }

    /** One value of the underlying in the chain's header: its label and its text from the record. */
    abstract class ValueColumn(titleRes: Int, val view: View?, private val showEmpty: Boolean = true) {
        /**
         * Looked up once. With a null view, every later update only formats the value and changes
         * nothing on screen.
         */
        private val valueView: TextView? = view?.findViewById(R.id.value)

        init {
            view?.findViewById<TextView>(R.id.label)?.setText(titleRes)
        }

        abstract fun formatValue(record: Record): String?

        fun update(record: Record) {
            val text = formatValue(record)
            // A null value shows a dash; an empty string stays empty.
            valueView?.text = text ?: "-"
            // Columns made with showEmpty false hide their whole view while the value is null or
            // empty, and show it again once text arrives.
            if (!showEmpty) {
                view?.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
        }
    }

    private var underlyingText: TextView? = null
    private var underlyingPrice: TextView? = null
    private var expirationsView: LinearLayout? = null
    private var progressBar: ProgressBar? = null
    private var selectedCount: TextView? = null
    private var sideButton: Button? = null
    private var modeButton: Button? = null
    private var strikesList: RecyclerView? = null
    /**
     * One adapter serves the fragment's whole life; reloadContracts swaps its rows rather than the
     * adapter.
     */
    private val adapter = StrikesAdapter()

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
    }

    /**
     * The chain's subscription is a quotes subscription (QuotesSubscription2), which binds its host as a quotes
     * fragment; the strikes show in this fragment's own list (reloadContracts), not in quotes pages. Subscribed here,
     * the subscription loads the chain once it gets this fragment (onResult -> requestExpirations).
     */
    override fun onResumeGuarded() {
        // currentMode is static and shared by every instance, so each resume takes it back from
        // this chain's own subscription before any data flows.
        currentMode = subscription().mode
        // The holder and the record handler are set before subscribe() so that the first callbacks
        // find them; the quotes callbacks reach this fragment through the holder.
        subscription().setQuotesHolder(QuotesDataListener(this))
        subscription().setRowsAdapter(QuotesRecordHandler(null))
        subscription().subscribe()
    }

    override fun activity() = requireActivity()
    override fun addRowClicked() {}
    override fun contractRowClicked(row: QuoteRow?, adapter: QuotesAdapter?, position: Int) {}
    /**
     * These overrides give the base quotes fragment no pages, swiper or adapters to drive: page
     * lookups answer 0 or null, and the row and page callbacks do nothing.
     */
    override fun createPageViewHolder(page: AbstractQuotesPage?): PageSwiper.PageViewHolder? = null
    override fun createQuotesAdapter(currentPage: QuotePage?, animate: Boolean): AbstractQuotesPage? = null
    override fun currentPageIndex() = 0
    override fun getCurrPageControlHolder(): PageSwiper.PageViewHolder? = null
    override fun getCurrentAdapter(): QuotesAdapter? = null
    /**
     * The title is the underlying's symbol, taken from the start params.
     */
    override fun getTitle(): String = subscription().getStartParams().underlyingConidEx.symbol
    override fun layoutType(): String = app.layouts.LayoutTypes.impactOptionChainSimple.id
    override fun needMarketDataAvailabilityUpdates() = false
    override fun onExpandedRowDataUpdate(data: ExpanderRow?) {}
    override fun openWatchlistLibrary(tab: WatchlistToCcpStorageMgr.LibraryTab?) {}
    override fun pageSwiper(): PageSwiper? = null
    /**
     * The tracker belongs to the subscription; reloadContracts reads the strike rows from its
     * current page.
     */
    override fun pageTracker(): QuotesPageTracker = subscription().pageTracker()
    override fun refreshIfNeeded(ignoreInitialTabIndex: Boolean) {}
    override fun resolveIndex(pageIndex: PageSwiper.PageIndex?) = 0
    override fun restoreCurrentPage() {}

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): ImpactOptionChainSubscription {
        // Missing start params fail at once here, because the subscription can't be built without
        // the underlying they name.
        val params: OptionsUtils.ComboWebAppStartParamsWithFlag = requireArguments().getParcelable(START_PARAMS)
            ?: throw IllegalArgumentException("no option chain start params")
        // the name is the layout type of the chain's page (QuotesSubscription2 -> QuotesPageTracker)
        return ImpactOptionChainSubscription(key, layoutType(), params)
    }

    /**
     * getOrCreateSubscription returns the base type; createSubscription here only ever builds an
     * ImpactOptionChainSubscription, so the cast holds.
     */
    private fun subscription() = getOrCreateSubscription() as ImpactOptionChainSubscription

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.impact_option_chain_fragment, container, false)

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        underlyingText = view.findViewById(R.id.underlying_symbol)
        underlyingPrice = view.findViewById(R.id.underlying_price)
        expirationsView = view.findViewById(R.id.expirations)
        progressBar = view.findViewById(R.id.progress_bar)
        selectedCount = view.findViewById(R.id.selected_count)
        sideButton = view.findViewById(R.id.side_button)
        modeButton = view.findViewById(R.id.mode_button)
        strikesList = view.findViewById<RecyclerView>(R.id.strikes_list).also {
            it.layoutManager = LinearLayoutManager(view.context)
            it.adapter = adapter
        }
        // The symbol shows at once from the start params, before any record arrives.
        underlyingText?.text = subscription().getStartParams().underlyingConidEx.symbol
        sideButton?.setOnClickListener {
            val sub = subscription()
            // Flips the subscription between calls and puts, then relabels the buttons.
            sub.setSide(if (sub.getSide() == ImpactOptionChainSubscription.Side.CALL) ImpactOptionChainSubscription.Side.PUT else ImpactOptionChainSubscription.Side.CALL)
            updateButtons()
        }
        modeButton?.setOnClickListener {
            val sub = subscription()
            sub.mode = if (sub.mode == ImpactOptionChainSubscription.Mode.BUY) ImpactOptionChainSubscription.Mode.SELL else ImpactOptionChainSubscription.Mode.BUY
            // The new mode is copied into currentMode and the strike rows are rebound, so the
            // rows' signs and the price columns follow it.
            currentMode = sub.mode
            updateButtons()
            adapter.notifyDataSetChanged()
        }
        view.findViewById<View>(R.id.continue_button).setOnClickListener { requestCombo() }
        // Labels and count are set as soon as the views exist, so a re-created view matches the
        // subscription's current state.
        updateButtons()
        updateSelectedCount()
    }

    private fun updateButtons() {
        val sub = subscription()
        sideButton?.setText(if (sub.getSide() == ImpactOptionChainSubscription.Side.CALL) R.string.CALLS else R.string.PUTS)
        modeButton?.setText(if (sub.mode == ImpactOptionChainSubscription.Mode.BUY) R.string.BUY else R.string.SELL)
    }

    /** The picked legs go on as one combination (a sell leg counts negative). */
    private fun requestCombo() {
        val selections = subscription().getSelections()
        // With nothing picked, no combination is requested.
        if (selections.isEmpty()) {
            return
        }
        // Each selection becomes a leg whose ratio is signed by its mode: buying 2 gives +2,
        // selling 1 gives -1.
        val legs = selections.map { (conidEx, selection) ->
            ConidExchange.Leg(conidEx, if (selection.mode == ImpactOptionChainSubscription.Mode.BUY) selection.quantity else -selection.quantity)
        }
        subscription().requestComboIdentifier(legs, ImpactOptionChainSubscription.ComboDisplayMode.NEW_MULTI_LEG)
    }

    fun updateFromRecord(record: Record) {
        // Joins the last price and the change with a space and leaves out any that is null: last
        // 12.5 with change +0.3 reads "12.5 +0.3", and with no change only "12.5".
        onUiThread { underlyingPrice?.text = listOfNotNull(record.lastPrice(), record.change()).joinToString(" ") }
    }

    /** The option record tells the market state of the chain's options; the rows show their own prices. */
    fun updateFromOptionRecord(record: Record) {
        // The record itself isn't read here; the rows are only rebound.
        onUiThread { adapter.notifyDataSetChanged() }
    }

    /** The subscription calls the chain's views from the connection's thread too (its record and chain callbacks). */
    private fun onUiThread(action: () -> Unit) {
        // With no activity attached, the update is dropped.
        activity?.runOnUiThread(action)
    }

    override fun showProgressBar() {
        onUiThread { progressBar?.visibility = View.VISIBLE }
    }

    override fun hideProgressBar() {
        onUiThread { progressBar?.visibility = View.GONE }
    }

    fun reloadContracts(change: Boolean) {
        // Arriving rows end any loading indicator.
        progressBar?.visibility = View.GONE
        val page = subscription().pageTracker().currentPage
        // Only rows of the chain's own Row type are kept; any other rows on the page are skipped.
        adapter.rows = page.getRows().filterIsInstance<ImpactOptionChainSubscription.Row>()
        adapter.notifyDataSetChanged()
        if (change) {
            // When change is true, the list scrolls to the option record's row; if that row isn't
            // among the rows, indexOf gives -1, which is clamped to 0, the top.
            subscription().getOptionRecordRow()?.let { row -> strikesList?.scrollToPosition(adapter.rows.indexOf(row).coerceAtLeast(0)) }
        }
    }

    /**
     * The expiration strip is rebuilt as a whole each time: one button per expiration, unavailable
     * ones disabled, and the selected one marked.
     */
    fun onExpirationsLoaded(expirations: List<OptionExpiration>, selected: OptionExpiration?, chain: OptionChainDataModel) = onUiThread {
        val container = expirationsView ?: return@onUiThread
        container.removeAllViews()
        expirations.forEach { expiration ->
            val button = Button(container.context)
            button.text = expiration.date
            button.isEnabled = expiration.isAvailable
            button.isSelected = expiration == selected
            button.setOnClickListener {
                subscription().selectExpiry(expiration)
                // Selection marks are moved by hand, so only the tapped button stays selected and
                // every other button loses its mark.
                for (i in 0 until container.childCount) {
                    container.getChildAt(i).isSelected = container.getChildAt(i) == button
                }
            }
            container.addView(button)
        }
    }

    fun updateSelectedCount() {
        val count = subscription().getSelections().size
        // The number of picked legs goes into the localized format string.
        selectedCount?.text = ResourceStrings.format(R.string.OPTION_CHAIN_SELECTED_LEGS, count.toString())
        // The rows are rebound too, since each row shows its own pick.
        adapter.notifyDataSetChanged()
    }

    fun updateDetailsBottomSheet() {
        // The details here are just the picked-leg count, refreshed along with the rows.
        updateSelectedCount()
    }

    /** Shows the chain anew, with its columns and expirations as set. */
    fun reloadColumns() {
        adapter.notifyDataSetChanged()
    }

    fun reloadTabs() {
        // Reloading the tabs only resets the subscription's selection; no view changes here.
        subscription().resetSelection()
    }

    /** The wizard starts from the chain as it is: a fresh pick of legs. */
    fun showWizard() {
        // Clears every picked leg and then refreshes the count and the rows.
        subscription().clearSelections()
        updateSelectedCount()
    }

    /** The backend made a combination of the legs: the user learns which one. */
    fun displayMultiLegOptionDetailBottomSheet(comboIdentifier: ComboIdentifier, legs: List<ConidExchange.Leg>,
                                               displayMode: ImpactOptionChainSubscription.ComboDisplayMode, quantity: Int) {
        val context: Context = context ?: return
        // Shows the combination's description, or its conid and exchange when it has none; the
        // legs, display mode and quantity are not shown.
        Toast.makeText(context, comboIdentifier.description ?: comboIdentifier.conidEx, Toast.LENGTH_LONG).show()
    }

    inner class StrikesAdapter : RecyclerView.Adapter<StrikesAdapter.Holder>() {
        /**
         * Set by reloadContracts; adapter positions index into this list.
         */
        var rows: List<ImpactOptionChainSubscription.Row> = listOf()

        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val strike: TextView = view.findViewById(R.id.strike)
            val selected: TextView = view.findViewById(R.id.selected)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.impact_option_chain_row, parent, false))

        override fun getItemCount() = rows.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val row = rows[position]
            // Strike and currency side by side, such as "150 USD".
            holder.strike.text = row.strike() + " " + row.currency()
            val selection = subscription().getSelection(row.conIdEx)
            // The pick is read from the subscription at bind time: a buy of 2 shows "+2", a sell
            // of 1 shows "-1", and no pick shows nothing. This is why changes to picks and mode
            // call notifyDataSetChanged.
            holder.selected.text = selection?.let { (if (it.mode == ImpactOptionChainSubscription.Mode.BUY) "+" else "-") + it.quantity } ?: ""
            // The listener is set again on each bind, so a recycled view taps the row it now
            // shows; the tap passes that row's conid and exchange to SelectOptionCallback.
            holder.itemView.setOnClickListener { SelectOptionCallback(this@ImpactOptionChainFragment).invoke(row.conIdEx) }
        }
    }
}
