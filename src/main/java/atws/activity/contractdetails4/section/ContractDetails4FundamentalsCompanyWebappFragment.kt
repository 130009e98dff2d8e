/*
 * Shows the company fundamentals web page as a contract details section. When the page asks for
 * customization, the page lets the user customize the section through the section editor, titled
 * for company customization and bound to FUNDAMENTALS_COMPANY. The base fragment asks
 * createSubscriptionInstance for the subscription. The inherited handleMessage then sends the
 * customize request to openCustomizeMenu.
 */
package atws.activity.contractdetails4.section

import atws.activity.contractdetails4.ContractDetails4Menu
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.app.R
import atws.shared.activity.base.BaseSubscription

import control.Record

class ContractDetails4FundamentalsCompanyWebappFragment  : ContractDetails4FundamentalsCustWebappFragment<ContractDetails4FundamentalsCompanyWebappFragment.CompanyWebappSubscription>() {

    override fun loggerName() = "ContractDetails4FundamentalsCompanyWebappFragment"

    class CompanyWebappSubscription(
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
        override fun loggerName() = "ContractDetails4FundamentalsCompanyWebappSubscription"

        override fun openCustomizeMenu() {
            // The also block returns the activity it was given, so the elvis branch runs only when
            // the host or its safe activity is null. In that case no editor opens and an error is
            // logged.
            host()?.activityIfSafe?.also {
                ContractDetails4Menu.openSectionEditor(
                    activity = it,
                    titleId = R.string.CUSTOMIZE_COMPANY,
                    section = ContractDetails4SectionDescriptor.FUNDAMENTALS_COMPANY
                )
            } ?: logger().err(".openCustomizeMenu can't open editor. Activity is null")
        }
    }

    /**
     * The base fragment calls this to build the subscription. Arguments are passed by name because
     * this parameter order (fragLogic before sectionDescriptor) differs from the constructor's
     * order.
     */
    override fun createSubscriptionInstance(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        sectionDescriptor: ContractDetails4SectionDescriptor,
        record: Record,
        isChartOnly: Boolean
    ) = CompanyWebappSubscription(
        key = key,
        sectionDescriptor = sectionDescriptor,
        fragLogic = fragLogic,
        record = record,
        isChartOnly = isChartOnly
    )

}
