/*
 * Fetches partition descriptions as JSON over the REST API and keeps them in a process-wide map
 * keyed by partition id. loadPartitionData() answers from the map when the entry is still fresh.
 * Otherwise it sends an SSO request, and that request's callback parses the body, stores the
 * result with the current time and passes it to the caller. Stale entries are dropped lazily on
 * lookup, or all together by removeExpired().
 */
package app.zentator

import android.content.Context
import app.webservice.BaseCallback
import app.webservice.CancellableTask
import app.webservice.ResultCallbackAdapter
import control.LinksCache
import sso.request.HttpRequestExecutorProvider
import ssoserver.RestWebAppSsoParamsMgr
import cqe.BaseHttpCallbackResult
import cqe.HttpCallback
import text.StringUtils
import utils.Logger2
import utils.ResultCallback
import java.util.Calendar
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

// In-memory cache of IA partition data; entries created before the daily cutoff are treated as expired.
object PartitionCache {
    /**
     * Used only when no rest_api link with a non-empty resolved URL is available.
     */
    private const val BASE_URL = "https://portal.example/"
    private const val PATH_PREFIX = "tws.proxy/impact/model/"
    /**
     * Entries are stored under the id field of the parsed response, while getFreshPartitionData
     * looks them up by the requested partition id.
     */
    private val cache = HashMap<String, CacheEntry>()

    class CacheEntry(private val creationDate: Date, val data: PartitionData) {
        // An entry counts as expired only if it was created strictly before the cutoff. With a
        // cutoff of 23:00 yesterday, an entry from 22:59 yesterday is expired and one from 23:00
        // yesterday is not.
        fun isExpired(invalidationDate: Date): Boolean {
            return creationDate.before(invalidationDate)
        }
    }

    fun getPartitionData(partitionId: String): PartitionData? {
        return cache[partitionId]?.data
    }

    /**
     * Malformed JSON throws JSONException from the JSONObject default. A missing key gives an
     * empty string through optString, so fields are never null.
     */
    class PartitionData(
        jsonString: String,
        val json: JSONObject = JSONObject(jsonString),
        val id: String = json.optString("id"),
        val name: String = json.optString("name"),
        private val description: String = json.optString("description"),
        val iconURL: String = json.optString("icon"),
        private val url: String = json.optString("url"),
        val managerName: String = json.optString("managerName"),
        val fee: String = json.optString("fee"),
        val riskScore: String = json.optString("riskScore"),
        val positionCount: String = json.optString("position_count"),
        val lastRebalance: String = json.optString("rebalance"),
    ) {
        companion object {
            @JvmStatic
            fun parse(jsonString: String): PartitionData {
                return PartitionData(jsonString)
            }
        }
    }

    // Today's cutoff time, or yesterday's if today's has not been reached yet
    private val cutoffDate: Date
        get() {
            val now = Calendar.getInstance()
            val cal = Calendar.getInstance()
            cal[Calendar.HOUR_OF_DAY] = CUTOFF_HOUR
            cal[Calendar.MINUTE] = 0
            cal[Calendar.SECOND] = 0
            cal[Calendar.MILLISECOND] = 0
            // At 10:00 the candidate is 23:00 today, which is still ahead, so it moves back to
            // 23:00 yesterday. At 23:30 it stays at 23:00 today.
            if (cal.after(now)) cal.add(Calendar.DAY_OF_YEAR, -1)
            return cal.time
        }

    fun loadPartitionData(context: Context, partitionId: String, callback: ResultCallback<Any?>) {
        // On a cache hit, the callback runs synchronously on the caller's thread. Otherwise it
        // runs later, from the request callback.
        val freshPartitionData = getFreshPartitionData(partitionId)
        if (freshPartitionData != null) {
            callback.onSuccess(freshPartitionData)
        } else {
            val restApiLink = LinksCache.getInstance().getFirstLink("rest_api")
            val baseUrl = if (restApiLink != null && StringUtils.isNotEmpty(restApiLink.resolvedUrl)) {
                restApiLink.resolvedUrl
            } else {
                BASE_URL
            }
            // The prefix is appended directly, so the base URL must end with a slash, as BASE_URL
            // does.
            val restUrl = baseUrl + PATH_PREFIX + partitionId
            val request = PartitionDataRequest(restUrl, callback)
            Logger2.log("Requesting ZentaTorData for $partitionId", true)
            RestWebAppSsoParamsMgr.sendRequest(context, RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, request)
        }
    }

    private val CUTOFF_HOUR = 23

    private fun getFreshPartitionData(partitionId: String): PartitionData? {
        val entry = cache[partitionId]
        if (entry == null) return null
        // A stale entry is removed as soon as it is read, so a later call will go back to the
        // network.
        return if (entry.isExpired(cutoffDate)) {
            cache.remove(partitionId)
            null
        } else entry.data
    }


    fun removeExpired() {
        val date = cutoffDate
        // Removing through the entries view deletes the entries from the map itself, using one
        // cutoff computed for the whole pass.
        cache.entries.removeAll { it.value.isExpired(date) }
    }

    class PartitionDataRequest(url: String, callback: ResultCallback<Any?>) :
        CancellableTask(
            "ZentaTorDataRequest",
            url,
            null,
            null,
            ResultCallbackAdapter(callback),
            HttpRequestExecutorProvider.RequestType.IA_PARTITION
        ) {
        override fun createCallback(callbackOfTheWholeRequest: ResultCallback<Any?>): HttpCallback {
            return object : BaseCallback("ZentaTorDataSSOCallback", callbackOfTheWholeRequest, this@PartitionDataRequest) {
                override fun isCancelled(): Boolean {
                    return true
                }

                /**
                 * The base processing runs first, and only then is the body parsed and cached.
                 */
                override fun processResult(result: BaseHttpCallbackResult) {
                    super.processResult(result)
                    try {
                        val data = PartitionData(result.body)
                        // The creation time is when the response arrives, not when it was
                        // requested.
                        cache[data.id] = CacheEntry(Date(), data)
                        callback.onSuccess(data)
                        Logger2.debug("Received JSON: ${result.body}")
                    } catch (e: JSONException) {
                        // On a parse failure nothing is cached, and the failure message includes
                        // the raw response body.
                        callback.onFailure("Service response (" + result.body + ") processing error: " + e.message)
                    }
                }
            }
        }
    }
}
