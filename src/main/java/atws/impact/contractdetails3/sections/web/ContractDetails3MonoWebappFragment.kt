/*
 * Loads a contract-details web app whose URL also carries the widget list from a Record. The
 * fragment builds a MonoWebappSubscription around its record, and that subscription's URL logic
 * adds a "widgets" parameter to the base contract-details URL. Subscribing and showing the
 * fragment both require record widgets to be non-null.
 */
package atws.impact.contractdetails3.sections.web

import atws.activity.contractdetails.ContractDetailsUrlLogic
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.web.WebAppParams
import control.Record
import ssoserver.RestWebAppSsoParamsMgr.SsoParams
import utils.UrlParams

/**
 * Minimum boilerplate code for webapp based on [RestWebAppUrlLogic].
 */
class ContractDetails3MonoWebappFragment : ContractDetailsWebappFragment<ContractDetails3MonoWebappFragment.MonoWebappSubscription>() {

    class MonoWebappSubscription(key: SubscriptionKey, params: WebAppParams?, val record: Record) : ContractDetailsWebappSubscription(key, params) {

        override fun loggerName() = "ContractDetails3MonoWebappSubscription"

        /**
         * Blocks subscription when the record has no widgets, since the URL built below would then
         * have no widget value to append.
         */
        override fun canSubscribe() = super.canSubscribe() && record.widgets() != null

        override fun createUrlLogic(): RestWebAppUrlLogic = object : ContractDetailsUrlLogic(initData, this) {
            @Throws(RestWebAppUrlLogic.URLComposeException::class)
            override fun composeUrl(restWebAppSsoParams: SsoParams): StringBuilder = UrlParams.appendParam(super.composeUrl(restWebAppSsoParams), "widgets", record.widgets())
        }
    }

    /**
     * Throws IllegalStateException when record() is null, so the fragment must already hold a
     * record when a subscription is created.
     */
    override fun newSubscriptionInstance(key: SubscriptionKey, params: WebAppParams?) = record()?.let { MonoWebappSubscription(key, params, it) } ?: throw IllegalStateException("Record object is missed")

    /**
     * Matches the widgets check in canSubscribe, so the fragment is visible only when it could load.
     */
    override fun canBeVisible() = record()?.widgets() != null

    override fun loggerName() = "ContractDetails3MonoWebappFragment"
}
