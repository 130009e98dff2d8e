/*
 * Calendar section shown as a REST web app inside the contract-details page, using a wrap-content
 * web view and the hide-container web app type. Its subscription builds the page url with
 * AppendUrlContractDetails. It lets ContractDetailsActUtils.resolveConid pick the conid from the
 * record, the url's own conid and the market-data flag. Once the web app has loaded, it makes the
 * host's content view visible.
 */
package atws.activity.contractdetails4.section

import atws.activity.contractdetails.AppendUrlContractDetails
import atws.activity.contractdetails.ContractDetailsActUtils
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.melneno.WebDrivenHost
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.BaseUIUtil
import control.Record
import melneno.WebAppType

class ContractDetails4CalendarFragment : ContractDetails4BaseWebappFragment<ContractDetails4CalendarFragment.CalendarSubscription?>() {

    override fun focusable(): Boolean {
        return false
    }

    override fun createSubscriptionInstance(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        sectionDescriptor: ContractDetails4SectionDescriptor,
        record: Record,
        mktDataEnabled: Boolean
    ): CalendarSubscription {
        return CalendarSubscription(key, sectionDescriptor, record, fragLogic, mktDataEnabled)
    }

    override fun getWebDrivenLayout(): Int {
        return R.layout.web_driven_layout_webview_wrap_content
    }

    override fun loggerName(): String {
        return "ContractDetails4CalendarFragment"
    }

    override fun webappType(): WebAppType {
        return WebAppType.RestApi_SSO_HideContainer
    }

    class CalendarSubscription(
        key: BaseSubscription.SubscriptionKey, sectionDescriptor: ContractDetails4SectionDescriptor, record: Record,
        fragLogic: ContractDetails4SectionFragLogic, isMktDataEnabled: Boolean
    ) : ContractDetails4BaseWebappFragment.Subscription(key, sectionDescriptor, record, fragLogic, isMktDataEnabled) {

        protected override fun createUrlLogic(): RestWebAppUrlLogic {
            return object : AppendUrlContractDetails(initData, this@CalendarSubscription) {
                /**
                 * The parent's conid is passed only as a candidate; inside resolveConid, the
                 * market-data flag decides how the final conid is chosen from it and the record.
                 */
                protected override fun buildConidParam(): Int? {
                    return ContractDetailsActUtils.resolveConid(
                        this@CalendarSubscription.logger(),
                        this@CalendarSubscription.record,
                        super.buildConidParam(),
                        this@CalendarSubscription.isMktDataEnabled
                    )
                }
            }
        }

        override fun onWebAppLoaded() {
            super.onWebAppLoaded()
            val host: WebDrivenHost? = webDrivenHost
            // The content view is made visible only here, after the web app has finished loading,
            // so the section shows no half-loaded page.
            BaseUIUtil.setVisibleOrGone(host?.contentView(), true)
        }

        override fun loggerName(): String {
            return "CalendarFragmentSubscription"
        }
    }
}
