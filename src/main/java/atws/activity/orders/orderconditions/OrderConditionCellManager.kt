/*
 * Tracks condition cells by conditionCondIdEx and fills their market data from the connection
 * controller. When a cell changes or a condition is removed, updateConditionCell gets the price
 * trigger methods from the record for that conid and writes them into the item's market data. If
 * no method is chosen yet, it picks the first one, then asks the listener to refresh. cellRefsById
 * keeps insertion order; onConditionRemoved adds to it and onConditionChanged removes from it,
 * both through JsonUtils helpers. onApply and onReset do nothing.
 */
package atws.activity.orders.orderconditions

import atws.activity.orders.orderconditions.ConditionCellManager.CellListener
import control.ConnectionController
import java.util.function.Predicate
import utils.JsonUtils

class OrderConditionCellManager(private val listener: ConditionRefreshListener) :
    ConditionCallback,
    CellListener {
    private val cellRefsById = LinkedHashMap<String, ConditionCellRef>()

    fun updateConditionCell(cellRef: ConditionCellRef) {
        // This cast throws ClassCastException if the ref holds another IConditionItem kind, unlike
        // the safe cast in onConditionRemoved.
        val conditionCellItem = cellRef.item as ConditionCellItem
        val availablePriceTriggerMethodIds = ConnectionController.getInstance()
            .createRecordForConid(conditionCellItem.uiOrderConditionParam.conditionCondIdEx)
            .getAvailablePriceTriggerMethodIds()
        // A null list leaves the cell untouched and fires no refresh.
        if (availablePriceTriggerMethodIds != null) {
            val marketDataParam = conditionCellItem.marketDataParam.copy(
                availablePriceTriggerMethodIds = availablePriceTriggerMethodIds
            )
            // The ref gets a new copy instead of a changed item, and an existing trigger choice is
            // kept even when the new list lacks it.
            cellRef.updateItem(
                conditionCellItem.copy(
                    uiOrderConditionParam = if (conditionCellItem.uiOrderConditionParam.triggerMethodId == null) {
                        // No trigger method chosen yet: preselect the first available one
                        conditionCellItem.uiOrderConditionParam.copy(
                            triggerMethodId = availablePriceTriggerMethodIds.firstOrNull()
                        )
                    } else {
                        conditionCellItem.uiOrderConditionParam
                    },
                    marketDataParam = marketDataParam
                )
            )
            listener.refreshConditions()
        }
    }

    override fun onApply() {
    }

    override fun onConditionChanged(item: ConditionCellItem) {
        // The !! throws NullPointerException when the item has no conditionCondIdEx.
        val conditionCondIdEx = item.uiOrderConditionParam.conditionCondIdEx!!
        // The predicate matches only refs whose item id equals the changed item's id.
        JsonUtils.removeValueIf(cellRefsById, conditionCondIdEx, Predicate<ConditionCellRef> { cellRefByKey ->
            cellRefByKey.item.getId() == item.getId()
        })
    }

    override fun onConditionCellChanged(cellRef: ConditionCellRef) {
        updateConditionCell(cellRef)
    }

    override fun onConditionRemoved(conditionCellRef: ConditionCellRef) {
        val conditionCellItem = conditionCellRef.item as? ConditionCellItem
        val conditionCondIdEx = conditionCellItem?.uiOrderConditionParam?.conditionCondIdEx
        // Refs without a ConditionCellItem or without a conditionCondIdEx are ignored entirely.
        if (conditionCondIdEx != null) {
            JsonUtils.addValue(cellRefsById, conditionCondIdEx, conditionCellRef)
            updateConditionCell(conditionCellRef)
        }
    }

    override fun onReset() {
    }
}
