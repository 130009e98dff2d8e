/*
 * Adds contracts to, or removes them from, the first watchlist of the active sync config, and
 * reports each outcome as a local broadcast carrying a message string. addContractsToWatchlist
 * handles one contract at a time through addOrRemoveContract, which syncs that watchlist first and
 * changes it inside the sync callback. The broadcast is one of three actions: changed (sent only
 * once the active config runs its ready callback), unchanged, or error when no result was
 * produced. Listeners subclass AddToWatchlistResultBroadcastReceiver and register on the same
 * LocalBroadcastManager the sender uses. The receiver then routes each message to a handler by its
 * action.
 */
package atws.impact.quotes

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import atws.app.R
import atws.shared.fenlemex.WatchlistToCcpStorageMgr
import atws.shared.persistent.QuotePagePersistentItem

import app.bridge.SubscriptionKeys

import contract.ContractSelector

import contracts.QuotePersistentItem

import app.resources2.ResourceStrings

import app.quotes.QuotePage

import utils.Logger2

import app.watchlist.sync.WatchlistSyncHelper

object ImpactQuotesUtils {

    /**
     * Extra key shared by sender and receiver; the receiver drops any intent without it, so every
     * send must set it.
     */
    internal const val ADD_TO_WL_MESSAGE_EXTRA = "atws.impact.quotes.MESSAGE_EXTRA"
    internal const val ADD_TO_WL_ERROR_ACTION = "atws.impact.quotes.ERROR_ACTION"
    internal const val ADD_TO_WL_CHANGED_ACTION = "atws.impact.quotes.WL_CHANGED_ACTION"
    internal const val ADD_TO_WL_UNCHANGED_ACTION = "atws.impact.quotes.WL_UNCHANGED_ACTION"

    /**
     * Sends LocalBroadcast messages
     */
    private fun sendActionBroadcast(action: String, message: String, manager: LocalBroadcastManager?) {
        // A null manager makes the whole call a silent no-op, with no broadcast and no error.
        manager?.sendBroadcast(Intent(action).apply {
            putExtra(ADD_TO_WL_MESSAGE_EXTRA, message)
        })
    }

    /**
     * Adds the contract to or removes it from the first watchlist and broadcasts the result.
     */
    fun addOrRemoveContract(contract: QuotePersistentItem, watchlist: ContractSelector.QuickAddToWatchlist, manager: LocalBroadcastManager?) {
        // Written inside the sync callback. Null means neither branch ran: for example, REMOVE for
        // a contract not in the list, or any selector value other than ADD or REMOVE. That case
        // ends in the error broadcast.
        var result: Pair<Boolean, String>? = null // result of watchlist modification
        val watchlists = WatchlistSyncHelper.getActiveConfig().allItems

        // With no watchlists configured nothing is synced or broadcast, so listeners get no reply
        // at all.
        if (watchlists.isNotEmpty()) {
            // Only the first watchlist is synced. All changes and notifications happen in this
            // callback, not before the method returns.
            WatchlistToCcpStorageMgr.syncWatchlistsThen(listOf(watchlists.first())) {
                // the first watchlist is the one being modified
                val curWatchlist: QuotePagePersistentItem = watchlists.first() as QuotePagePersistentItem
                val contractList = curWatchlist.allItems

                // remove from watchlist
                if (watchlist == ContractSelector.QuickAddToWatchlist.REMOVE) {
                    if (WatchlistSyncHelper.containsItemIn(contract, contractList)) {
                        result = removeContractFromList(contract, curWatchlist)
                    }
                }
                // add to watchlist
                if (watchlist == ContractSelector.QuickAddToWatchlist.ADD && result == null) {
                    result = addContractToList(contract, curWatchlist)
                }

                // Flags the quotes subscription as modified whatever the outcome, including
                // unchanged and error, when a subscription exists.
                SubscriptionKeys.getQuotesSubscription()?.scannerModified = true
                // notification about changes
                result?.let {
                    // A real change goes through postChangedMessage. A refused change (full list
                    // or duplicate) is reported right away as unchanged.
                    if (it.first) {
                        postChangedMessage(it.second, manager)
                    } else {
                        sendActionBroadcast(ADD_TO_WL_UNCHANGED_ACTION, it.second, manager)
                    }
                } ?: run {
                    // Error text is a fixed resource string; it does not name the contract.
                    sendActionBroadcast(ADD_TO_WL_ERROR_ACTION, ResourceStrings.getString(R.string.IMPACT_ERROR_IN_WATCHLIST_OPERATION), manager)
                }
            }
        }
    }

    /**
     * Add to and remove from the quick add watchlist.
     */
    @JvmStatic
    fun addContractsToWatchlist(contractList: List<QuotePersistentItem>, quickAddToWatchlist: ContractSelector.QuickAddToWatchlist, manager: LocalBroadcastManager?) {
        // Each contract is synced and broadcast separately, so a list of three contracts yields up
        // to three messages.
        for (contract: QuotePersistentItem in contractList) {
            addOrRemoveContract(contract, quickAddToWatchlist, manager)
        }
    }


