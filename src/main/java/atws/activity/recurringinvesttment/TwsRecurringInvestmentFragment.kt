/*
 * Configures the base recurring-investment list with fixed resources: the colored empty icon, the
 * recurring_investment_row layout and the registry's recurring-investments column layout. It also
 * declares ConfigMenuHost.
 */
package atws.activity.recurringinvesttment

import atws.app.R
import atws.shared.activity.configmenu.ConfigMenuHost
import atws.shared.ui.table.TableLayoutRegistry
import atws.shared.ui.table.ColumnLayout

class TwsRecurringInvestmentFragment : BaseRecurringInvestmentFragment(), ConfigMenuHost {
    override fun placeHolderIconRes(): Int {
        return R.drawable.ibkr_empty_colored
    }

    override fun rowLayoutRes(): Int {
        return R.layout.recurring_investment_row
    }

    override fun rowLayout(): ColumnLayout {
        return TableLayoutRegistry.getRecurringInvestmentsLayout()
    }

    /**
     * Returning false leaves the list's dividers in place, unlike the impact variant, which
     * removes them.
     */
    override fun removeDivider(): Boolean {
        return false
    }
}
