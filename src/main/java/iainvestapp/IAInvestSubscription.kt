package iainvestapp

import atws.activity.melneno.restapiwebapp.am.Gen2WebViewSubscription
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.web.WebAppParams

/**
 * The invest web app of a model portfolio (IAInvestFragment): it signs on to the page of the
 * launching params' server request (ActivityLauncher) and loads it with the params' parameters, the
 * model among them.
 */
class IAInvestSubscription(key: SubscriptionKey, params: WebAppParams?) : Gen2WebViewSubscription(key, params)
