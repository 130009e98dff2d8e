/*
 * Builds JSON event records about trade list requests and sends each through the current
 * controller's order cache logEvent. Every record carries success as the string "true" or "false",
 * and booleans are stored as strings too, while periods, counts and times stay numeric.
 */
package app.trades.state

import control.ConnectionController
import org.json.JSONException
import org.json.JSONObject
import trades.FilteringField

object TradeFeedbackLogger {
@JvmStatic
fun logFilteringApplied(tradePeriod: Int, filteringField: FilteringField) {
    val reqResult = JSONObject()
    reqResult.put("success", "true")
    reqResult.put("dateRange", tradePeriod)
    reqResult.put("filteringField", filteringField.code)
    ConnectionController.controller().orderCache.logEvent(reqResult)
}

@JvmStatic
fun logCancelRequestFailed(period: Int, singleAccount: Boolean, cancelShown: Boolean, requestCancelTime: Long) {
    val reqResult = JSONObject()
    reqResult.put("success", "false")
    reqResult.put("dateRange", period)
    reqResult.put("singleAccount", singleAccount.toString())
    reqResult.put("cancelShown", cancelShown.toString())
    reqResult.put("requestCancelTime", requestCancelTime)
    ConnectionController.controller().orderCache.logEvent(reqResult)
}

@JvmStatic
fun logRequestError(errorMessage: String, singleAccount: Boolean, requestTime: Long) {
    val reqResult = JSONObject()
    reqResult.put("success", "false")
    reqResult.put("errorMessage", errorMessage)
    reqResult.put("singleAccount", singleAccount.toString())
    reqResult.put("requestResponseTime", requestTime)
    ConnectionController.controller().orderCache.logEvent(reqResult)
}

@JvmStatic
fun logLeaveRequestFailed(period: Int, singleAccount: Boolean, requestTime: Long) {
    val reqResult = JSONObject()
    reqResult.put("success", "false")
    reqResult.put("dateRange", period)
    reqResult.put("singleAccount", singleAccount.toString())
    reqResult.put("requestLeaveTime", requestTime)
    ConnectionController.controller().orderCache.logEvent(reqResult)
}

@Throws(JSONException::class)
@JvmStatic
fun logTradesLoaded(period: Int, singleAccount: Boolean, requestTime: Long, notAffiliatedCount: Int, contentLength: String?, hasMore: Boolean) {
    val reqResult = JSONObject()
    reqResult.put("success", "true")
    reqResult.put("dateRange", period)
    reqResult.put("singleAccount", singleAccount.toString())
    reqResult.put("requestResponseTime", requestTime)

    reqResult.put("tradesCount", notAffiliatedCount)
    if (contentLength != null) {
        try {
            reqResult.put("contentLength", Integer.parseInt(contentLength))
        } catch (e: NumberFormatException) {
        }
    }
    reqResult.put("hasMore", hasMore.toString())
    ConnectionController.controller().orderCache.logEvent(reqResult)
}
}
