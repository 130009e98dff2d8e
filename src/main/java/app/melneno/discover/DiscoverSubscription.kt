/*
 * Sets up the discover REST web app as a single-instance, full-screen page. The web app's init
 * parameters are extended with the container id, the A/B feature string and a font size taken from
 * a dimension resource.
 */
package app.melneno.discover

import atws.activity.melneno.restapiwebapp.RestWebAppLoader
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams
import app.resources2.ResourceStrings
import utils.FeaturesHelper
import melneno.RestWebAppType
import java.util.HashMap

class DiscoverSubscription(key: BaseSubscription.SubscriptionKey, webAppParams: WebAppParams?, val containerId: String) : RestWebAppSubscription(key, webAppParams) {
    override fun createUrlLogic(): RestWebAppUrlLogic {
        // The container id from the constructor is handed to the loader so that it ends up in the
        // init parameters.
        return DiscoverUrlLogic(this, containerId)
    }

    class DiscoverUrlLogic(webappProvider: RestWebAppUrlLogic.UrlLogicCallback, val containerId: String) : RestWebAppLoader(webappProvider, RestWebAppType.DISCOVER) {
        override fun isSingleInstance(): Boolean {
            return true
        }

        override fun isFullScreen(): Boolean {
            return true
        }

        override fun prepareInitData(initData: WebAppParams): WebAppParams {
            val webAppParams = super.prepareInitData(initData)
            // The map returned by the base preparation is reused when present, otherwise a new one
            // is made, and any existing entries under these three keys are overwritten.
            val params = webAppParams.params ?: HashMap(2)
            params[CONTAINER_ID] = containerId
            params[ABFEATURES] = FeaturesHelper.instance().abFeatures()
            // The dimension value is passed to the web app as its string form.
            params[FONT_SIZE] = ResourceStrings.getDimension(R.dimen.window_title_text_size).toString()
            webAppParams.params = params
            return webAppParams
        }

        companion object {
            private const val CONTAINER_ID = "container_id"
            private const val ABFEATURES = "abfeatures"
            private const val FONT_SIZE = "font_size"
        }
    }
}
