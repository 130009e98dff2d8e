/*
 * Manages market-data subscriptions for the trade launchpad quotes. It picks a watchlist page and
 * creates a record for each of the page's conids. Each record first gets a listener for the base
 * field only, to learn its contract details and security type. Records of the listed security
 * types are then marked ready. A 100 ms timer moves work to the worker thread, which attaches the
 * UI-field listener to at most rowLimit ready records and sends them to ConnectionController. The
 * pendingRecords map is shared between the worker and listener callbacks, and every access to it
 * locks the map.
 */
package atws.activity.tradelaunchpad

import android.app.Activity
import atws.activity.base.SubscribedFragment
import atws.shared.activity.base.ActivityHost
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.activity.quotes.QuotePageType
import atws.shared.fenlemex.WatchlistToCcpStorageMgr
import atws.shared.persistent.UserPersistentStorage
import fenlemex.CloudQuote
import app.contracts.ContractDetailsOpener
import app.contracts.SecType
import control.ConnectionController
import control.ListenableSource
import control.Record
import app.marketdata.IntFlags
import app.marketdata.MarketDataField
import text.StringUtils
import updates.RecordUpdatable
import java.util.Timer
import java.util.TimerTask

class TradeLaunchpadSubscription(subscriptionKey: SubscriptionKey) : ActivityHost(subscriptionKey) {

    /**
     * This single Timer thread runs every scheduled refresh. Once cancelled, Timer.schedule throws
     * IllegalStateException, which is why the cancel happens on the worker.
     */
    private val refreshTimer = Timer()
    /**
     * A new TimerTask wraps this Runnable on each schedule, because a TimerTask instance cannot be
     * scheduled twice.
     */
    private val refreshTask = Runnable { onRefreshTimer(this@TradeLaunchpadSubscription) }

    companion object {
        /**
         * Only this field is requested at first, just enough to receive contract details.
         */
        private val baseMktFields = IntFlags(MarketDataField.FIELD_18)
        /**
         * This set includes the base field and the contract-details eligibility fields, so it is a
         * superset of what recordSource requests.
         */
        private val mktFieldsToShowInUi = IntFlags(
            MarketDataField.FIELD_14, MarketDataField.FIELD_19, MarketDataField.FIELD_2,
            MarketDataField.FIELD_46, MarketDataField.FIELD_48, MarketDataField.FIELD_470,
            MarketDataField.FIELD_162, MarketDataField.FIELD_478, MarketDataField.FIELD_0,
            MarketDataField.FIELD_15
        ).addFlags(baseMktFields).addFlags(ContractDetailsOpener.buildEligibilityRules())
        /**
         * Only records of these security types are marked ready; others stay false and are never
         * returned by getRecordsToShow.
         */
        private val mktDataStatusTypes = setOf(
            SecType.STOCK, SecType.INDEX, SecType.COMMODITY, SecType.CRYPTO, SecType.FUND, SecType.FOREX
        )

        private fun reloadRecords(subscription: TradeLaunchpadSubscription) {
            // The old selection's listeners must be removed and pendingRecords cleared before the
            // new page's records are added. Otherwise stale conids would remain and be shown.
            subscription.dropFilteredRecords()
            // With no selected page, the method returns after clearing, so the list ends up empty.
            val selectedQuote: CloudQuote = subscription.selectedPage ?: return
            val records = selectedQuote.conids().map {
                ConnectionController.getInstance().createRecord(it)
            }
            records.forEach {
                // False means the record is still waiting for contract details.
                synchronized(subscription.pendingRecords) { subscription.pendingRecords[it] = false }
            }
            val filtered = ArrayList<Record>().apply {
                // The keys are copied under the lock, and listeners are attached outside it.
                for (it in synchronized(subscription.pendingRecords) { ArrayList(subscription.pendingRecords.keys) }) {
                    // Only records whose addListener returned true are sent.
                    subscription.filterRecord(it, subscription.recordSource)?.let {
                        add(it)
                    }
                }
            }
            subscription.submitRecords(filtered)
            subscription.scheduleRefresh()
        }

        private fun updateFragment(subscription: TradeLaunchpadSubscription) {
            (subscription.fragment() as? TradeLaunchpadQuotesFragment)?.run {
                update()
            }
        }

        private fun onRefreshTimer(subscription: TradeLaunchpadSubscription) {
            // The timer thread only hands off the work; the filtering itself runs on the worker.
            subscription.postToWorker { applyFilters(subscription) }
        }

        private fun applyFilters(subscription: TradeLaunchpadSubscription) {
            val filteredRecords = ArrayList<Record>().apply {
                subscription.getRecordsToShow().forEach {
                    // Only ready records, up to rowLimit, get the UI-field listener.
                    subscription.filterRecord(it, subscription.updateSource)?.let {
                        add(it)
                    }
                }
            }
            subscription.submitRecords(filteredRecords)
            subscription.notifyUpdated()
        }
    }

    private val updateSource = object : ListenableSource {
        override fun getRecordSource() = mktFieldsToShowInUi

        override fun onRecord(record: Record) {
            super.onRecord(record)
            (fragment() as? RecordUpdatable)?.run {
                updateFromRecord(record)
            }
        }
    }

