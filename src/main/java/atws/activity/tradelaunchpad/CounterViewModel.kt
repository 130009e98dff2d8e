/*
 * Keeps the trade launchpad counters in one StateFlow of TableModel. Portfolio counter data comes
 * from TradeLaunchpadDataManager, and investment and account changes come from
 * RecurringInvestmentManager. Each callback hops to the UI thread, and each write copies the
 * current model so fields set by the other source survive. Listeners are registered in init and
 * removed in onCleared.
 */
package atws.activity.tradelaunchpad

import account.RecurringInvestmentListener
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import atws.shared.app.BaseTwsPlatform
import atws.shared.recurringinvestment.RecurringInvestmentManager
import atws.shared.recurringinvestment.RecurringUpdateListener
import atws.shared.util.BaseUIUtil
import app.navigation.DialogFactory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import portfolio.PortfolioListener
import portfolio.RecentQuotesCounters
import portfolio.TradeLaunchpadDataManager
import utils.Logger2

class CounterViewModel(
    savedStateHandle: SavedStateHandle
) : ViewModel(), PortfolioListener, RecurringUpdateListener, RecurringInvestmentListener {

    /**
     * The last field starts as an empty string only for an account eligible for recurring
     * investment, otherwise null.
     */
    private val counterState = MutableStateFlow(
        TableModel(
            "",
            "",
            null,
            if (isRecurringInvestmentEnabled()) "" else null
        )
    )

    init {
        TradeLaunchpadDataManager.getInstance().addListener(this)
        val manager = RecurringInvestmentManager.getInstance()

        // Counting now is skipped while the investments are still loading or empty.
        if (!manager.isLoadingOrEmpty && isRecurringInvestmentEnabled()) {
            refreshCount()
        }

        manager.addListener(this)
        // Posted to the UI thread; no reload happens when no activity is current.
        BaseTwsPlatform.runOnUiThread { reloadOnInit() }
        manager.addAccountListener(this)
    }

    private fun reloadOnInit() {
        val activity = DialogFactory.currentActivity
        if (activity != null) {
            RecurringInvestmentManager.getInstance().reloadInvestments(activity)
        }
    }

    override fun onStatus(errorReason: String?) {
        BaseTwsPlatform.runOnUiThread {
            logCounterError(errorReason)
        }
    }

    private fun logCounterError(s: String?) {
        Logger2.err("Failed to get counter values. Reason: $s")
    }

    override fun onUpdated() = refreshCount()

    fun refreshCount() {
        BaseTwsPlatform.runOnUiThread {
           updateInvestmentCount()
        }
    }

    private fun reloadFromCallback() {
        val activity = DialogFactory.getCurrentActivity()
        if (activity != null) {
            RecurringInvestmentManager.getInstance().reloadInvestments(activity)
        }
    }

    private fun updateInvestmentCount() {
        val count = RecurringInvestmentManager.getInstance().countInvestments()
        // For example, three investments set investmentCount to "3" and leave the other counts
        // untouched.
        counterState.value = counterState.value.copy(investmentCount = count.toString())
    }

    /**
     * An account change reloads the investments instead of only recounting them.
     */
    override fun onAccountsUpdated() = onRecurringUpdated()

    fun onRecurringUpdated() {
        BaseTwsPlatform.runOnUiThread { reloadFromCallback() }
    }

    override fun onUpdate(data: RecentQuotesCounters.CounterData?) {
        BaseTwsPlatform.runOnUiThread {
            if (data != null) {
                applyCounterValues(data)
            }
        }
    }

    private fun applyCounterValues(
        data: RecentQuotesCounters.CounterData
    ) {
        // Example: with fillCount set, a login prompt needed and mktCount null, the result is "0";
        // with no login prompt needed it is null.
        val mktCount = if (data.fillCount == null || !BaseUIUtil.needsLoginPrompt()) {
            null
        } else {
            data.mktCount ?: "0"
        }

        counterState.value = counterState.value.copy(
            openCount = data.openCount ?: "0",
            fillCount = data.tradeCount ?: "0",
            mktCount = mktCount
        )
    }

    fun getCounterState(): StateFlow<TableModel> {
        return counterState
    }

    /**
     * Without these removals the singletons would keep calling a cleared view model.
     */
    override fun onCleared() {
        super.onCleared()
        TradeLaunchpadDataManager.getInstance().removeListener(this)
        val manager = RecurringInvestmentManager.getInstance()
        manager.removeListener(this)
        manager.removeAccountListener(this)
    }

    /**
     * Read on every call, so the answer follows the current account.
     */
    fun isRecurringInvestmentEnabled(): Boolean {
        return RecurringInvestmentManager.getInstance().isCurrentAccountEligible
    }

}
