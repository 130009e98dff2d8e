/*
 * Shows the main fundamentals (quote) web page as a contract details section. When the page
 * requests customization, its subscription opens the section editor with the quote customization
 * title and the FUNDAMENTALS_MAIN section. Unlike the company variant, this fragment reports
 * itself as not focusable and uses a wrap-content web view layout.
 */
package atws.activity.contractdetails4.section

import atws.activity.contractdetails4.ContractDetails4Menu
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.app.R
import atws.shared.activity.base.BaseSubscription

import control.Record

class ContractDetails4FundamentalsMainWebappFragment : ContractDetails4FundamentalsCustWebappFragment<ContractDetails4FundamentalsMainWebappFragment.MainWebappSubscription>() {

    override fun loggerName() = "ContractDetails4FundamentalsMainWebappFragment"

    override fun focusable() = false

    class MainWebappSubscription(
        key: BaseSubscription.SubscriptionKey,
        sectionDescriptor: ContractDetails4SectionDescriptor,
        record: Record,
        fragLogic: ContractDetails4SectionFragLogic,
        isChartOnly: Boolean
    ) : CustWebappSubscription(
        key,
        sectionDescriptor,
        record,
        fragLogic,
        isChartOnly
    ) {
        override fun loggerName() = "ContractDetails4FundamentalsMainWebappSubscription"

        override fun openCustomizeMenu() {
            // If the host or its safe activity is null, no editor opens and the elvis branch logs
            // an error instead.
            host()?.activityIfSafe?.also {
                ContractDetails4Menu.openSectionEditor(
                    activity = it,
                    titleId = R.string.CUSTOMIZE_QUOTE,
                    section = ContractDetails4SectionDescriptor.FUNDAMENTALS_MAIN
                )
            } ?: logger().err(".openCustomizeMenu can't open editor. Activity is null")
        }
    }

    /**
     * The base fragment calls this to build the subscription. Named arguments keep the mapping
     * correct even though this parameter order differs from the constructor's order.
     */
    override fun createSubscriptionInstance(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        sectionDescriptor: ContractDetails4SectionDescriptor,
        record: Record,
        isChartOnly: Boolean
    ) = MainWebappSubscription(
        key = key,
        sectionDescriptor = sectionDescriptor,
        record = record,
        fragLogic = fragLogic,
        isChartOnly = isChartOnly
    )

    /**
     * Uses the wrap-content web view layout in place of the layout the base fragment would
     * otherwise provide.
     */
    override fun getWebDrivenLayout(): Int = R.layout.web_driven_layout_webview_wrap_content
}
