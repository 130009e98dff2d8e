/*
 * Drives the trade launchpad screen on top of the recurring portfolio subscription. When the
 * portfolio has no records, it requests a contracts list and turns up to five entries into
 * records. getRecords returns these, so the same list shows popular instruments instead.
 * updateView tells the fragment which of the two lists it is showing. onResume registers the
 * totals listener, loads the popular list and asks for trade links, and onPause undoes the
 * subscriptions. Fragment callbacks reach only a TwsTradeLaunchpadFragment host.
 */
package atws.activity.tradelaunchpad

import accessright.UarDataManager
import atws.activity.base.ActivityHost
import atws.activity.portfolio.PortfolioTotalsManager
import atws.activity.portfolio.RecurringPortfolioSubscription
import atws.impact.search.ContractsResponseHandler
import atws.impact.search.MostActiveOptionsSubscription
import atws.shared.activity.base.BaseSubscription
import atws.shared.app.BaseTwsPlatform
import app.contracts.ConidExchange
import app.contracts.ContractDetailsOpener
import app.contracts.ExpiryTypeFilterV
import control.ConnectionController
import control.Record
import app.links.LinksCallback
import app.marketdata.IntFlags
import app.marketdata.MarketDataField
import portfolio.Partition
import portfolio.PartitionAllocationDataAdapter
import text.StringUtils

class TradeLaunchpadSubscription2(
    key: BaseSubscription.SubscriptionKey
) : RecurringPortfolioSubscription(key) {
    /**
     * Totals are forwarded on the UI thread, and only while the host is a
     * TwsTradeLaunchpadFragment; with any other host they are dropped. It is added in onResume and
     * removed in onPause.
     */
    private val portfolioTotalsListener: PortfolioTotalsManager.PortfolioTotalsListener =
        object : PortfolioTotalsManager.PortfolioTotalsListener {
            override fun onPortfolioTotals(partition: Partition) {
                BaseTwsPlatform.runOnUiThread {
                    (
                        fragment() as? TwsTradeLaunchpadFragment?
                        )?.onPortfolioTotals(partition)
                }
            }
        }

    /**
     * The links map itself is not kept; a delivery only makes the fragment rebuild its toolbox,
     * and a failure is just logged.
     */
    private val linksListener: LinksCallback = object : LinksCallback {
        override fun onError(errorMsg: String?) {
            logger().err(".onSubscribe Failed to get links for trade. Reason: " + StringUtils.notNull(errorMsg))
        }

        override fun deliver(linksMap: Map<String, List<app.links.LinkItem>>) {
            BaseTwsPlatform.runOnUiThread { (fragment() as? TwsTradeLaunchpadFragment?)?.initToolbox() }
        }
    }

    /**
     * Holds the popular instruments shown when the portfolio is empty, filled once and capped at
     * MAX_POPULAR_INSTRUMENTS, then reused on later resumes.
     */
    private val recentRecords = mutableListOf<Record>()
    /**
     * Adds the trade launchpad field and the contract-details eligibility flags to the inherited
     * columns.
     */
    override fun createColumns(): IntFlags {
        val columns = super.createColumns().apply {
            add(MarketDataField.TRADE_LAUNCHPAD)
            addFlags(ContractDetailsOpener.buildEligibilityRules())
        }
        return columns
    }

    override fun getRecords(): List<Record> {
        val currentList = super.getRecords()
        // Falls back to the popular records: with no portfolio records and five popular ones, the
        // five popular records are returned.
        return currentList.takeIf { it.isNotEmpty() } ?: recentRecords
    }

    override fun updateView() {
        when (val control = fragment()) {
            is TwsTradeLaunchpadFragment -> {
                // Checks the inherited list directly, because getRecords() would report the
                // popular records as if they were recent.
                if (super.getRecords().isNotEmpty()) {
                    control.onRecentListUpdated()
                } else {
                    control.onPopularListUpdated()
                }
            }
        }
    }

    /**
     * A request goes out only while the popular list is empty; otherwise the existing records are
     * just subscribed again, since onPause unsubscribed them.
     */
    fun loadPopularInstruments() {
        if (recentRecords.isEmpty()) {
            val expiryTypeFilter = ExpiryTypeFilterV.createFilter()
            val contractsHandler = ContractsResponseHandler(
                object :
                    ContractsResponseHandler.InstrumentsListener {
                    override fun onError(errorMsg: String?) {
                        // Errors are ignored; the popular list stays empty.
                    }

                    override fun onInstrumentsReceived(instruments: ArrayList<MostActiveOptionsSubscription.ContractSearchItem>) {
                        runOnUiThread {
                            instruments.forEach {
                                // The cap is checked per instrument: if eight arrive, only the
                                // first five become records.
                                if (recentRecords.size < MAX_POPULAR_INSTRUMENTS) {
                                    ConnectionController.getInstance()
                                        .createRecord(ConidExchange(it.conidEx))
                                        .also(recentRecords::add)
                                }
                            }
                            // New records are subscribed before the fragment is told the popular
                            // list changed.
                            refreshRecordUpdates()
                            (
                                fragment() as? TwsTradeLaunchpadFragment
                                )?.onPopularListUpdated()
                        }
                    }
                }
            )
            ConnectionController.getInstance().sendMessage(expiryTypeFilter, contractsHandler)
        } else {
            refreshRecordUpdates()
        }
    }

    fun refreshRecordUpdates() {
        // Each record is subscribed with the inherited record listener; those for which subscribe
        // returns true are then passed to cancelRecords.
        recentRecords
            .filter { it.subscribe(recordListener, true) }
            .also { cancelRecords(it) }
    }

    fun removeRecordUpdates() {
        // Mirror of refreshRecordUpdates, unsubscribing the popular records so they stop updating
        // while paused.
        recentRecords
            .filter { it.unsubscribe(recordListener, true) }
            .also { cancelRecords(it) }
    }

    override fun onResume() {
        super.onResume()

        val atwsPortfolioTotalsTradeFlags = PartitionAllocationDataAdapter.ATWS_PORTFOLIO_TOTALS_TRADE_FLAGS

        // Totals are requested with the trade flags; the listener is removed again in onPause.
        PortfolioTotalsManager.addListener(portfolioTotalsListener, atwsPortfolioTotalsTradeFlags)

        // Popular instruments are loaded only for the launchpad fragment and only when there are
        // no recent records.
        if (fragment() is TwsTradeLaunchpadFragment && super.getRecords().isEmpty()) {
            loadPopularInstruments()
        }

        // Links are requested on every resume; the answer arrives through linksListener.
        UarDataManager.requestLinks("trade", linksListener)
    }

    override fun onFragmentAttached(fragment: ActivityHost) {
        super.onFragmentAttached(fragment)
        // Pushes the last known totals at once so the fragment need not wait for the next update;
        // nothing happens if none are known yet.
        PortfolioTotalsManager.getLastPartition()?.let {
            if (fragment is TwsTradeLaunchpadFragment) {
                fragment.onPortfolioTotals(it)
            }
        }
    }

    override fun onPause() {
        // Listeners and record subscriptions are released before the base class pauses.
        PortfolioTotalsManager.removeListener(portfolioTotalsListener)
        removeRecordUpdates()
        super.onPause()
    }

    companion object {
        private const val MAX_POPULAR_INSTRUMENTS = 5
    }
}
