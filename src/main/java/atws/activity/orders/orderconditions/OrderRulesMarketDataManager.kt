/*
 * Fetches order rules once per condition conIdEx and attaches the result to every condition cell
 * keyed by that conIdEx. onConditionRemoved registers a cell. It then either applies a cached
 * result at once or sends one request, guarded by pendingConIds. The reply is posted through
 * BaseTwsPlatform.post, and applyResult caches it and updates every registered cell.
 * onConditionChanged unregisters the item's cells; once none remain for the conIdEx, it clears the
 * cached result and the pending flag, so a later registration requests again.
 */
package atws.activity.orders.orderconditions

import atws.shared.app.BaseTwsPlatform
import control.ConnectionController
import orders.OrderRulesCallback
import orders.OrderRulesResponse
import utils.JsonUtils
import utils.Logger

class OrderRulesMarketDataManager(private val listener: ConditionRefreshListener) : ConditionCallback {

    private val log = Logger("OrderRulesMarketDataManager")

    private val cellsByConId = mutableMapOf<String, MutableSet<ConditionCellRef>>()
    private val resultsByConId = mutableMapOf<String, ConditionPriceRuleResult>()
    /**
     * Set to true while a request is outstanding and only removed, never set back to false.
     */
    private val pendingConIds = mutableMapOf<String, Boolean>()

    override fun onConditionChanged(item: ConditionCellItem) {
        val conIdEx = item.uiOrderConditionParam.conditionCondIdEx ?: return
        // drop this item's cells; forget the cached state once no cell is left for the conIdEx
        JsonUtils.removeFromMultiMap(cellsByConId, conIdEx) { it.item.id == item.id }
        if (!cellsByConId.containsKey(conIdEx)) {
            resultsByConId.remove(conIdEx)
            pendingConIds.remove(conIdEx)
        }
    }

    override fun onReset() {}
    override fun onApply() {}

    override fun onConditionRemoved(conditionCellRef: ConditionCellRef) {
        val item = conditionCellRef.item as? ConditionCellItem ?: return
        val conIdEx = item.uiOrderConditionParam?.conditionCondIdEx ?: return

        JsonUtils.addToMultiMap(cellsByConId, conIdEx, conditionCellRef)

        // Failed results are cached too, so a conIdEx whose request failed is not retried until
        // its cells are all unregistered.
        resultsByConId[conIdEx]?.let {
            val currentItem = conditionCellRef.item as ConditionCellItem
            conditionCellRef.item = currentItem.copyWith(
                marketDataParam = currentItem.marketDataParam.copy(conditionPriceRuleResult = it)
            )
            listener.onRefresh()
            return
        }
        // While a request is pending, a new cell only waits in cellsByConId; applyResult will
        // update it with the rest.
        if (pendingConIds[conIdEx] != true) {
            pendingConIds[conIdEx] = true
            ConnectionController.getInstance().sendOrderJson(conIdEx, 'B', null, object : OrderRulesCallback {
                override fun onSuccess(response: OrderRulesResponse) {
                    // Both outcomes go through post, so the maps are updated from the posted
                    // runnable rather than from the callback itself.
                    BaseTwsPlatform.post { applyResult(ConditionPriceRuleResult(conIdEx, response, false)) }
                }

                override fun onFailure(error: String?) {
                    log.err("Failed to get OrderRules for conidEx: $conIdEx, error: $error")
                    BaseTwsPlatform.post { applyResult(ConditionPriceRuleResult(conIdEx, null, true)) }
                }
            })
        }
    }

    /** Caches the result and hands it to every cell registered for its conIdEx. */
    private fun applyResult(result: ConditionPriceRuleResult) {
        // The result is cached even if the conIdEx's cells were unregistered while the request was
        // in flight.
        resultsByConId[result.conIdEx] = result
        cellsByConId[result.conIdEx]?.forEach { cellRef ->
            val currentItem = cellRef.item as ConditionCellItem
            cellRef.item = currentItem.copyWith(
                marketDataParam = currentItem.marketDataParam.copy(conditionPriceRuleResult = result)
            )
        }
        listener.onRefresh()
    }

    /**
     * For example, ConditionPriceRuleResult("X", response, false) equals
     * ConditionPriceRuleResult("X", null, true), and both have the hash of "X".
     */
    data class ConditionPriceRuleResult(
        val conIdEx: String,
        val orderRulesResponse: OrderRulesResponse?,
        val isFailed: Boolean
    ) {
        // results are equal when they belong to the same conIdEx
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            // Comparing javaClass means an instance of a subclass is never equal to this one.
            if (javaClass != other?.javaClass) return false
            other as ConditionPriceRuleResult
            return conIdEx == other.conIdEx
        }

        override fun hashCode(): Int = conIdEx.hashCode()
    }
}
