/*
 * Builds the URL for the ads-manager web app by extending the generic REST web-app loader. The
 * inner loader marks the app as single-session, ads-enabled and cacheable, and appends "#" to the
 * prepared start URL. When composing the URL it adds two parameters after the parent's URL: an
 * encoded one-byte capability value and an ad image size chosen from the screen density.
 */
package adsmanager

import android.util.DisplayMetrics
import atws.activity.melneno.restapiwebapp.RestWebAppLoader
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.web.WebAppParams
import app.navigation.NavigationHub
import ssoserver.RestWebAppSsoParamsMgr.SsoParams
import utils.ByteEncoder
import utils.Logger2
import utils.UrlParams
import melneno.RestWebAppType
import java.net.URLEncoder
import kotlin.text.Charsets

class AdsManagerRestWebApp(key: SubscriptionKey, params: WebAppParams?) : RestWebAppSubscription(key, params) {

    /**
     * Hook called by the parent subscription to get its URL logic; it returns the inner loader
     * bound to this subscription.
     */
    override fun createUrlLogic(): RestWebAppUrlLogic {
        return AdsManagerUrlLogic()
    }

    /**
     * Declared inner so that it can pass the enclosing subscription to the loader constructor.
     */
    inner class AdsManagerUrlLogic : RestWebAppLoader(this@AdsManagerRestWebApp, RestWebAppType.ADS_MANAGER) {

        override fun isSingleSession(): Boolean {
            return true
        }

        override fun prepareInitData2(initData: WebAppParams): WebAppParams {
            val clonedInit = super.prepareInitData2(initData)
            // Takes the params produced by the parent preparation and appends "#" to their URL
            // before handing them back.
            clonedInit.url = clonedInit.url + "#"
            return clonedInit
        }

        override fun isAdsEnabled(): Boolean {
            return true
        }

        override fun isCacheable(): Boolean {
            return true
        }

        @Throws(RestWebAppUrlLogic.URLComposeException::class)
        override fun composeUrl(holder: SsoParams): StringBuilder {
            val sb = super.composeUrl(holder)
            // A single byte goes through ByteEncoder, becomes a UTF-8 string, and is then
            // URL-encoded so it is safe as a query value.
            UrlParams.addParam(sb, "capability", URLEncoder.encode(String(ByteEncoder.encode(byteArrayOf(0x81.toByte())), Charsets.UTF_8), "utf-8"))

            // The density comes from the context held by the portfolio intents in NavigationHub.
            val densityDpi = NavigationHub
                .getPortfolioIntents()
                .context
                .resources
                .displayMetrics
                .densityDpi

            // Higher density screens request the larger ad image
            val adsValue = if (densityDpi > DisplayMetrics.DENSITY_XHIGH) {
                "960x300"
            } else {
                "640x200"
            }
            Logger2.log("Device density dpi: $densityDpi, requesting ad with size $adsValue")
            UrlParams.addParam(sb, "size", adsValue)
            return sb
        }
    }

    companion object {

    }
}
