/*
 * Runs the markets web app as a REST-backed web app subscription. On subscribe it registers a
 * WebDrivenCommand with the ConnectionController, and on unsubscribe it removes that command
 * before cleanup. Incoming JSON is cut down to its "P" object. processMessage then handles web app
 * actions and the native header itself and passes every other action to the parent. A private
 * SubscriptionListener queues COD_CONFIG_DONE commands, records them in a set, and flushes and
 * clears that set when the subscription becomes ready or is restored. MarketsUrlLogic makes the
 * loader use the REST API with no account, toolbar or authentication.
 */
package markets.webapp

import atws.activity.base.BaseActivity
import atws.activity.base.NavigationRootHost
import atws.activity.navmenu.NavigationMenuHandler
import atws.activity.melneno.WebappConfigureMenuState
import atws.activity.melneno.restapiwebapp.RestWebAppLoader
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.impact.explore.ExploreTopDialects
import atws.shared.activity.base.BaseSubscription
import atws.shared.app.BaseTwsPlatform
import atws.shared.web.WebAppParams
import account.Account
import control.ConnectionController
import subscription.SubscriptionListener
import org.json.JSONException
import org.json.JSONObject
import text.StringUtils
import utils.LogFormatter
import utils.UrlParams
import melneno.CustomDataFiller
import melneno.RestWebAppType
import melneno.WebDrivenCommand
import java.util.concurrent.CopyOnWriteArraySet

