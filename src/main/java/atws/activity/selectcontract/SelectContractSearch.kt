/*
 * Extends the impact search subscription so that, when a conid is given, a Record for that
 * contract is subscribed alongside the search and shown as the active contract in
 * QuoteListContainerFragment. The record is handed to the fragment when it attaches. It is
 * subscribed after the base subscription and unsubscribed before it, and recordListener forwards
 * each update to the quote fragment.
 */
package atws.activity.selectcontract

import atws.activity.base.ActivityHost
import atws.impact.search.ImpactSearchSubscription
import atws.shared.activity.base.BaseSubscription
import app.marketdata.IntFlags
import app.marketdata.MarketDataField
import control.ConnectionController
import control.Record
import control.ListenableSource
import control.RecordListener
import text.StringUtils

class SelectContractSearch(key: BaseSubscription.SubscriptionKey, searchingForSymbol: Boolean, symbol: String?,
                           conid: String?,) : ImpactSearchSubscription(key, searchingForSymbol, symbol) {

    companion object {
        /**
         * Market data fields requested for the contract record through recordListener.
         */
        private val COLUMNS = IntFlags(
                MarketDataField.SYMBOL,
                MarketDataField.SEC_TYPE,
                MarketDataField.FIELD_19,
                MarketDataField.FIELD_478,
                MarketDataField.EXTERNAL_POSITION_HOLDER,
                MarketDataField.FIELD_17,
                MarketDataField.FIELD_15
        )
    }

    /**
     * Null when conid is null or empty, and then all of the record handling below is skipped.
     */
    private val record = when {
        StringUtils.isNotEmpty(conid) -> ConnectionController.instance().createRecordForConid(conid)
        else -> null
    }

    override fun onAttachFragment(fragment: ActivityHost) {
        super.onAttachFragment(fragment)
        record?.let {
            (fragment as? QuoteListContainerFragment)?.updateActiveContract(it)
        }
    }

    override fun subscribe() {
        super.subscribe()
        record?.let {
            // The record list is sent to the connection only when subscribe returns true;
            // unsubscribe follows the same rule.
            if (it.subscribe(recordListener, true)) {
                ConnectionController.instance().sendRecordList(listOf(it))
            }
        }
    }

    override fun unsubscribe() {
        record?.let {
            if (it.unsubscribe(recordListener, true)) {
                ConnectionController.instance().sendRecordList(listOf(it))
            }
        }
        super.unsubscribe()
    }

    private val recordListener = object : ListenableSource {
        override fun getRecordSource(): IntFlags {
            return COLUMNS
        }

        override fun onRecord(record: Record) {
            super.onRecord(record)
            (getQuoteFragment() as? QuoteListContainerFragment)?.updateActiveContract(record)
        }
    }

}
