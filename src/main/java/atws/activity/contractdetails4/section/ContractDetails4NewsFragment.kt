/*
 * Shows a contract's news list in a web app with infinite scroll. The subscription builds the URL
 * from the news path and the resolved conid, then adds infScroll=1. When the user flings downward,
 * or scrolls within half a screen of the web view's end, the fragment posts a bottom_reached
 * message to the web app. bottomReachedMessageLock lets only one message out at a time. It starts
 * locked, is set on each send, and is lifted only when the web app reports a height that grew by
 * at least MIN_HEIGHT_DELTA.
 */
package atws.activity.contractdetails4.section

import android.os.Bundle
import android.view.View
import atws.activity.contractdetails.ContractDetailsActUtils
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.ui.FlingInterceptNestedScrollView
import atws.shared.web.WebAppParams
import control.Record
import org.json.JSONException
import org.json.JSONObject
import ssoserver.RestWebAppSsoParamsMgr
import utils.Logger2
import utils.UrlParams
import app.webapp.news.NewsWebApp
import account.Account

class ContractDetails4NewsFragment : ContractDetails4BaseWebappFragment<ContractDetails4NewsFragment.NewsSubscription>() {

    override fun createSubscriptionInstance(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        sectionDescriptor: ContractDetails4SectionDescriptor,
        initRecord: Record,
        mktDataEnabled: Boolean
    ) =
        NewsSubscription(key, sectionDescriptor, initRecord, fragLogic, mktDataEnabled)

    override fun createWebDrivenWebAppProcessor() = object : Gen2BaseWebAppProcessor(this) {

        override fun getProcessorName() = "CD4NewsWebAppProcessor"

        override fun updateUiOnWebappReady(fitSize: Int?) {
            super.updateUiOnWebappReady(fitSize)
            // Example: at webViewHeight 1000, a reported 1040 keeps the lock, while 1060 stores
            // 1060 and lifts it. A smaller height changes nothing.
            val height = Logger2.intOrDefault(fitSize, 0)
            if (height - webViewHeight >= MIN_HEIGHT_DELTA) {
                webViewHeight = height
                bottomReachedMessageLock = false
            }
        }
    }

    private var nestedScrollView: FlingInterceptNestedScrollView? = null
    private var webViewHeight: Int = 0
    /**
     * Starts locked, so nothing is sent before a reported height; the first report of 50 or more,
     * measured from 0, unlocks it.
     */
    private var bottomReachedMessageLock: Boolean = true

    override fun loggerName() = "ContractDetails4NewsFragment"

    open class NewsSubscription(
        subscriptionKey: BaseSubscription.SubscriptionKey,
        sectionDescriptor: ContractDetails4SectionDescriptor,
        initRecord: Record,
        uiLogic: ContractDetails4SectionFragLogic,
        mktDataEnabled: Boolean
    ) : ContractDetails4BaseWebappFragment.Subscription(subscriptionKey, sectionDescriptor, initRecord, uiLogic, mktDataEnabled) {

        override fun createUrlLogic(): RestWebAppUrlLogic {
            // Missing init data gets fresh WebAppParams, and a null URL path defaults to
            // NEWS_URL_PATH_SEGMENT.
            return NewsUrlLogic((initData ?: WebAppParams()).let {
                it.setUrlPath(it.getUrlPath() ?: NEWS_URL_PATH_SEGMENT)
                it
            })
        }

        /**
         * Posts an object whose action is bottom_reached to the web app. A JSON error is logged
         * and not rethrown.
         */
        fun onBottomReached() {
            try {
                val jsonMessage = JSONObject()
                jsonMessage.put("action", "bottom_reached")
                postMessage(jsonMessage)
            } catch (e: JSONException) {
                logger().err(".onBottomReached JSON compose message error " + e.message)
            }
        }

        inner class NewsUrlLogic(initData: WebAppParams) :
            NewsWebApp.SearchableNewsWebApp(this@NewsSubscription, initData) {

            override fun account(): Account? = this@NewsSubscription.currentAccount()

            override fun urlParamInjectMethod() = RestWebAppUrlLogic.UrlParamInjectMethod.REPLACE

            override fun isSearchEnabled() = false

            override fun buildUrl(sssoHolder: RestWebAppSsoParamsMgr.SsoParams): StringBuilder {
                return super.buildUrl(sssoHolder).let {
                    UrlParams.appendParam(it, INF_SCROLL_PARAM, "1")
                }
            }

            /**
             * The conid comes from ContractDetailsActUtils.resolveConid, given the record, its
             * conidExchange conid (which may be null) and the subscription's conid mode.
             */
            override fun conid(): Int? {
                val logger = this@NewsSubscription.logger()
                val record = this@NewsSubscription.record
                val conidExchange = this@NewsSubscription.record.conidExchange()
                return ContractDetailsActUtils.resolveConid(
                    logger, record, conidExchange?.conid(), this@NewsSubscription.conidMode()
                )
            }
        }
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        nestedScrollView = view.findViewById<FlingInterceptNestedScrollView>(R.id.scroll)?.apply {

            setOnFlingListener(object : FlingInterceptNestedScrollView.OnFlingListener {
                override fun onFling(velocityY: Int) {
                    // Only positive velocity counts. The lock is set before sending, so further
                    // flings are ignored until the web app reports growth.
                    if (velocityY > 0 && !bottomReachedMessageLock) {
                        bottomReachedMessageLock = true
                        subscription?.onBottomReached()
                    }
                }
            })
        }

        // Notify the web app once scrolling comes near the bottom of the web view.
        nestedScrollView?.setOnScrollChangeListener { scrollView, _, scrollY, _, _ ->
            val screenHeight = scrollView.measuredHeight
            // Example: a screen of 800 and scrollY 1500 give 2300. A web view 2600 tall leaves
            // 300, which is under half a screen (400), so the message goes; at 3500 it does not.
            // An unset or zero height never triggers it.
            val containerHeight = scrollY + screenHeight
            val newWebViewHeight = webView()?.layoutParams?.height
            if (newWebViewHeight != null && !bottomReachedMessageLock && newWebViewHeight > 0 &&
                newWebViewHeight - containerHeight < screenHeight * BOTTOM_REACHED_SCROLL_DELTA
            ) {
                bottomReachedMessageLock = true
                subscription?.onBottomReached()
            }
        }
    }

    companion object {
        const val INF_SCROLL_PARAM = "infScroll"
        const val NEWS_URL_PATH_SEGMENT = "contractNewsList/{conid}"
        const val MIN_HEIGHT_DELTA = 50
        const val BOTTOM_REACHED_SCROLL_DELTA = 0.5
    }
}
