/*
 * REST web-app subscription for the performance details of the contract identified by conidExStr.
 * On subscribe it resets the web-app state and registers a WebDrivenCommand with the
 * ConnectionController, and it removes that command on unsubscribe. The quantity goes into the
 * request data, and later changes are pushed to the web app as user-input messages. When slide-up
 * is enabled, both the URL and the request JSON are marked. Received data is unwrapped from its P
 * payload, and exit requests that need confirmation open a dialog.
 */
package app.webapp.performance

import android.os.Bundle
import atws.activity.melneno.restapiwebapp.RestWebAppLoader
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams
import control.ConnectionController
import org.json.JSONException
import org.json.JSONObject
import ssoserver.RestWebAppSsoParamsMgr
import utils.UrlParams
import webapp.ExitActionChecker
import melneno.CustomDataFiller
import melneno.RestWebAppType
import melneno.WebDrivenCommand

class PerformanceDetailsWebappSubscription(
        key: BaseSubscription.SubscriptionKey,
        initData: WebAppParams?,
        private val conidExStr: String,
        private val slideUpEnabled: Boolean
) : RestWebAppSubscription(key, initData) {

    private var command: WebDrivenCommand? = null
    /**
     * Defaults to 1 and is read whenever a new custom data filler is created.
     */
    private var quantity: Int = 1

    override fun createUrlLogic(): RestWebAppUrlLogic = PerformanceDetailsUrlLogic()

    fun setQuantity(quantity: Int) {
        // An unchanged quantity sends nothing; if the web app can't receive yet, the value is only
        // stored for the next request.
        if (quantity != this.quantity) {
            this.quantity = quantity
            if (canSendToWebApp()) {
                sendToWebApp(QuantityMessages.quantityMessage(quantity))
            }
        }
    }

    /** The order's quantity (negative for a sell), as setQuantity takes it. */
    fun quantity(quantity: Int) = setQuantity(quantity)

    override fun createCustomDataFiller(): CustomDataFiller? {
        // The quantity is captured when the filler is created, so later setQuantity calls do not
        // change this filler.
        return object : PerformanceRequest(conidExStr, quantity) {
            override fun addJsonFields(json: JSONObject) {
                super.addJsonFields(json)
                if (slideUpEnabled) {
                    // If PRF is missing or is not an object, optJSONObject yields null and the
                    // slide-up view marker is skipped.
                    val prf = json.optJSONObject("PRF")
                    prf?.put("VIEW", "SLIDEUP")
                }
            }
        }
    }

    override fun commandType(): WebDrivenCommand.Type = WebDrivenCommand.Type.PERF

    override fun onSubscribe() {
        super.onSubscribe()
        // The command is created only after the loaded flag and state are reset, using the current
        // web app id and command data.
        webAppLoaded.set(false)
        resetWebAppState()
        val command = WebDrivenCommand(webAppId(), commandData(), commandType().type())
        ConnectionController.instance().addWebDrivenCommand(command)
        this.command = command
    }

    override fun onUnsubscribe() {
        // Undoes onSubscribe in reverse order: first the command is removed, then the state is
        // cleared, then super runs.
        ConnectionController.instance().removeWebDrivenCommand(this.command)
        clearWebAppState()
        super.onUnsubscribe()
    }

    override fun onRefresh() = reloadWebApp()

    override fun loggerName(): String = "PerformanceDetailsWebappSubscription"

    override fun handleWebAppMessage(json: JSONObject?): String? {
        // Throws if json is null or has no data object.
        val data = json!!.getJSONObject("data")
        // Only exit requests that ExitActionChecker wants confirmed are intercepted; if there is
        // no activity, such a request is dropped. Every path returns null.
        if (data.optBoolean("exit") && ExitActionChecker.shouldConfirmExit(data)) {
            val activity = activity()
            activity?.apply {
                val args = Bundle().apply {
                    putString("WEB_APP_BACK_ACTION_JSON", data.toString())
                }
                runInUiThread(Runnable {
                    // dialog id of the web app back-action confirmation
                    showDialog(196, args)
                })
            }
        } else {
            super.handleWebAppMessage(json)
        }
        return null
    }

    /**
     * Returns the P object as text only when it is non-empty. An empty P, a missing P, or a
     * missing T while extended logging is on yields null, and JSON errors are logged.
     */
    override fun preProcessReceivedData(json: JSONObject): String? {
        try {
            json.apply {
                val data = getJSONObject("P")
                if (logger().extLogEnabled()) {
                    val type = getString("T")
                    logger().log(".preProcessReceivedData type: $type data: $json")
                }
                if (data.length() > 0) {
                    return data.toString()
                }
            }
        } catch (e: JSONException) {
            logger().err(".preProcessReceivedData JSON processing error: ${e.message}")
        }

        return null
    }

    private inner class PerformanceDetailsUrlLogic : RestWebAppLoader(this@PerformanceDetailsWebappSubscription, RestWebAppType.PERFORMANCE_DETAILS) {
        override fun composeURL(ssoParams: RestWebAppSsoParamsMgr.SsoParams): StringBuilder {
            return super.composeURL(ssoParams).apply {
                if (slideUpEnabled) {
                    // canLeave is appended to the base URL only in slide-up mode, in step with the
                    // SLIDEUP view marker in the request.
                    UrlParams.addParam(this, "canLeave", true)
                }
            }
        }
    }
}
