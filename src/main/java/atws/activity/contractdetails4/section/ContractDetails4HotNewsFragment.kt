/*
 * Shows the contract's hot news as a compact, embedded web view inside contract details. The
 * fragment chooses a wrap-content web layout, is not focusable, and uses the RestApi_HideContainer
 * web app type. Its HotNewsSubscription builds the URL through HotNewsUrlLogic, which marks the
 * source as "CD", flags the page as embedded, adds compact=true and resolves the conid from the
 * record and the market-data flag. Visibility changes toggle only the bridge's content view.
 */
package atws.activity.contractdetails4.section

import atws.activity.contractdetails.ContractDetailsActUtils
import atws.activity.contractdetails.ContractDetailsUrlLogic
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.BaseUIUtil
import atws.shared.web.WebAppParams
import control.Record
import ssoserver.RestWebAppSsoParamsMgr
import utils.UrlParams
import melneno.WebAppType

class ContractDetails4HotNewsFragment : ContractDetails4BaseWebappFragment<ContractDetails4HotNewsFragment.HotNewsSubscription>() {

    override fun createSubscriptionInstance(
            key: BaseSubscription.SubscriptionKey,
            fragLogic: ContractDetails4SectionFragLogic,
            sectionDescriptor: ContractDetails4SectionDescriptor,
            record: Record,
            isCurrentTab: Boolean
    ): HotNewsSubscription {
        return HotNewsSubscription(key, sectionDescriptor, record, fragLogic, isCurrentTab)
    }

    override fun focusable() = false

    override fun loggerName() = "ContractDetails4HotNewsFragment"

    /**
     * With this layout the web view's height follows its content instead of filling the section.
     */
    override fun getWebDrivenLayout() = R.layout.web_driven_layout_webview_wrap_content

    override fun webappType() = WebAppType.RestApi_HideContainer

    class HotNewsSubscription(
            key: BaseSubscription.SubscriptionKey,
            sectionDescriptor: ContractDetails4SectionDescriptor,
            record: Record,
            fragLogic: ContractDetails4SectionFragLogic,
            isCurrentTab: Boolean
    ): ContractDetails4BaseWebappFragment.Subscription(key, sectionDescriptor, record, fragLogic, isCurrentTab) {

        override fun createUrlLogic(): RestWebAppUrlLogic = HotNewsUrlLogic(initData)

        override fun loggerName() = "HotNewsSubscription"

        //shows or hides the web view content
        override fun setWebViewVisible(visible: Boolean) {
            // Hidden content is set to gone, so it takes no space. When no bridge exists yet, null
            // is passed on as the view.
            BaseUIUtil.setVisibleOrGone(getWebAppBridge()?.contentView(), visible)
        }

        inner class HotNewsUrlLogic(initData: WebAppParams) : ContractDetailsUrlLogic(initData, this@HotNewsSubscription) {
            override fun source() = "CD"

            @Throws(RestWebAppUrlLogic.URLComposeException::class)
            override fun composeURL(holder: RestWebAppSsoParamsMgr.SsoParams): StringBuilder {
                // The builder from the base logic is changed in place and then returned, so
                // "compact" comes after the base parameters.
                val builder = super.composeURL(holder)
                UrlParams.appendBooleanParam(builder, "compact", true)
                return builder
            }

            override fun embedded() = true

            /**
             * The conid is resolved the same way as in the fundamentals section: from the record,
             * the inherited conid and whether market data is enabled.
             */
            override fun conid() = ContractDetailsActUtils.resolveConid(
                    this@HotNewsSubscription.logger(),
                    this@HotNewsSubscription.getRecord(),
                    super.conid(),
                    this@HotNewsSubscription.isMktDataEnabled()
            )
        }
    }
}
