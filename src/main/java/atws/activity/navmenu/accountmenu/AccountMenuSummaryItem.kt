package atws.activity.navmenu.accountmenu

import account.Account2
import atws.activity.navmenu.NavMenuItem

/**
 * The account summary row at the top of the account menu: net liquidation, buying power, total cash,
 * daily P&L and funds on hold as formatted texts, the annotated ones with the account whose
 * compliance annotation they show. Null values are not known yet; collapsed is null until the
 * summary decides whether it shows.
 */
class AccountMenuSummaryItem(
    var collapsed: Boolean? = null,
    var netLiqValue: String? = null,
    var netLiqAnnotation: Account2? = null,
    var buyingPowerValue: String? = null,
    var totalCashValue: String? = null,
    var totalCashAnnotation: Account2? = null,
    var dailyPnlValue: String? = null,
    var fundsOnHoldValue: String? = null,
    var fundsOnHoldAnnotation: Account2? = null
) : NavMenuItem {

    override fun getType(): NavMenuItem.Type = NavMenuItem.Type.ACCOUNT_SUMMARY

    override fun getChildren(): List<Any?> = emptyList()

    override fun getChildCount(): Int = 0
}
