/*
 * News web-app subscription that sets the web app name to news when none is given, then builds its
 * searchable URL logic. It can also restore earlier parameters from a saved Bundle.
 */
package app.webapp.news

import android.os.Bundle
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.WebHtmlUtil
import atws.shared.web.WebAppParams

class NewsSubscription(key: BaseSubscription.SubscriptionKey, initData: WebAppParams) : NewsWebApp(key, initData) {

    override fun createUrlLogic(): NewsWebApp.SearchableNewsWebApp? {
        val rawInitData = getInitData()
        // An already set web app name is kept; news is used only when none is given.
        rawInitData.setWebAppName(rawInitData.webAppName() ?: "news")
        return NewsWebApp.SearchableNewsWebApp(this, rawInitData)
    }

    /**
     * Returns true only when web-app data is found in the saved state, and copies that data into
     * the current init data. When nothing is found, the init data is left unchanged.
     */
    fun restoreFromBundle(savedInstanceState: Bundle?): Boolean {
        val previousInitData = WebHtmlUtil.getWebAppUrlData(savedInstanceState)
        return if (previousInitData != null) {
            getInitData().copyFrom(previousInitData, true)
            true
        } else {
            false
        }
    }
}
