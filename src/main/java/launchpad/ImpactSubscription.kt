package launchpad

import androidx.fragment.app.FragmentActivity
import atws.activity.portfolio.BaseTradeLaunchpadFragment
import atws.activity.portfolio.RecurringPortfolioSubscription
import atws.shared.activity.base.BaseSubscription
import app.contracts.ContractDetailsOpener
import control.Record

/**
 * The subscription of the impact trade launchpad sheet: the recent records, order/trade counters
 * and recurring investments of RecurringPortfolioSubscription, shown by the sheet's recent list.
 */
class ImpactSubscription(key: BaseSubscription.SubscriptionKey) : RecurringPortfolioSubscription(key) {

    /** The recent records changed: the sheet shows the panel for their count and redraws the list. */
    override fun updateView() {
        runOnUiThread { (fragment() as? BaseTradeLaunchpadFragment<*>)?.updateAdapter() }
    }

    /**
     * Opens the record's contract details once the record is known to be eligible (as
     * ContractDetailsOpener waits for it); onEligible opens them. Without an activity nothing opens.
     */
    fun requestContractDetails(record: Record, onEligible: () -> Unit) {
        val activity = activity() as? FragmentActivity ?: return
        ContractDetailsOpener().openContractDetailsWithCallback(
            ContextActionsRequest(), activity, record.conidEx(), record.getSecType()
        ) { onEligible() }
    }
}
