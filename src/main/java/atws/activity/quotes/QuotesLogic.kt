/*
 * Holds behaviour that quotes fragments share. It finishes the host activity after navigation
 * unless told to keep it, filters row clicks, reuses or creates the quotes subscription, and
 * refreshes the list when company logos arrive. registerLogoListener and unregisterLogoListener
 * are meant to be called as a pair; logosEnabled holds the flag read at the last registration.
 */
package atws.activity.quotes

import androidx.recyclerview.widget.RecyclerView
import app.quotes.QuoteRow
import atws.shared.logos.CompanyLogoLoader
import control.ConnectionController
import remotefileloader.CompanyLogoLoaderCallbacks

class QuotesLogic(val fragment: BaseQuotesFragment<*>) {

    fun finishIfNotKeepActivity() {
        if (!fragment.requireArguments().getBoolean("atws.quotes.KEEP_ACTIVITY", false)) {
            fragment.activity?.finish()
        }
    }

    fun onListItemClick(position: Int, adapter: RecyclerView.Adapter<*>, listItemClickFunction: (Int, RecyclerView.Adapter<*>) -> Unit) {
        // A null row ends the click here; the casts throw if the adapter is not a QuotesAdapter or
        // the row is not a QuoteRow.
        val quoteRow = (adapter as QuotesAdapter).getSortedRow(position) as QuoteRow? ?: return
        val subManager = ConnectionController.getInstance().subscriptionManager
        // The click passes through when GFIS is off or getSize is false; with GFIS on and getSize
        // true it is swallowed.
        if (!subManager.isGfisEnabled() || !quoteRow.getSize()) {
            listItemClickFunction(position, adapter)
        }
    }

    fun getOrCreateSubscription(): QuotesSubscription {
        val subscription = ((fragment.locateSubscription() as QuotesSubscription?) ?: QuotesSubscription(fragment.createSubscriptionKey(), fragment.arguments?.getString("atws.layout_id")))
        // Bundle state is applied to a reused subscription as well as to a new one.
        subscription.restoreFromBundle(fragment.arguments)
        return subscription
    }

    // Refreshes the list once a company logo has been loaded
    private val logoListener = CompanyLogoLoaderCallbacks.LogoLoadCallback { _, _ -> fragment.currentAdapter?.notifyDataSetChanged() }

    var logosEnabled: Boolean = false
        private set

    fun registerLogoListener() {
        logosEnabled = fragment.requireArguments().getBoolean("atws.show_logos")
        if (logosEnabled) {
            CompanyLogoLoader.getInstance().addListener(logoListener)
        }
    }

    fun unregisterLogoListener() {
        // Removal is attempted even when logosEnabled was false and nothing was added.
        CompanyLogoLoader.getInstance().removeListener(logoListener)
    }
}
