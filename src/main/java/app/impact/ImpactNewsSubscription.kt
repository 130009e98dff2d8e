/*
 * News web app subscription whose URL logic is a searchable news web app built from this
 * subscription and its raw init data, with a fixed logger name.
 */
package app.impact

import app.webapp.news.NewsWebApp
import app.webapp.news.NewsWebApp.SearchableNewsWebApp
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams

class ImpactNewsSubscription(key: BaseSubscription.SubscriptionKey, initData: WebAppParams) : NewsWebApp(key, initData) {
    override fun createUrlLogic(): SearchableNewsWebApp {
        return SearchableNewsWebApp( this, rawInitData)
    }

    override fun loggerName(): String {
        return "ImpactNewsSubscription"
    }
}
