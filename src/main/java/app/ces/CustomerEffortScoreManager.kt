/*
 * Keeps customer effort score survey configs keyed by their "ccid" and decides when a survey may
 * be shown. Configs come either from the built-in defaults in loadDefaultConfigs or from the
 * remote fetch in refreshConfigs, whose callback fills the same map on the platform thread. The
 * shared object state (configs, shown triggers, first trigger time and call count) lasts for the
 * process and is cleared only by reset. A config id is later turned into request JSON by
 * buildRequestParams for the web app that renders the survey.
 */
package app.ces

import android.content.Context
import androidx.fragment.app.FragmentManager
import atws.activity.customereffortscore.BaseCustomerEffortScoreBottomSheet
import atws.shared.activity.login.LanguageManager
import atws.shared.app.BaseTwsPlatform
import atws.shared.web.ImpactRemoteAPI
import control.AllowedFeatures
import control.LoginTelemetryManager
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject
import ssoserver.RestWebAppSsoParamsMgr
import utils.JsonUtils
import utils.Logger2
import utils.MacAddressProvider
import utils.ResultCallback

object CustomerEffortScoreManager {

    private val configs = mutableMapOf<String, JSONObject>()

    /**
     * Only key presence is read: markTriggered stores true and isPendingTrigger checks
     * containsKey.
     */
    private val shownTriggers = mutableMapOf<String, Boolean>()

    /**
     * -1 means shouldShow has not run yet; its first call stores the current time here.
     */
    private var firstTriggerTime = -1L
    private var triggerCount = 0

    fun reset() {
        configs.clear()
        shownTriggers.clear()
        firstTriggerTime = -1L
        triggerCount = 0
    }

    /**
     * Request parameters: timestamp, language, device, version and, when an id is given, the matching CES config.
     */
    fun buildRequestParams(configId: String? = null): JSONObject {
        return JSONObject().apply {
            put("sstm", System.currentTimeMillis())
            put("lang", LanguageManager.getAppLanguage())
            put("device", LoginTelemetryManager.buildAppIdentifier())
            put("version", MacAddressProvider.getInstance().deviceId)
            // getConfig returns null for an unknown id, and JSONObject.put with a null value
            // leaves "cesConfig" out of the request.
            configId?.let { put("cesConfig", getConfig(it)) }
        }
    }

    fun showIfNeeded(manager: FragmentManager) {
        // Impact builds never show the sheet, and because of the short-circuit shouldShow runs
        // only on other builds, so the call counter advances only there.
        if (!AllowedFeatures.isImpactBuild() && shouldShow()) {
            // This id is one of the keys put by loadDefaultConfigs.
            BaseCustomerEffortScoreBottomSheet.show("593637324", manager)
        }
    }

    fun getConfig(configId: String): JSONObject? {
        return configs[configId]
    }

    fun loadDefaultConfigs() {
        configs.apply {
            put(
                "367669969",
                JSONObject(
                    "{\"trigger\":{\"c\":\"\",\"e\":\"\"},\"question\":{\"tag\":\"place_an_order\",\"text\":\"It " +
                            "was easy to place an order.\"},\"aq\":\"MAX 3\",\"ccid\":\"367669969\"}"
                )
            )
            put(
                "367669982",
                JSONObject(
                    "{\"trigger\":{\"c\":\"\",\"e\":\"\"},\"question\":{\"tag\":\"add_scanner_to_watchlist\",\"text\":\"It " +
                            "was easy to add a new scanner to my watchlist.\"},\"aq\":\"MAX 3\",\"ccid\":\"367669982\"}"
                )
            )
            put(
                "593637324",
                JSONObject(
                    "{\"trigger\":{\"c\":\"\",\"e\":\"\"},\"question\":{\"tag\":\"nav_phase_3\",\"text\":\"It " +
                            "was easy to find this - phase_3.\"},\"aq\":\"MAX 3\",\"ccid\":\"593637324\"}"
                )
            )
        }
    }

    /**
     * True once there were at least 8 calls and more than 4 minutes passed since the first one.
     */
    fun shouldShow(): Boolean {
        // Every call increments the counter even when the answer is false, and only reset lowers
        // it. Example: with the eighth call at minute 3 the result is false, the ninth at minute 5
        // gives true, and every later call stays true.
        val now = Calendar.getInstance().timeInMillis
        if (firstTriggerTime < 0) firstTriggerTime = now
        return (++triggerCount >= 8 && now - firstTriggerTime > 1000 * 60 * 4)
    }

    fun markTriggered(trigger: String) {
        shownTriggers[trigger] = true
    }

    fun refreshConfigs(context: Context) {
        // The map is emptied before the request, so until the callback runs getConfig returns null
        // and isPendingTrigger is false; if REUTERS2 is not allowed, no request is made and the
        // map stays empty.
        configs.clear()
        if (RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2.isAllowed) ImpactRemoteAPI.sendCesConfig(context, buildRequestParams().toString(), ConfigFetchCallback())
    }

    fun isPendingTrigger(trigger: String): Boolean {
        // A trigger is pending only when a config for it exists and markTriggered has not been
        // called for it.
        return configs.containsKey(trigger) && !shownTriggers.containsKey(trigger)
    }

    class ConfigFetchCallback : ResultCallback<Any?> {

        override fun onResult(result: Any?) {
            // The result must be a JSONArray of config objects.
            handleResult(result as JSONArray)
        }

        fun handleResult(result: JSONArray) {
            // The map is written inside the posted block, on the platform's thread rather than the
            // caller's.
            BaseTwsPlatform.post {

                if (Logger2.isExtLogEnabled()) Logger2.log("CES configuration response: $result", true)

                for (config in JsonUtils.iterate(result)) {
                    val configObject = config as JSONObject
                    // Each entry needs a "ccid"; a later entry with the same id replaces an
                    // earlier one.
                    val configId = configObject.getString("ccid")
                    configs[configId] = configObject
                }
            }
        }

        override fun onFail(error: String?) {
            Logger2.err("Customer effort score configuration fetch failed. Reason: ${error ?: ""}")
        }
    }
}