    private val recordSource = object : ListenableSource {
        override fun getRecordSource() = baseMktFields

        override fun onRecord(record: Record) {
            super.onRecord(record)
            // Updates are ignored until contract details arrive. After that the listener removes
            // itself, so the classification below runs only once for the record.
            if (record.contractDetails() == null) return
            record.removeListener(this, true)
            // For example, a stock gives true and is scheduled for display. A security type not in
            // the set stays false.
            val requiresRefresh = SecType.fromCode(record.secType()) in mktDataStatusTypes
            postToWorker {
                // Re-putting an existing key keeps its original position in the LinkedHashMap, so
                // page order is preserved.
                synchronized(pendingRecords) { pendingRecords[record] = requiresRefresh }
                if (requiresRefresh) {
                    scheduleRefresh()
                }
            }
        }
    }

    private var rowLimit = 20

    var selectedPage: CloudQuote? = null

    /**
     * Insertion order follows the page's conid order, so take(rowLimit) keeps the first ready
     * records in page order.
     */
    val pendingRecords = LinkedHashMap<Record, Boolean>()

    fun refreshRecords() {
        postToWorker {
            reloadRecords(this@TradeLaunchpadSubscription)
        }
    }

    fun hasSelectionChanged() = selectedPage?.let {
        // The conids are compared in order, so a reordered page also counts as changed. Without a
        // selected page the result is false.
        synchronized(pendingRecords) { pendingRecords.keys.map { it.conid() } } != it.conids()
    } ?: false

    fun scheduleRefresh() {
        // purge only removes cancelled tasks, so tasks already scheduled still run. Several calls
        // in quick succession each lead to an applyFilters pass.
        refreshTimer.purge()
        refreshTimer.schedule(object : TimerTask() {
            override fun run() {
                refreshTask.run()
            }
        }, 100)
    }

    fun getRecordsToShow(): List<Record> {
        // For example, 30 pending records with 25 ready and rowLimit = 20 return the first 20
        // ready records in page order.
        return synchronized(pendingRecords) { pendingRecords.filter { it.value }.map { it.key }.take(rowLimit) }
    }

    fun dropFilteredRecords() {
        // Both listeners are removed from each record. A record is kept for sending if either
        // removal succeeded.
        synchronized(pendingRecords) { ArrayList(pendingRecords.keys) }.mapNotNull { currentRecord ->
            val fromRecordSource = applyFilter(currentRecord, recordSource)
            val fromUpdateSource = applyFilter(currentRecord, updateSource)
            if (fromRecordSource == null && fromUpdateSource == null) null else currentRecord
        }.run {
            submitRecords(this)
        }
        // Clearing happens after the lock is released and the listeners are detached, leaving an
        // empty map for the next reload.
        synchronized(pendingRecords) { pendingRecords.clear() }
    }

    fun loadSelectedPage() {
        // With no stored pages, selectedPage keeps its current value.
        with(WatchlistToCcpStorageMgr.getPagesFromLocalStorage(QuotePageType.WATCHLIST)) {
            if (isNotEmpty()) {
                val persistentStorage = UserPersistentStorage.getInstance()
                val lastVisitedPageId = persistentStorage?.getLastVisitedPageId()
                // The last visited id is matched against displayName first, then name, and
                // otherwise the first page is used. The chosen page's displayName is then stored
                // as the new last visited id.
                selectedPage = firstOrNull {
                    StringUtils.areEqual(lastVisitedPageId, it.displayName())
                } ?: firstOrNull {
                    StringUtils.areEqual(lastVisitedPageId, it.name())
                } ?: this[0]
                persistentStorage?.setLastVisitedPageId(selectedPage?.displayName())
            }
        }
    }

    fun setRowLimit(newLimit: Int = 20) {
        // Setting the same limit again does not trigger a reload.
        if (rowLimit != newLimit) {
            rowLimit = newLimit
            refreshRecords()
        }
    }

    fun reloadSelection() {
        loadSelectedPage()
        refreshRecords()
    }

    fun getSelectedPageId(): String? {
        return selectedPage?.name()
    }

    private fun submitRecords(records: List<Record>) {
        // An empty list is not sent.
        if (records.isNotEmpty()) {
            ConnectionController.getInstance().sendRecordList(records)
        }
    }

    /**
     * Adds the specified listener to a record.
     *
     * @param record the record to listen to
     * @param source the listener to add
     * @return the record if the listener was added, or null otherwise
     */
    private fun filterRecord(record: Record, source: ListenableSource): Record? {
        return if (!record.addListener(source, true)) {
            null
        } else {
            record
        }
    }

    /**
     * Removes the specified listener from a record.
     *
     * @param record the record to stop listening to
     * @param source the listener to remove
     * @return the record if the listener was removed, or null otherwise
     */
    private fun applyFilter(record: Record, source: ListenableSource): Record? {
        return if (!record.removeListener(source, true)) {
            null
        } else {
            record
        }
    }


    override fun notifyUpdated() {
        super.notifyUpdated()
        // The fragment is updated on the UI thread because applyFilters calls this from the
        // worker.
        postToUi {
            updateFragment(this)
        }
    }

    override fun onSubscribe() {
        reloadSelection()
    }

    override fun bindFragment(fragment: SubscribedFragment) {
        super.bindFragment(fragment)
        // If the page changed while the fragment was unbound, everything is reloaded; otherwise
        // only a refresh is scheduled against the existing records.
        if (hasSelectionChanged()) {
            reloadSelection()
        } else {
            scheduleRefresh()
        }
    }

    override fun onUnsubscribe() {
        // Unsubscribing detaches the listeners and empties pendingRecords.
        dropFilteredRecords()
    }

    override fun onDestroy(activity: Activity?) {
        // Cancelled on the worker, after any refresh that a record posted before destroy.
        postToWorker { refreshTimer.cancel() }
        super.onDestroy(activity)
    }
}
