/*
 * Holds one nullable counter string for UI observers, fed by the launchpad data manager for as
 * long as the view model lives. Both listener callbacks post their changes to the UI thread before
 * setting the LiveData.
 */
package app.counters

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import atws.shared.app.BaseTwsPlatform
import portfolio.PortfolioListener
import portfolio.RecentQuotesCounters
import portfolio.TradeLaunchpadDataManager
import utils.Logger2

class CounterValuesViewModel : ViewModel(), PortfolioListener {
    private val counters = MutableLiveData<String?>()

    init {
        TradeLaunchpadDataManager.getInstance().addListener(this)
    }

    fun observeCounters(lifecycleOwner: LifecycleOwner, observer: Observer<String?>) =
        counters.observe(lifecycleOwner, observer)

    fun getCounterText(): String? = counters.value

    override fun onCleared() {
        super.onCleared()
        // This pairs with the registration in init; without it the manager keeps a reference to a
        // view model that has been cleared.
        TradeLaunchpadDataManager.getInstance().removeListener(this)
    }

    override fun onUpdate(counterData: RecentQuotesCounters.CounterData?) {
        BaseTwsPlatform.runOnUiThread {
            counters.value = counterData?.openCount
        }
    }

    /**
     * An error sets the text to null, so observers see the same state as an update that has no
     * data.
     */
    override fun onStatus(error: String?) {
        BaseTwsPlatform.runOnUiThread {
            Logger2.err("Failed to get counter values. Reason: $error")
            counters.value = null
        }
    }
}
