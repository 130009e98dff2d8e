/*
 * Handles JSON messages sent from the Explore web page and builds the URL that loads it.
 * preProcessCustomSentData catches six ExploreTopDialects actions. Five of them turn into server
 * requests sent through ConnectionController, and their replies go to an ExploreJsonCommand. The
 * scanner-instruments action opens a native screen through ScannerInstrumentsAction instead. Every
 * other action goes on to the parent handler. ExploreRestUrlLogic adds query flags to the parent's
 * URL, based on the current subscription manager's permissions.
 */
package app.impact.explore

import android.app.Activity
import app.impact4.ImpactLensUrlLogic
import atws.activity.base.BaseActivity
import atws.activity.melneno.WebDrivenHost
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.activity.melneno.restapiwebapp.lens.LensSentDataHandler
import atws.impact.explore.ExploreTopDialects
import atws.impact.search.scanner.ScannerFiltersSubscription
import atws.impact.search.scanner.ScannerInstrumentsActivity
import atws.impact.search.scanner.ScannerType
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.SelectContractIntents
import atws.shared.web.WebAppParams
import control.ConnectionController
import registry.SubscriptionRegistry
import messages.BaseRequest
import scannerfilters.ScannerFiltersRequest
import ssoserver.RestWebAppSsoParamsMgr
import utils.UrlParams
import melneno.BaseDialog
import melneno.WebDrivenCommand
import org.json.JSONException
import org.json.JSONObject

/**
 * The 'Explore' web driven Fragment consumer which communicates with Frontend via JS.
 * <p>
 * Subscription which loads the IMPACT_EXPLORE dialect.
 */
class ExploreWebAppSubscription(key: BaseSubscription.SubscriptionKey, initData: WebAppParams?) : LensSentDataHandler(key, initData) {

    /**
     * Each instance is added to SubscriptionRegistry as soon as it is constructed.
     */
    init { SubscriptionRegistry.register(this) }

    override fun getCommandType(): WebDrivenCommand.Type {
        return WebDrivenCommand.Type.IMPACT_EXPLORE
    }

    @Throws(JSONException::class)
    override fun preProcessCustomSentData(rawMessage: JSONObject, action: String?): String? {
        val consumer: WebDrivenHost? = consumer()
        when(action) {
            ExploreTopDialects.TOP_MARKET_MOVERS.actionName() -> {
                val data = rawMessage.optJSONObject("data")
                // If there is no "data" object, industry is null. If there is one but it has no
                // "industry" key, optString gives an empty string. In both cases
                // TopDialectsCommand adds no industry tag.
                val industry = data?.optString("industry")

                if (consumer != null) {
                    val req: BaseRequest = TopDialectsCommand(industry, ExploreTopDialects.TOP_MARKET_MOVERS)
                    // The reply handler gets this subscription, the id of the request it answers
                    // and the dialect. This lets one handler class serve every action here.
                    ConnectionController.getInstance().sendMessage(req, ExploreJsonCommand(this, req.requestId(), ExploreTopDialects.TOP_MARKET_MOVERS))
                } else
                    logger().err(".preProcessCustomSentData() action $action was not processed due consumer is not available")
                return null
            }
            ExploreTopDialects.IPOS.actionName() -> {
                if (consumer != null) {
                    // IPOS takes no input from the message and sends a bare dialog with only its
                    // code name.
                    val req: BaseRequest = BaseDialog(ExploreTopDialects.IPOS.codeName())
                    ConnectionController.getInstance().sendMessage(req, ExploreJsonCommand(this, req.requestId(), ExploreTopDialects.IPOS))
                } else
                    logger().err(".preProcessCustomSentData() action $action was not processed due consumer is not available")
                return null
            }
            ExploreTopDialects.TOP_ESG.actionName() -> {
                if (consumer != null) {
                    val data = rawMessage.optJSONObject("data")
                    val industry = data?.optString("industry")

                    val req: BaseRequest = TopDialectsCommand(industry, ExploreTopDialects.TOP_ESG)
                    ConnectionController.getInstance().sendMessage(req, ExploreJsonCommand(this, req.requestId(), ExploreTopDialects.TOP_ESG))
                } else
                    logger().err(".preProcessCustomSentData() action $action was not processed due consumer is not available")
                return null
            }
            ExploreTopDialects.SCANNER_FILTERS_STOCKS.actionName() -> {
                if (consumer != null) {
                    // Stock scanner filters use their own request type, built from the dialect's
                    // code name.
                    val req: BaseRequest = ScannerFiltersRequest(ExploreTopDialects.SCANNER_FILTERS_STOCKS.codeName())
                    ConnectionController.getInstance().sendMessage(req, ExploreJsonCommand(this, req.requestId(), ExploreTopDialects.SCANNER_FILTERS_STOCKS))
                } else
                    logger().err(".preProcessCustomSentData() action $action was not processed due consumer is not available")
                return null
            }
            ExploreTopDialects.SCANNER_INSTRUMENTS_STOCKS.actionName() -> {
                if (consumer != null) {
                    val data = rawMessage.optJSONObject("data")
                    // No server request is sent here. The "data" object, which may be null, is
                    // passed to an ActivityTask that opens the scanner screen.
                    ScannerInstrumentsAction(data).execute()
                } else
                    logger().err(".preProcessCustomSentData() action $action was not processed due consumer is not available")
                return null
            }
            ExploreTopDialects.MOST_ACTIVE_OPTIONS.actionName() -> {
                if (consumer != null) {
                    val req: BaseRequest = BaseDialog(ExploreTopDialects.MOST_ACTIVE_OPTIONS.codeName())
                    ConnectionController.getInstance().sendMessage(req, ExploreJsonCommand(this, req.requestId(), ExploreTopDialects.MOST_ACTIVE_OPTIONS))
                } else
                    logger().err(".preProcessCustomSentData() action $action was not processed due consumer is not available")
                return null
            }
        }
        // Reached only for actions that match none of the cases above, including a null action.
        return super.preProcessCustomSentData(rawMessage, action)
    }

