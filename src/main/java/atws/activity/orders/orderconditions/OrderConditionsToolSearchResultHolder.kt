/*
 * Holds the contract picked in a condition search. applyTo copies its id, security type and symbol
 * onto a UiOrderConditionParam, overwriting the values already there.
 */
package atws.activity.orders.orderconditions

data class OrderConditionsToolSearchResultHolder(
    val conIdEx: String,
    val tradeSecTypeString: String?,
    val tradeSymbol: String?
) {
    fun applyTo(uiOrderConditionParam: UiOrderConditionParam) {
        uiOrderConditionParam.conditionCondIdEx = conIdEx
        uiOrderConditionParam.tradeSecType = tradeSecTypeString
        uiOrderConditionParam.tradeSymbol = tradeSymbol
    }
}
