/*
 * Loads a contract's dividend adjustments and keeps them for a DividendsFragment. subscribe()
 * requests the data for the contract id, and the callback moves to the UI thread. There it appends
 * the results to the held list and passes only the new batch to the attached fragment. A fragment
 * that attaches later gets the whole list, or a loading state while the list is empty.
 */
package dividends

import atws.activity.base.SectionFragment
import atws.impact.dividends.DividendsFragment
import atws.shared.activity.base.ActivitySubscription
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.app.BaseTwsPlatform
import control.ConnectionController
import dividends.ContractAdjustment

class DividendsSubscription(con_id_ex: String, subscriptionKey: SubscriptionKey) :
        ActivitySubscription(subscriptionKey) {
    private val m_dividends = mutableListOf<ContractAdjustment>()
    private val conId: String = con_id_ex

    override fun subscribe() {
        ConnectionController.instance().requestNews(conId) { list -> onDividendsLoaded(list) }
    }

    private fun onDividendsLoaded(list: List<ContractAdjustment>) {
        BaseTwsPlatform.runOnUiThread { addDividendsToList(list) }
    }

    private fun addDividendsToList(list: List<ContractAdjustment>) {
        m_dividends.addAll(list)
        val f = fragment() as? DividendsFragment
        // Only the newly arrived batch is passed here; a fragment that attaches afterwards gets
        // the full list from onFragmentAttached.
        f?.displayDividends(list)
    }

    override fun onFragmentAttached(fragment: SectionFragment) {
        super.onFragmentAttached(fragment)

        // An empty list is treated as not loaded yet, so an empty result still shows the loading
        // state on the next attach.
        if (m_dividends.isNotEmpty()) {
            (fragment as DividendsFragment).displayDividends(m_dividends)
        } else {
            (fragment as DividendsFragment).displayLoading()
        }
    }

    /**
     * Clearing does not update the fragment; the next attach shows loading until more data
     * arrives.
     */
    override fun clearDividends() {
        m_dividends.clear()
    }
}
