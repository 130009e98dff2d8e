/*
 * Shows recurring-investment transactions in a list backed by a RecurringInvestmentSubscription
 * keyed by SubscriptionKeys.RECURRING. Subclasses choose the row layout resource, column layout,
 * placeholder icon and whether dividers are removed, and the view setup builds the adapter and
 * list from these choices. onDataSetChanged and onRecordChanged post adapter updates to the UI
 * thread. The list's viewport is saved into both the saved state and the fragment arguments, and
 * each resume restores it from the arguments. Each resume also reloads rows and investments and
 * applies or clears a conid-exchange filter.
 */
package atws.activity.recurringinvesttment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView

import atws.app.R

import app.bridge.SubscriptionKeys

import app.orders.NormalizedKey

import app.recurring.ui.ConidExKey
import app.recurring.ui.RecurringInvestmentSubscription
import app.recurring.ui.SubscriptionRecord
import app.recurring.ui.TransactionsListAdapter

import atws.activity.base.BaseFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.recurringinvestment.RecurringInvestmentManager
import atws.shared.ui.table.ColumnLayout
import atws.shared.util.BaseUIUtil
import atws.shared.util.ViewportState

import control.AllowedFeatures
import control.Record

import navigation2.AssoAuthenticator

import text.StringUtils

import utils.TwsLocalBroadcastObserver

abstract class BaseRecurringInvestmentFragment : BaseFragment<RecurringInvestmentSubscription>() {

    /**
     * Nullable so that UI-thread callbacks arriving before onViewCreatedGuarded do nothing through
     * the safe calls instead of failing.
     */
    private var adapter: TransactionsListAdapter? = null

    /**
     * These lateinit views are assigned only in onViewCreatedGuarded. onResumeGuarded,
     * onSaveInstanceGuarded and showHidePlaceholder would throw
     * UninitializedPropertyAccessException if they ran before that.
     */
    private lateinit var recurringInvestmentList: ListView
    private lateinit var transactionsContainer: View
    private lateinit var placeholderContainer: View
    private lateinit var viewPortRestoreLogic: ViewportState

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val main = inflater.inflate(R.layout.recurring_investment_fragment, null)
        return main
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        getOrCreateSubscription()
        // The adapter takes its row resource and column layout from the subclass hooks, so each
        // variant renders its own row design.
        adapter = TransactionsListAdapter(this, rowLayoutRes(), rowLayout())
        recurringInvestmentList = view.findViewById(R.id.transactions_list)
        transactionsContainer = view.findViewById(R.id.transactions_container)
        placeholderContainer = view.findViewById(R.id.placeholder_container)
        viewPortRestoreLogic = ViewportState(recurringInvestmentList)
        // savedInstanceState is null on first creation, so this restore only matters when the
        // fragment is re-created.
        viewPortRestoreLogic.restoreViewport(savedInstanceState)
        // A click sends a request built from the clicked record's investment and account ids. Rows
        // whose record has no subscription are ignored.
        recurringInvestmentList.setOnItemClickListener { adapterView, clickedView, position, id ->
            val item = adapter?.getItem(position) as SubscriptionRecord?
            val subscription = item?.subscription
            if (subscription != null) {
                RecurringInvestmentManager.sendRecurringInvestmentRequest(
                    clickedView.context,
                    subscription.recurringInvestmentId,
                    subscription.accountId
                )
            }
        }
        if (removeDivider()){
            BaseUIUtil.removeDividers(recurringInvestmentList)
        }
        BaseUIUtil.attachEmptyView(view, recurringInvestmentList, adapter)

        view.findViewById<View>(R.id.learn_more).also {
            // The learn-more link is hidden in HSBC mode. Otherwise it opens the
            // recurring-investment request through the SSO browser flow.
            it.visibility = if (AllowedFeatures.isHsbcMode()) View.GONE else View.VISIBLE
            it.setOnClickListener {
                AssoAuthenticator.openSsoByBrowserType(it.context, RecurringInvestmentManager.createRequest())
            }
        }

        view.findViewById<ImageView>(R.id.placeholder_image).setImageResource(placeHolderIconRes())
        // Scroll the list back to the top when a scroll-up broadcast arrives
        viewLifecycleOwner.lifecycle.addObserver(TwsLocalBroadcastObserver(listOf("atws.SCROLL_UP_ACTION")) { _, _ ->
            recurringInvestmentList.smoothScrollToPosition(-10)
        })
    }

    abstract fun removeDivider(): Boolean

    abstract fun placeHolderIconRes(): Int

    abstract fun rowLayoutRes(): Int

    abstract fun rowLayout(): ColumnLayout
    /**
     * The viewport is written to the arguments as well as to outState, because onResumeGuarded
     * restores it from the arguments and not from saved state.
     */
    override fun onSaveInstanceGuarded(outState: Bundle) {
        viewPortRestoreLogic.saveViewport(outState)
        viewPortRestoreLogic.saveViewport(arguments)
        super.onSaveInstanceGuarded(outState)
    }

    /**
     * Delegates to the subscription and returns whatever its setFilter reports. The forced flag is
     * passed through unchanged.
     */
    fun filter(key: NormalizedKey?, forced: Boolean): Boolean {
        return getOrCreateSubscription().setFilter(key, forced)
    }

    fun filter(): NormalizedKey? {
        return getOrCreateSubscription().filter
    }

    override fun createSubscriptionKey(): BaseSubscription.SubscriptionKey {
        return SubscriptionKeys.RECURRING
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): RecurringInvestmentSubscription {
        return RecurringInvestmentSubscription(key)
    }

    /**
     * Both update methods hop to the UI thread, so the adapter is only touched there. They do
     * nothing while the adapter is still null.
     */
    fun onDataSetChanged() {
        runOnUiThread {
            adapter?.loadRows()
        }
    }

    fun onRecordChanged(record: Record) {
        runOnUiThread {
            adapter?.updateRecord(record)
        }
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // Posting defers the restore until the list has processed the rows loaded just below.
        recurringInvestmentList.post {
            viewPortRestoreLogic.restoreViewport(arguments)
        }
        adapter?.loadRows()

        RecurringInvestmentManager.getInstance().reloadInvestments(requireContext())

        // If the arguments carry "atws.activity.conidExchange", that value becomes a ConidExKey
        // filter. If the key is absent and the current filter is a ConidExKey, the filter is
        // cleared. Any other filter type is left as it is.
        val conidExchange = arguments?.getString("atws.activity.conidExchange")
        if (StringUtils.isNotNull(conidExchange)) {
            getOrCreateSubscription().setFilter(ConidExKey(conidExchange!!), false)
        } else if (filter() is ConidExKey) {
            getOrCreateSubscription().setFilter(null, false)
        }
    }

    /**
     * The two containers always get opposite visibility. With hide true, the placeholder shows and
     * the transactions container is gone.
     */
    fun showHidePlaceholder(hide: Boolean) {
        transactionsContainer.visibility = if (hide) View.GONE else View.VISIBLE
        placeholderContainer.visibility = if (hide) View.VISIBLE else View.GONE
    }
}
