/*
 * Keeps per-user counters, each with a count and a processed flag, in one JSON object that is
 * stored as a string in user storage and cached in memory after the first read. Each public call
 * loads that object and lets a CounterType read or change its own entry; calls that change it then
 * write the whole object back as a string. With no user storage, reads return defaults and changes
 * are dropped. clearCache makes the next call parse storage again.
 */
package atws.shared.app

import atws.shared.persistent.PersistentStorage
import atws.shared.persistent.UserPersistentStorage
import control.ConnectionController
import org.json.JSONException
import org.json.JSONObject
import text.StringUtils
import utils.Logger2

object CounterMgr {
    /**
     * Shared by all calls: loadCounters fills it, and changes are made on it directly before being
     * saved.
     */
    private var cache: JSONObject? = null

    /**
     * Each constant owns one entry of the root object, keyed by counterName, of the form {p:
     * processed flag, v: count}, and maximumValue caps v.
     */
    enum class CounterType (val counterName: String, val maximumValue: Int) {

        LOGIN("LOGIN_COUNTER", Int.MAX_VALUE) {
            override fun reset(root: JSONObject, storage: PersistentStorage) {
                super.reset(root, storage)
                // LOGIN also clears the feedback-shown flag, so the feedback prompt can come again.
                storage.setFeedbackShown(false)
            }
        },
        ORDER_SUBMIT("ORDER_SUBMIT_COUNTER", 6) {
            // ORDER_SUBMIT records the controller's isRoSwitchPending value as its processed flag,
            // while LOGIN records false through the default increase.
            override fun increase(root: JSONObject) = increase(root, ConnectionController.getInstance().isRoSwitchPending())
        };

        open fun increase(root: JSONObject) = increase(root, false)

        /**
         * Changes only an existing entry; with no entry it does nothing and creates none.
         */
        fun processed(root: JSONObject, processed: Boolean) {
            val counterRoot = root.optJSONObject(counterName) ?: return
            counterRoot.put(PROCESSED, processed)
        }

        /**
         * A missing entry starts at 1. Otherwise the flag is always written, but the count grows
         * only while it stays within maximumValue. For example, ORDER_SUBMIT at 6 gives 7, which
         * exceeds 6, so the count stays 6.
         */
        fun increase(root: JSONObject, processed: Boolean) {
            val counterRoot = root.optJSONObject(counterName)
            if (null == counterRoot) {
                registerNew(root, processed)
                return
            }
            counterRoot.put(PROCESSED, processed)

            // getInt throws JSONException if a stored entry has no integer v.
            val newValue = counterRoot.getInt(VALUE) + 1
            if (maximumValue >= newValue) {
                counterRoot.put(VALUE, newValue)
            }
        }

        fun processed(root: JSONObject): Boolean {
            // A counter that was never registered counts as processed.
            return root.optJSONObject(counterName)?.optBoolean(PROCESSED) ?: true
        }

        fun count(root: JSONObject): Int {
            // A counter that is absent counts as 0.
            return root.optJSONObject(counterName)?.optInt(VALUE) ?: 0
        }

        @Throws(JSONException::class)
        fun registerNew(root: JSONObject, processed: Boolean): JSONObject {
            val counterRoot = JSONObject()
            counterRoot.put(PROCESSED, processed)
            counterRoot.put(VALUE, 1)
            root.put(counterName, counterRoot)
            return counterRoot
        }

        /**
         * Removing the entry means the next increase registers it again at 1.
         */
        open fun reset(root: JSONObject, storage: PersistentStorage) {
            root.remove(counterName)
        }

        companion object {
            private const val PROCESSED = "p"
            private const val VALUE = "v"
        }
    }

    /**
     * Return counter for specified type.
     *
     * @param counterType counter type
     * @return counterType value
     */
    @JvmStatic
    fun countOf(counterType: CounterType): Int {
        val userPersistentStorage = UserPersistentStorage.getInstance()
        // Without user storage the count is 0.
        return userPersistentStorage?.let { counterType.count(loadCounters(it)) } ?: 0
    }

    /**
     * Increase counter for specified type.
     */
    @JvmStatic
    fun increment(counterType: CounterType) {
        val userPersistentStorage = UserPersistentStorage.getInstance() ?: return
        val jsonObject = loadCounters(userPersistentStorage)
        counterType.increase(jsonObject)
        userPersistentStorage.setCounters(jsonObject.toString())
    }

    /**
     * Set processing status for specified counter.
     */
    @JvmStatic
    fun recordProcessed(counterType: CounterType, processed: Boolean) {
        val userPersistentStorage = UserPersistentStorage.getInstance() ?: return
        val jsonObject = loadCounters(userPersistentStorage)
        counterType.processed(jsonObject, processed)
        userPersistentStorage.setCounters(jsonObject.toString())
    }

    /**
     * Return report status of requested counter.
     */
    @JvmStatic
    fun isProcessed(counterType: CounterType): Boolean {
        val userPersistentStorage = UserPersistentStorage.getInstance()
        // Without user storage this reports true, matching the default for a missing counter.
        return userPersistentStorage?.let { counterType.processed(loadCounters(it)) } ?: true
    }

    /**
     * clean cache
     */
    @JvmStatic
    fun clearCache() {
        cache = null
    }

    /**
     * Reset counter
     */
    @JvmStatic
    fun reset(counterType: CounterType) {
        val userPersistentStorage = UserPersistentStorage.getInstance() ?: return
        val jsonObject = loadCounters(userPersistentStorage)
        counterType.reset(jsonObject, userPersistentStorage)
        userPersistentStorage.setCounters(jsonObject.toString())
    }

    /**
     * Empty stored text yields an empty object. Unparsable text is logged and replaced by an empty
     * object, which is cached and overwrites the stored text on the next save.
     */
    private fun loadCounters(userPersistentStorage: PersistentStorage): JSONObject {
        var result = cache
        if (result == null) {
            val countersJsonString = userPersistentStorage.counters()
            try {
                result = if (StringUtils.isNotEmpty(countersJsonString)) {
                    JSONObject(countersJsonString)
                } else {
                    JSONObject()
                }
                cache = result
            } catch (e: JSONException) {
                Logger2.logException(e)
                result = JSONObject()
                cache = result
            }
        }
        return result
    }
}