    private fun postChangedMessage(message: String, manager: LocalBroadcastManager?) {
        // Waits for the active config's ready callback, so a changed message may arrive later than
        // unchanged or error messages sent for other contracts.
        WatchlistSyncHelper.getActiveConfig().runWhenReady {
            broadcastChangedMessage(message, manager)
        }
    }

    private fun broadcastChangedMessage(message: String, manager: LocalBroadcastManager?) {
        sendActionBroadcast(ADD_TO_WL_CHANGED_ACTION, message, manager)
    }


    /**
     * Add contract to list
     *
     * @param contract - contract to add
     * @param list    - list to add
     *
     * @return modification result (true, if modified; false otherwise) and modification comment (e.g. TICKER already in WL)
     */
    private fun addContractToList(contract: QuotePersistentItem, list: QuotePagePersistentItem): Pair<Boolean, String> {
        val contracts = list.allItems
        // Capacity is checked before duplicates. If maxRows were 50 and the list held 50 items, 51
        // > 50 gives "full", even for a contract already in the list.
        if (contracts.size + 1 > QuotePage.maxRows) {
            return Pair(false, ResourceStrings.getString(R.string.IMPACT_ADD_WATCHLIST_FULL))
        } else if (WatchlistSyncHelper.containsItemIn(contract, contracts)) {
            return Pair(false, String.format(ResourceStrings.getString(R.string.IMPACT_ADD_WATCHLIST_ALREADY_IN_LIST), contract.symbol))
        } else {
            // not in list, simply add
            contracts.add(contract)
            // The symbol is formatted into the localized template, which is the text receivers
            // get.
            return Pair(true, String.format(ResourceStrings.getString(R.string.IMPACT_ADDED_CONTRACT_TO_WATCHLIST), contract.symbol))
        }
    }


    /**
     * Remove contract from list
     *
     * @param contract - contract to remove
     * @param list    - list to remove from
     *
     * @return modification result (true, if modified; false otherwise) and modification comment (e.g. TICKER in WL)
     */
    private fun removeContractFromList(contract: QuotePersistentItem, list: QuotePagePersistentItem): Pair<Boolean, String> {
        // The caller has already confirmed the contract is in the list, so this always reports a
        // change.
        WatchlistSyncHelper.removeItem(contract, list)
        return Pair(true, String.format(ResourceStrings.getString(R.string.IMPACT_CONTRACT_REMOVED_FROM_WATCHLIST), contract.symbol))
    }


    /**
     * Routes the three result actions to abstract handlers. Subclasses must register with the same
     * manager instance the sender uses.
     */
    abstract class AddToWatchlistResultBroadcastReceiver : BroadcastReceiver() {

        protected abstract fun onError(message: String)

        protected abstract fun onChanged(message: String)

        protected abstract fun onUnchanged(message: String)

        /**
         * The filter built here lets only the three result actions reach onReceive.
         */
        fun register(broadcastManager: LocalBroadcastManager) {
            broadcastManager.registerReceiver(this, createIntentFilter())
        }

        fun unregister(broadcastManager: LocalBroadcastManager) {
            // Should be paired with register on the same manager so the receiver does not keep
            // getting broadcasts.
            broadcastManager.unregisterReceiver(this)
        }

        /**
         * @return intent filter with WL_CHANGED_ACTION, WL_UNCHANGED_ACTION and ERROR_ACTION actions.
         */
        private fun createIntentFilter(): IntentFilter {
            val iFilter = IntentFilter()
            iFilter.addAction(ADD_TO_WL_UNCHANGED_ACTION)
            iFilter.addAction(ADD_TO_WL_CHANGED_ACTION)
            iFilter.addAction(ADD_TO_WL_ERROR_ACTION)
            return iFilter
        }

        override fun onReceive(c: Context?, intent: Intent?) {
            // A null intent also yields a null message, so both cases fall into the
            // missing-message log below.
            val message: String? = intent?.getStringExtra(ADD_TO_WL_MESSAGE_EXTRA)
            if (message != null) {
                when (intent?.action) {
                    ADD_TO_WL_UNCHANGED_ACTION -> onUnchanged(message)
                    ADD_TO_WL_CHANGED_ACTION -> onChanged(message)
                    ADD_TO_WL_ERROR_ACTION -> onError(message)
                    else -> {
                        // Unmatched actions are only logged; no handler is called.
                        Logger2.log("AddToWL broadcast is received, with unknown action = " + intent?.action + ". It should not happen. Broadcast is dropped.")
                    }
                }
            } else {
                Logger2.log("AddToWL broadcast is received, but Message or the whole Intent is missing. It should not happen. Broadcast is dropped.")
            }
        }
    }


    /**
     * Sends all three outcomes to one onResult handler, for callers that only show the message
     * text.
     */
    abstract class SimpleAddToWatchlistResultBroadcastReceiver : AddToWatchlistResultBroadcastReceiver() {

        protected abstract fun onResult(message: String)

        override fun onError(message: String) {
            onResult(message)
        }

        override fun onChanged(message: String) {
            onResult(message)
        }

        override fun onUnchanged(message: String) {
            onResult(message)
        }
    }

}