    override fun createUrlLogic(): RestWebAppUrlLogic {
        return ExploreRestUrlLogic()
    }

    inner class ExploreRestUrlLogic : ImpactLensUrlLogic(this@ExploreWebAppSubscription, this@ExploreWebAppSubscription.initData) {
        override fun skipsSso(): Boolean {
            // Whether SSO is skipped follows the host-wide WebDrivenHost setting.
            return WebDrivenHost.isSsoDisallowed()
        }

        fun isOptionsSupported(): Boolean {
            return ConnectionController.getInstance().subscriptionManager.isOptionsTradingSupported()
        }

        override fun isMarketDataEnabled(): Boolean =
            ConnectionController.getInstance().subscriptionManager.isMarketDataAllowed()

        @Throws(RestWebAppUrlLogic.URLComposeException::class)
        override fun composeUrl(holder: RestWebAppSsoParamsMgr.SsoParams): StringBuilder {
            val b = super.composeUrl(holder)

            if (ConnectionController.getInstance().subscriptionManager.isIaAdEnabled()) UrlParams.addBooleanParam(b, "showIaAd", true)
            UrlParams.addBooleanParam(b, "showPopular", true)
            UrlParams.addBooleanParam(b, "showScanner", true)
            if (isOptionsSupported())
                UrlParams.addParam(b, "supportsOpt", if (ConnectionController.getInstance().subscriptionManager.isOptionsTradingAllowed()) "true" else "blocked")
            return b
        }
    }
    inner class ScannerInstrumentsAction(val params: JSONObject?) : ActivityTask() {
        override fun perform(activity: Activity?) {
            // Assumes the activity it is given is a BaseActivity.
            startScannerInstruments(activity as BaseActivity<*>)
        }

        fun startScannerInstruments(activity: BaseActivity<*>) {
            // A null params means no filter was sent, so the generic scanner intent is opened
            // instead of the stocks scanner.
            if (params != null) {
                // The whole params object becomes one filter Option. If parsing throws
                // JSONException, the stocks scanner still opens with an empty filter list.
                val options = try {
                    arrayListOf(ScannerFiltersSubscription.Option(params))
                } catch (e: JSONException) {
                    // fall back to no filters
                    ArrayList()
                }
                activity.startActivity(ScannerInstrumentsActivity.createStartIntent(activity, ScannerType.STOCKS, options, false, false))
            } else activity.startActivity(SelectContractIntents.newScannerIntent(activity))
        }
    }
}
