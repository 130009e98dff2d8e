/*
 * Tracks the current account's recurring investment plans, plus one live market-data Record per
 * contract id, for a BaseRecurringInvestmentFragment. onResume registers with
 * RecurringInvestmentManager and loads the plans, and onPause unregisters. Each load first clears
 * the old plans and detaches the record listener, then rebuilds both. Record updates and data
 * changes are forwarded to the fragment only while one is attached. filteredInvestments narrows
 * the list by the current filter.
 */
package app.recurring.ui

import account.Account
import app.counters.BaseOrdersSubscription
import app.marketdata.IntFlags
import app.marketdata.MarketDataField
import app.orders.NormalizedKey
import atws.activity.base.ActivityHost
import atws.activity.recurringinvesttment.BaseRecurringInvestmentFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.recurringinvestment.RecurringInvestment
import atws.shared.recurringinvestment.RecurringInvestmentManager
import atws.shared.recurringinvestment.RecurringUpdateListener
import atws.shared.util.BaseUIUtil
import control.ConnectionController
import control.ListenableSource
import control.OrderEntryBase
import control.Record
import records.OrderTypeSupplier
import text.StringUtils
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Handles updates for recurring investments plans.
 */
class RecurringInvestmentSubscription(key: BaseSubscription.SubscriptionKey) : BaseOrdersSubscription(key) {

    /**
     * Any change reported by the manager reloads the whole list.
     */
    private val dataListener = RecurringUpdateListener {
        loadInvestments()
    }
    /**
     * One listener is shared by every record. It forwards each change to the fragment, and the
     * records request the fields in defaultColumns.
     */
    private val recordListener: ListenableSource = OrderTypeSupplier({ rec ->
        onRecordUpdate(rec)
    }, defaultColumns)
    /**
     * Concurrent collections let the list and the map be read while a reload rewrites them.
     */
    private val investments = CopyOnWriteArrayList<RecurringInvestment>()
    private val m_records = ConcurrentHashMap<Int, Record>()
    /**
     * Returns the live map itself, so callers see every later change.
     */
    val recordMap: ConcurrentHashMap<Int, Record>
        get() = m_records

    private fun clearData() {
        investments.clear()
        // The listener is detached before the map is cleared, so records that are discarded stop
        // calling onRecordUpdate.
        for (entry in m_records.entries) {
            entry.value.removeListener(recordListener)
        }
        m_records.clear()
    }

    private fun onRecordUpdate(rec: Record) {
        val fragment = getFragment()
        if (fragment != null) {
            fragment.onRecordChanged(rec)
        }
    }

    private fun updatePlaceholder() {
        val fragment = getFragment()
        if (fragment != null) {
            fragment.showHidePlaceholder(shouldShowPlaceholder())
        }
    }

    /**
     * Overridden only to make the filter readable from outside the class.
     */
    public override fun getCurrentFilter(): NormalizedKey? {
        return super.getCurrentFilter()
    }

    override fun getFragment(): BaseRecurringInvestmentFragment? { return super.getFragment() as? BaseRecurringInvestmentFragment }
    val filteredInvestments: List<RecurringInvestment>
        get() {
            val n: NormalizedKey? = getCurrentFilter()
            // With no filter, all plans are returned. With a ConidExKey, plans are matched by
            // contract id. With any other key, a plan is kept when the clientId of its record
            // matches the key.
            return if (n == null) investments else when(n) {
                is ConidExKey -> investments.filter {
                    it.conId == n.buildContract().conid
                }
                else -> investments.filter { c ->
                    val a: OrderEntryBase? = m_records[c.conId]
                    StringUtils.areEqual(a?.clientId, n.key)
                }
            }
        }

    fun shouldShowPlaceholder(): Boolean {
        // Hides the placeholder while the manager is still loading, so an empty list during a load
        // does not flash it.
        return investments.isEmpty() && !RecurringInvestmentManager.getInstance().isLoading
    }

    fun loadInvestments() {
        val curAccount: Account? = ConnectionController.getInstance().currentAccount
        if (curAccount != null) {
            clearData()
            // An allocation account shows all investments. Other accounts show only their own.
            // Items that are not RecurringInvestment are dropped.
            val investments: List<RecurringInvestment> = if (curAccount.isAllocation()) {
                RecurringInvestmentManager.getInstance().allInvestments
            } else {
                RecurringInvestmentManager.getInstance().investments
            }.filterIsInstance<RecurringInvestment>()
            if (investments.size > 0) {
                ConnectionController.getInstance().orderCache.refresh()
            }
            for (inv in investments) {
                // Plans with the same conId share one Record and one listener registration.
                if (!m_records.containsKey(inv.conId)) {
                    val record = ConnectionController.getInstance().createRecordForConid(inv.conId.toString())
                    m_records[inv.conId] = record
                    record.addListener(recordListener)
                }
            }
            this.investments.addAll(investments)
        }

        // The fragment is notified even when there is no current account, which leaves the lists
        // unchanged.
        getFragment()?.onDataSetChanged()
        // The placeholder is updated on the UI thread.
        BaseUIUtil.runOnUiThreadOrPlatform(Runnable{ updatePlaceholder() })
    }

    override fun setFilter(filter: NormalizedKey?, refreshData: Boolean): Boolean {
        setCurrentFilter(filter)
        // If the subscription is not active, the refresh is marked pending instead of run now. The
        // method always returns true.
        if (refreshData) {
            if (isSubscribed()) {
                refresh()
            } else {
                setRefreshPending(true)
            }
        }
        return true
    }

    override fun refresh() {
        // Old rows are cleared and the fragment is told before the parent refresh runs.
        clearData()
        getFragment()?.onDataSetChanged()
        super.refresh()
    }

    override fun onResume() {
        super.onResume()
        with(RecurringInvestmentManager.getInstance()) {
            addListener(dataListener)
        }
        // Each resume reloads the list, which picks up changes made while the subscription was
        // paused.
        loadInvestments()
    }

    override fun attachFragment(fragment: ActivityHost) {
        super.attachFragment(fragment)
        // A newly attached fragment gets the current placeholder state right away.
        getFragment()?.showHidePlaceholder(shouldShowPlaceholder())
    }

    override fun onPause() {
        super.onPause()
        // Matches the registration in onResume, so manager updates stop while paused.
        RecurringInvestmentManager.getInstance().removeListener(dataListener)
    }

    companion object {
        /**
         * The four market-data fields requested for every plan's record.
         */
        private val defaultColumns = IntFlags(MarketDataField.FIELD_14, MarketDataField.FIELD_18, MarketDataField.FIELD_19, MarketDataField.FIELD_478)
    }
}
