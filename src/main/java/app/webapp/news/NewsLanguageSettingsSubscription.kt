package app.webapp.news

import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams

class NewsLanguageSettingsSubscription(key: BaseSubscription.SubscriptionKey,
                                         initData: WebAppParams)
    : NewsWebApp(key, initData) {

    override fun createUrlLogic(): NewsWebApp.SearchableNewsWebApp? {
        val rawInitData = getInitData()
        // An already set web app name is kept; languages is used only when none is given.
        rawInitData.setWebAppName(rawInitData.webAppName() ?: "languages")
        return NewsWebApp.SearchableNewsWebApp(this, rawInitData)
    }

    override fun loggerName(): String = "NewsLanguageSettingsSubscription"

}
