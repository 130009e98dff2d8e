/*
 * Keeps one server subscription per account or allocation id and passes its updates to every
 * listener registered for that id. addListener and removeListener edit the listener sets, and they
 * unsubscribe and subscribe again when the wanted keys or the currency change. subscribe sends the
 * union of all listeners' keys with a command whose callback merges each update into a per-account
 * cache before delivering it. All writes to the three maps run inside AlertManager.post tasks,
 * while getCachedAccountRelatedDataForAccount reads the cache directly.
 */
package orders

import control.ConnectionController
import utils.AlertManager
import utils.Logger

enum class AccountRelatedDataManager {
    INSTANCE;

    private val logger = Logger("AccountRelatedDataManager")

    private val accountToListenerSetMap: MutableMap<String, MutableSet<AccountRelatedDataListener>> = linkedMapOf()
    private val accountToCurrencyMap: MutableMap<String, String> = linkedMapOf()
    /**
     * Last merged data per id; it is removed on unsubscribe, so the next update is not merged with
     * older figures.
     */
    private var accountToLastAccountRelatedData: MutableMap<String, AccountRelatedData> = linkedMapOf()

    private fun subscribe(accountOrAllocId: String) {
        val listenerList = accountToListenerSetMap[accountOrAllocId] ?: return
        val keySet = mutableSetOf<String>()
        for (listener in listenerList) {
            keySet.addAll(listener.keys)
        }
        // The request carries every key any listener wants, e.g. listeners with {a} and {a, b}
        // subscribe to {a, b}; the currency may be null.
        val request = AccountSubscribeRequest.createSubscribe(keySet, accountOrAllocId, accountToCurrencyMap[accountOrAllocId])
        val command = AccountRelatedDataCommand(object : AccountRelatedDataCallback {
            override fun onError(reason: String) {
                // The failure reaches whichever listeners are registered when the posted task
                // runs, not when the request was sent.
                logger.err("Failed to get account related data. Reason: $reason")

                AlertManager.post {
                    accountToListenerSetMap[accountOrAllocId]?.forEach {
                        it.processor.onError(reason)
                    }
                }
            }

            override fun onData(data: AccountRelatedData) {
                AlertManager.post {
                    // The previous cache, or null after clear or unsubscribe, goes to normalize
                    // with the update; the result is cached before listeners see it.
                    val normalizedData = AccountRelatedData.normalize(accountToLastAccountRelatedData[accountOrAllocId], data).also {
                        accountToLastAccountRelatedData[accountOrAllocId] = it
                    }
                    accountToListenerSetMap[accountOrAllocId]?.forEach {
                        it.processor.onData(normalizedData)
                    }
                }
            }
        })

        ConnectionController.getInstance().sendMessage(request, command)
    }

    private fun unsubscribe(accountOrAllocId: String) {
        accountToLastAccountRelatedData.remove(accountOrAllocId)
        // The stored currency is kept while listeners remain, so a resubscribe reuses it.
        if (accountToListenerSetMap[accountOrAllocId] == null) accountToCurrencyMap.remove(accountOrAllocId)

        val request = AccountSubscribeRequest.createUnsubscribe(accountOrAllocId)
        // Unsubscribe replies get no callback here.
        val command = AccountRelatedDataCommand(null)
        ConnectionController.getInstance().sendMessage(request, command)
    }

    fun addListener(accountOrAllocId: String?, currency: String?, listener: AccountRelatedDataListener) {
        accountOrAllocId ?: return

        AlertManager.post {
            var listeners = accountToListenerSetMap[accountOrAllocId]
            if (listeners == null) {
                listeners = mutableSetOf(listener)
                accountToListenerSetMap[accountOrAllocId] = listeners
            } else {
                listeners.add(listener)
            }

            // The keys of the other listeners are collected first, so any key the new listener
            // adds shows as a change.
            val subscriptionKeys = mutableSetOf<String>().apply {
                for (it in listeners) {
                    if (it != listener) {
                        addAll(it.keys)
                    }
                }
            }

            // For example, others hold {a, b} and the new listener wants {b, c}: c is new, so the
            // subscription is rebuilt.
            val keysChanged = subscriptionKeys.addAll(listener.keys)
            // A null currency counts as a change when one is stored, but it does not overwrite the
            // stored value.
            val currencyChanged = accountToCurrencyMap[accountOrAllocId] != currency
            currency?.let { accountToCurrencyMap[accountOrAllocId] = it }

            if (keysChanged || currencyChanged) {
                // With more than one listener an older subscription already exists and is
                // cancelled first; the first listener only subscribes.
                if (listeners.size > 1) {
                    unsubscribe(accountOrAllocId)
                }
                subscribe(accountOrAllocId)
            } else {
                // Nothing new to request, so the new listener gets the cached data at once, if
                // there is any.
                accountToLastAccountRelatedData[accountOrAllocId]?.let { listener.processor.onData(it) }
            }
        }
    }

    fun getCachedAccountRelatedDataForAccount(accountOrAllocId: String?): AccountRelatedData? =
        accountOrAllocId?.let { accountToLastAccountRelatedData[accountOrAllocId] }

    fun removeListener(accountOrAllocId: String?, listener: AccountRelatedDataListener) {
        accountOrAllocId ?: return
        AlertManager.post {
            val listeners = accountToListenerSetMap[accountOrAllocId] ?: return@post
            // These keys are collected before the removal, so they include the removed listener's
            // own keys.
            val subscriptionKeys = mutableSetOf<String>().apply {
                for (listener in listeners) {
                    addAll(listener.keys)
                }
            }
            listeners.remove(listener)

            if (listeners.isEmpty()) {
                accountToListenerSetMap.remove(accountOrAllocId)
                unsubscribe(accountOrAllocId)
            } else {
                // removeAll is true whenever the removed listener has any key in that set, and
                // then the remaining listeners are subscribed afresh.
                if (subscriptionKeys.removeAll(listener.keys)) {
                    unsubscribe(accountOrAllocId)
                    subscribe(accountOrAllocId)
                }
            }
        }
    }

    /**
     * Drops the cached data of every account (the accounts changed on the server): the next update
     * of each subscription is taken whole instead of merged with the old figures.
     */
    fun clear() {
        AlertManager.post {
            accountToLastAccountRelatedData.clear()
        }
    }

    /**
     * Forgets every listener, currency and cache locally; no unsubscribe request is sent.
     */
    fun reset() {
        AlertManager.post {
            accountToListenerSetMap.clear()
            accountToCurrencyMap.clear()
            accountToLastAccountRelatedData.clear()
        }
    }
}
