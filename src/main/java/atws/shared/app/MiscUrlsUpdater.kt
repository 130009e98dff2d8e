/*
 * Requests the misc URL map from a REST endpoint, optionally filtered by aliases, and hands the
 * decoded key-to-URL pairs to a MiscUrls.Callback. The request carries the app version and build
 * type. On success AppConfig stores the update time and sets the REST sync flag, and on failure
 * the flag is cleared. The callback gets onUrls then onSuccess on success, and only onFailure on
 * failure.
 */
package atws.shared.app

import atws.shared.persistent.AppConfig
import control.AllowedFeatures
import control.ConnectionController
import miscurls.MiscUrls
import org.json.JSONObject
import rest.RestApiAccess
import rest.RestApiTask
import utils.Logger2
import utils.MacAddressProvider
import utils.ResultCallback
import utils.UrlParams

/**
 * RestAPI based implementation of the Misc URLs API.
 */
object MiscUrlsUpdater {
    @JvmStatic
    fun updateMiscUrls(callback: MiscUrls.Callback, vararg aliases: String) {
        // Despite its name, this map is passed as the headers argument of the request.
        val requestParams = HashMap<String, String>().apply {
            val appVersion = MacAddressProvider.getInstance().getVersion()
            put("version", appVersion)
            // gt is checked first, so it wins over impact when both flags hold.
            put("buildType", when {
                AllowedFeatures.isGlobalTrader() -> "gt"
                AllowedFeatures.isImpactNotGlobal() -> "impact"
                else -> "android"
            })
            if (ConnectionController.isDebugBuild()) {
                put("whiteBrandingStyle", "Broker App")
            }
        }
        val resultCallback = object : ResultCallback<ByteArray> {
            override fun fail(error: String?) {
                Logger2.logError("MiscUrlsAPI.updateMiscUrls failed to update Misc URLs. Reason: '$error'")
                AppConfig.instance.setMiscUrlsRestSync(false)
                callback.onFailure()
            }

            override fun done(result: ByteArray) {
                // Kotlin's String(ByteArray) decodes the bytes as UTF-8.
                val res = String(result)
                if (Logger2.isDebugEnabled() || AppFlags.isVerboseLogging()) {
                    Logger2.log("MiscUrlsAPI.updateMiscUrls Misc urls updated: $res")
                }
                // A body that is not a JSON object throws here, before onUrls, so neither the
                // update time nor the sync flag is written.
                val jo = JSONObject(res)
                // Each top-level key becomes one map entry with its value read as a string.
                val data = jo.keys().asSequence().associate { it to jo.getString(it) }
                callback.onUrls(data)
                AppConfig.instance.setMiscUrlsUpdateTime(System.currentTimeMillis())
                AppConfig.instance.setMiscUrlsRestSync(true)
                callback.onSuccess()
            }
        }
        val restAPIAccess = RestApiAccess.getInstance()
        val stringBuilder = StringBuilder(MISC_URLS_URL)
        // Each alias is appended as its own alias parameter; with no aliases the base URL is used
        // unchanged.
        for (alias in aliases) {
            UrlParams.appendParam(stringBuilder, "alias", alias)
        }
        restAPIAccess.execute(MiscUrlsRequest(restAPIAccess, stringBuilder.toString(), requestParams), resultCallback)
    }

    /**
     * Passes null for the two middle RestApiTask arguments and the map as headers, and taskName
     * returns a fixed name for this task.
     */
    private class MiscUrlsRequest(
        requester: RestApiAccess,
        url: String,
        headers: Map<String, String>?,
    ) : RestApiTask(
        requester,
        url,
        null,
        null,
        headers
    ) {
        override fun taskName(): String {
            return "MiscUrlAPI.RestAPIAccessHTTPTask"
        }
    }

    private const val MISC_URLS_URL = "https://api.broker.example/tws.proxy/url-delivery/urls"
}
