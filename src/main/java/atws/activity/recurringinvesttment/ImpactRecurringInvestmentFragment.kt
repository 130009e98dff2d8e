/*
 * Configures the base recurring-investment list for the impact variant. Dividers are always
 * removed, and the placeholder icon and row layout depend on feature flags.
 */
package atws.activity.recurringinvesttment

import atws.app.R
import atws.shared.ui.table.TableLayoutRegistry
import atws.shared.ui.table.ColumnLayout

import control.AllowedFeatures

class ImpactRecurringInvestmentFragment : BaseRecurringInvestmentFragment() {
    override fun removeDivider(): Boolean = true
    override fun placeHolderIconRes(): Int {
        // Global-trader mode gets its own no-results icon. Every other mode uses the default
        // no-results drawable.
        return if (AllowedFeatures.isGlobalTrader()) R.drawable.ic_global_no_results_found else R.drawable.ic_no_results_found
    }

    override fun rowLayoutRes(): Int {
        // HSBC mode uses the HSBC row layout and all other modes use the cd row layout. Either
        // way, the columns come from the impact registry layout.
        return if (AllowedFeatures.isHsbcMode()) R.layout.impact_hsbc_order_row
        else R.layout.impact_cd_order_row
    }

    override fun rowLayout(): ColumnLayout {
        return TableLayoutRegistry.getImpactRecurringInvestmentsLayout()
    }
}
