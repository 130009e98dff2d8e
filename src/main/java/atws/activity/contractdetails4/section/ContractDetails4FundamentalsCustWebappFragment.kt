/*
 * Adds customization support to a fundamentals web app section. The subscription's URL logic
 * appends allowCustomize=1 to the page address. When the page sends the open_customize_menu
 * message, handleMessage calls the subclass's openCustomizeMenu. Concrete fragments choose their
 * subscription type through SubsT and supply both createSubscriptionInstance and
 * openCustomizeMenu.
 */
package atws.activity.contractdetails4.section

import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription

import control.Record

import org.json.JSONException
import org.json.JSONObject

import ssoserver.RestWebAppSsoParamsMgr

import utils.UrlUtils

abstract class ContractDetails4FundamentalsCustWebappFragment<SubsT : ContractDetails4FundamentalsCustWebappFragment.CustWebappSubscription> : ContractDetails4FundamentalsWebappFragment() {

    abstract class CustWebappSubscription(
        key: BaseSubscription.SubscriptionKey,
        sectionDescriptor: ContractDetails4SectionDescriptor,
        record: Record,
        fragLogic: ContractDetails4SectionFragLogic,
        isChartOnly: Boolean
    ) : FundamentalsWebappSubscription(
        key = key,
        sectionDescriptor = sectionDescriptor,
        record = record,
        fragLogic = fragLogic,
        isChartOnly = isChartOnly
    ) {
        companion object {
            private const val KEY_OPEN_CUSTOMIZE_MENU = "open_customize_menu"
        }

        /**
         * Called from handleMessage only when the page sends the customize key. Implementations
         * open the section editor for their own section.
         */
        abstract fun openCustomizeMenu()

        /**
         * Overrides the inherited URL logic so that every URL this subscription composes includes
         * the customize flag.
         */
        override fun createUrlLogic(): RestWebAppUrlLogic {
            return CustomizeUrlLogic()
        }

        @Throws(JSONException::class)
        override fun handleMessage(rawMessage: JSONObject, key: String?): String? {
            // The checks run in order: handleWebAppAction gets the first chance at the key, then
            // the customize key is checked, and any other key falls through to the superclass.
            // Keys handled here return null.
            return when {
                handleWebAppAction(key) -> null
                key == KEY_OPEN_CUSTOMIZE_MENU -> {
                    openCustomizeMenu()
                    null
                }
                else -> super.handleMessage(rawMessage, key)
            }
        }

        /**
         * Takes the URL built by the fundamentals logic and appends allowCustomize with the value
         * 1. A URLComposeException thrown by the superclass propagates unchanged.
         */
        inner class CustomizeUrlLogic : FundamentalsUrlLogic() {
            @Throws(RestWebAppUrlLogic.URLComposeException::class)
            override fun composeUrl(holder: RestWebAppSsoParamsMgr.SsoParams): StringBuilder =
                UrlUtils.appendParam(super.composeUrl(holder), "allowCustomize", 1L)
        }
    }

    /**
     * Redeclared as abstract with the narrower return type SubsT. Each concrete fragment must
     * therefore return its own subscription subclass.
     */
    abstract override fun createSubscriptionInstance(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        sectionDescriptor: ContractDetails4SectionDescriptor,
        record: Record,
        isChartOnly: Boolean
    ): SubsT
}
