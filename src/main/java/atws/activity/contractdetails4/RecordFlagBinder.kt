/*
 * Connects one market-data Record to at most one contract-details fragment. subscribe and
 * unsubscribe add and remove the callback on the record, and send a record update to the
 * connection only when that call returns true. The callback supplies market and portfolio flags
 * from the FlagProvider and posts each record change to the attached fragment on the UI thread.
 * attachFragment pushes the current record at once, and detachFragment stops later pushes.
 * Subclasses can change how updates are delivered by overriding updateFragment.
 */
package atws.activity.contractdetails4

import androidx.annotation.CallSuper
import control.ConnectionController
import control.MktDataChangesSet
import control.Record
import control.RecordListener2
import app.marketdata.IntFlags
import portfolio.PartitionFlags

open class RecordFlagBinder(
    val record: Record,
    val flagProvider: FlagProvider
) {
    var fragment: ContractDetails4Fragment? = null
        private set

    /**
     * Wraps fixed flags in a FlagProvider. A null partitionFlags yields a new default
     * PartitionFlags on each read.
     */
    @JvmOverloads
    constructor(record: Record, mktFlags: IntFlags, partitionFlags: PartitionFlags? = null)
            : this(record, object : FlagProvider {
        override val marketFlags: IntFlags
            get() = mktFlags
        override val portfolioAccount: PartitionFlags
            get() = partitionFlags ?: PartitionFlags()
    })

    val callback = object : RecordListener2 {

        // Portfolio flags are offered only while the portfolio is subscribed; otherwise a default
        // PartitionFlags is returned.
        override fun getPortfolioAccount(): PartitionFlags {
            return if (ConnectionController.getInstance().subscriptionManager.isPortfolioSubscribed) {
                flagProvider.portfolioAccount
            } else PartitionFlags()
        }

        override fun getMarketFlags(): IntFlags {
            return flagProvider.marketFlags
        }

        override fun onRecordChanged(record: Record, changedFields: MktDataChangesSet?) {
            fragment?.activityIfSafe?.runOnUiThread {
                // The fragment is read again inside the posted block, so a detach that happens
                // before the block runs drops the update.
                fragment?.apply {
                    updateFragment(this, record, changedFields)
                }
            }
        }
    }

    fun record(): Record = record

    /** The listener the record reports its changes to. */
    fun recordListener(): RecordListener2 = callback

    @CallSuper
    fun attachFragment(frag: ContractDetails4Fragment?) {
        fragment = frag
        frag?.let { updateFragment(it, record, null) }
    }

    open fun subscribe() {
        if (record.addListener(callback, true)) {
            ConnectionController.getInstance().sendRecordUpdate(record)
        }
    }

    @CallSuper
    fun detachFragment() {
        fragment = null
    }

    open fun unsubscribe() {
        if (record.removeListener(callback, true)) {
            ConnectionController.getInstance().sendRecordUpdate(record)
        }
    }

    open fun updateFragment(fragment: ContractDetails4Fragment, record: Record, changedFields: MktDataChangesSet?) {
        fragment.updateFromRecordUi(record, changedFields)
    }

    interface FlagProvider {
        val marketFlags: IntFlags
        val portfolioAccount: PartitionFlags
    }
}
