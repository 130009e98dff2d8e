/*
 * Keeps the margin cushion of tracked condition cells in step with account data for one account or
 * allocation id. Cells join the tracked set through onConditionRemoved. If a subscription is
 * already active, that method first seeds the cell's cushion from cached account data; then
 * onApply subscribes once the set is non-empty. onData copies each new "Cushion" value into every
 * cell that differs and refreshes once. onConditionChanged drops cells by item id and unsubscribes
 * through onReset when none remain, and the listening flag keeps subscribe and unsubscribe paired.
 */
package atws.activity.orders.orderconditions

import orders.AccountRelatedData
import orders.AccountRelatedDataCallback
import orders.AccountRelatedDataListener
import orders.AccountRelatedDataManager

class CushionConditionTracker(private val listener: ConditionRefreshListener, private val selectedAccountOrAllocId: String) :
    ConditionCallback, AccountRelatedDataCallback {

    /**
     * The same listener instance is passed to both addListener and removeListener, and it is built
     * with only the "Cushion" key.
     */
    private val accountListener = AccountRelatedDataListener(setOf("Cushion"), this)

    private val conditionCellRefs = mutableSetOf<ConditionCellRef>()
    /**
     * Set by subscribe and cleared by onReset, so onApply adds the listener at most once per
     * subscription.
     */
    private var listening = false

    override fun onConditionChanged(item: ConditionCellItem) {
        // Every tracked ref whose item has the changed item's id is dropped, not just one.
        conditionCellRefs.removeIf { it.item.id == item.id }
        if (conditionCellRefs.isEmpty() && listening) {
            onReset()
        }
    }

    override fun onReset() {
        AccountRelatedDataManager.INSTANCE.removeListener(selectedAccountOrAllocId, accountListener)
        listening = false
    }

    override fun onData(accountRelatedData: AccountRelatedData) {
        // Nothing happens when values are null or hold no "Cushion" entry.
        accountRelatedData.values()?.get("Cushion")?.let { cushionValue ->
            var cushionHasChanged = false
            for (cellRef in conditionCellRefs) {
                val item = cellRef.item as ConditionCellItem
                // Only differing cells are rewritten, so receiving the same cushion twice triggers
                // no second refresh.
                if (item.marketDataParam.marginCushion != cushionValue) {
                    cellRef.updateItem(item.copy(marketDataParam = item.marketDataParam.copy(marginCushion = cushionValue)))
                    cushionHasChanged = true
                }
            }
            if (cushionHasChanged) {
                listener.refresh()
            }
        }
    }

    override fun onConditionRemoved(conditionCellRef: ConditionCellRef) {
        if (listening) {
            val item = conditionCellRef.item as ConditionCellItem
            val accountRelatedDataCell = AccountRelatedDataManager.INSTANCE.getCachedAccountRelatedDataForAccount(selectedAccountOrAllocId)
            // While subscribed, the new cell gets the cached cushion immediately, or null if
            // nothing is cached for this id.
            item.marketDataParam.marginCushion = accountRelatedDataCell?.values()?.get("Cushion")
        }
        conditionCellRefs.add(conditionCellRef)
        onApply()
    }

    override fun onApply() {
        if (conditionCellRefs.isNotEmpty()) {
            if (!listening) {
                subscribe()
            }
        }
    }

    private fun subscribe() {
        AccountRelatedDataManager.INSTANCE.addListener(selectedAccountOrAllocId, null, accountListener)
        listening = true
    }
}
