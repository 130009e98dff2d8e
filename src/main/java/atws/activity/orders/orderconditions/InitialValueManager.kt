/*
 * Tracks, per condition cell id, whether an initial value is still awaited, and fills it from
 * current market data. Registering a cell through onConditionRemoved marks it loading unless its
 * input is already filled. In that case a 1.5 second timer later tries the prefill on the UI
 * thread, clears loading and refreshes. onConditionCellChanged can prefill earlier for loading or
 * unknown cells and cancels the pending timer on success. onConditionChanged discards both the
 * state and the timer for the item's ref id.
 */
package atws.activity.orders.orderconditions

import atws.shared.app.BaseTwsPlatform
import atws.activity.orders.orderconditions.ConditionCellManager.CellListener as CellEventListener
import java.util.Timer
import java.util.TimerTask

class InitialValueManager(private val listener: ConditionRefreshListener) :
    ConditionCallback, CellEventListener {

    companion object {
        /**
         * Milliseconds, as passed to Timer.schedule.
         */
        private const val DELAY_BEFORE_SETTING_INITIAL_VALUES = 1_500L
    }
    
    /**
     * isLoading is changed in place by the timer task and by onConditionCellChanged.
     */
    data class InitialValueState(val cellRef: ConditionCellRef, var isLoading: Boolean)

    private val states = mutableMapOf<String, InitialValueState>()
    private val timers = mutableMapOf<String, TimerTask>()

    override fun onConditionCellChanged(cellRef: ConditionCellRef) {
        val state = states[cellRef.id]
        /**
         * Cells with no stored state are tried too; cells whose loading has finished are skipped.
         */
        if (state == null || state.isLoading) {
            if (tryPrefill(cellRef)) {
                timers[cellRef.id]?.cancel()
                // A cell without stored state has nothing to mark, but the refresh still runs.
                states[cellRef.id]?.isLoading = false
                listener.refresh()
            }
        }
    }

    override fun onConditionChanged(item: ConditionCellItem) {
        // The key is conditionItemRefId, so it must equal the cell ref id used in
        // onConditionRemoved for the entry to be cleared.
        states.remove(item.conditionItemRefId)
        timers.remove(item.conditionItemRefId)?.cancel()
    }

    override fun onReset() {
        // Nothing to do on reset
    }

    override fun onConditionRemoved(conditionCellRef: ConditionCellRef) {
        val item = conditionCellRef.item as? ConditionCellItem ?: return
        // Comparing with true treats a null result as not filled.
        val hasIncomingAlert = item.conditionType.isInputCellFilled(item.uiOrderConditionParam) == true
        states[conditionCellRef.id] = InitialValueState(conditionCellRef, isLoading = !hasIncomingAlert)
        if (!hasIncomingAlert) {
            val timer = object : TimerTask() {
                override fun run() {
                    // TimerTask runs on the Timer's background thread, so state and the listener
                    // are only touched after posting to the UI thread.
                    BaseTwsPlatform.runOnUiThread {
                        tryPrefill(conditionCellRef)
                        states[conditionCellRef.id]?.isLoading = false
                        listener.refresh()
                    }
                }
            }
            // Each registration creates its own Timer, and the task is stored by id so later
            // events can cancel it.
            Timer().schedule(timer, DELAY_BEFORE_SETTING_INITIAL_VALUES)
            timers[conditionCellRef.id] = timer
        }
    }

    override fun onApply() {
        // Nothing to do on apply
    }

    fun getState(cellRefId: String): InitialValueState? {
        return states[cellRefId]
    }

    /**
     * Returns the condition type's own verdict and throws ClassCastException if the ref does not
     * hold a ConditionCellItem.
     */
    fun tryPrefill(cellRef: ConditionCellRef): Boolean {
        val item = cellRef.item as ConditionCellItem
        return item.conditionType.tryPrefillInitialValueBasedOnCurrentMarketData(item)
    }
}