class MarketsWebAppSubscription(key: BaseSubscription.SubscriptionKey, params: WebAppParams?) :
        RestWebAppSubscription(key, params) {
    private var webDrivenCommand: WebDrivenCommand? = null
    /**
     * A copy-on-write set lets flushPendingActions iterate it while onCommand adds entries,
     * without a ConcurrentModificationException.
     */
    private val pendingConfigDoneKeys: MutableSet<String?> = CopyOnWriteArraySet<String?>()
    /**
     * Set to the account id reported by onSelectionChanged; it starts as an empty string rather
     * than null.
     */
    var selectedItem: String? = ""
    private val subscriptionCallback = object : SubscriptionListener() {
        override fun onReady() {
            // Clearing after the flush means each queued entry is flushed only once; onRestored
            // does the same.
            flushPendingActions(pendingConfigDoneKeys)
            pendingConfigDoneKeys.clear()
        }

        override fun onRestored() {
            flushPendingActions(pendingConfigDoneKeys)
            pendingConfigDoneKeys.clear()
        }

        override fun onFullAuthModeChanged(isFullAuthMode: Boolean?) {
            // Posted through the platform rather than run inside the callback. A full auth mode of
            // true gives MARKETS_GENERAL, and false or null gives CLOSED.
            BaseTwsPlatform.post(Runnable {
                configureMenu().setState(if (isFullAuthMode == true) WebappConfigureMenuState.MARKETS_GENERAL else WebappConfigureMenuState.CLOSED)
            })
        }

        override fun onSelectionChanged(currentAccountId: String?) {
            selectedItem = currentAccountId
        }

        override fun onCommand(cmd: String?, cmdId: String?, data: String?) {
            // Only COD_CONFIG_DONE is queued; any other command is ignored by this listener.
            if ("COD_CONFIG_DONE" == cmd) {
                queueCommand(cmdId, cmd, data)
                pendingConfigDoneKeys.add(cmd)
            }
        }
    }

    override fun createCustomDataFiller(): CustomDataFiller? {
        val webAppVersion = webAppVersion()
        return WebAppVersionCommand(webAppVersion, null)
    }

    override fun onWebAppReady() {
        startWebApp()
    }

    private class WebAppVersionCommand(version: String, data: String?) : CustomDataFiller(version, data) {
        override fun fill(payload: JSONObject) {
        }
    }

    @Throws(JSONException::class)
    override fun processMessage(rawMessage: JSONObject, action: String?): String? {
        // Actions consumed by handleWebAppAction return null at once, before the native header
        // check and the parent's processing.
        if (handleWebAppAction(action)) {
            return null
        }

        if (StringUtils.areEqual("native_header", action)) {
            // The header JSON is handed to the listener on the UI thread, and null is returned as
            // for other handled actions.
            runOnUiThread({ subscriptionCallback.onNativeHeader(rawMessage) })
            return null
        }
        return super.processMessage(rawMessage, action)
    }

    override fun actionNames(): MutableList<String?> {
        // Appends the market action names to the list built by the parent and returns that same
        // list.
        val actions: MutableList<String?> = super.actionNames()
        actions.addAll(marketActionNames)
        return actions
    }

    override fun commandType(): WebDrivenCommand.Type {
        return WebDrivenCommand.Type.TWS_WIDGETS
    }

    inner class MarketsUrlLogic : RestWebAppLoader(this@MarketsWebAppSubscription, RestWebAppType.MARKETS) {
        override fun usesRestApi(): Boolean {
            return true
        }

        /**
         * Both account parameters are empty strings, in line with requiresAccount returning false.
         */
        override fun accountIdParam(account: Account): String? {
            return ""
        }

        override fun accountTypeParam(account: Account): String? {
            return ""
        }

        override fun requiresAccount(): Boolean {
            return false
        }

        override fun showsToolbar(): Boolean {
            return false
        }

        override fun requiresAuthentication(): Boolean {
            return false
        }
    }

    override fun createUrlLogic(): RestWebAppUrlLogic? {
        return MarketsUrlLogic()
    }

    override fun onSubscribe() {
        // The parent setup and initSubscription run first, so commandId and commandData are read
        // only after initialization.
        super.onSubscribe()
        initSubscription()
        webDrivenCommand = WebDrivenCommand(commandId(), commandData(), commandType().type())
        ConnectionController.getInstance().setCommand(webDrivenCommand)
    }

    override fun onUnsubscribe() {
        // Unregisters the same command object set in onSubscribe, then cleans up and calls the
        // parent, which is the reverse of the subscribe order.
        ConnectionController.getInstance().unsetCommand(webDrivenCommand)
        cleanup()
        super.onUnsubscribe()
    }

    override fun preProcessReceivedData(jsonObject: JSONObject): String? {
        try {
            // Only the nested "P" object is returned, as a string. If it is missing, the
            // JSONException is logged and null is returned.
            val js = jsonObject.getJSONObject("P")
            if (logger().extLogEnabled()) {
                logger().log(".preProcessReceivedData: " + LogFormatter.format(jsonObject.toString(), UrlParams.current()))
            }
            return js.toString()
        } catch (e: JSONException) {
            logger().err(".preProcessReceivedData" + e.message)
        }
        return null
    }

    override fun handleNavigation(activity: BaseActivity<*>) {
        // Activities that are not a NavigationRootHost get no navigation handling. Root hosts get
        // the full-auth menu on their drawer, and other hosts use the parent's handling.
        if (activity is NavigationRootHost) {
            if ((activity as NavigationRootHost).isNavigationRoot()) {
                NavigationMenuHandler.handleFullAuthMenu(activity, activity.navigationDrawer())
            } else {
                super.handleNavigation(activity)
            }
        }
    }

    override fun loggerName(): String? {
        return "MarketsWebAppSubscription"
    }

    companion object {
        /**
         * One literal action name plus four taken from ExploreTopDialects; actionNames adds them
         * to the parent's list.
         */
        private val marketActionNames: List<String> = listOf(
            "get_crypto_watchlist",
            ExploreTopDialects.TOP_MARKET_MOVERS.actionName(),
            ExploreTopDialects.IPOS.actionName(),
            ExploreTopDialects.MOST_ACTIVE_OPTIONS.actionName(),
            ExploreTopDialects.TOP_TRADE_VOLUME.actionName()
        )
    }
}
