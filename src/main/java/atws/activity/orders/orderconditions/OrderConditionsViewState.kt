/*
 * Snapshot of the order-conditions screen: contract id, the list of condition models, display
 * flags and ten nullable event fields.
 */
package atws.activity.orders.orderconditions

/**
 * As a data class, equals, hashCode and copy cover all seventeen properties, including the eleven
 * var ones. Changing list or an event field in place therefore changes how this instance compares.
 */
data class OrderConditionsViewState(
    val contractConidEx: String,
    val hasConditionCells: Boolean,
    var list: List<BaseUIModel<out BaseConditionCell, out BaseOrderConditionParam>>,
    val useListAnimations: Boolean,
    val isModifyMode: Boolean,
    val startedWithEmptyList: Boolean,
    val isScreenReadyToDisplay: Boolean,
    var attemptToAddConditionOverMaxLimitEvent: OverMaxLimitEvent?,
    var showPriceTriggerSelectorEvent: PriceTriggerCondition?,
    var showDatePickerEvent: DateConditionValue?,
    var showTimePickerEvent: TimeConditionValue?,
    var showContractSearchEvent: ConditionTypeRef?,
    var showDiscardConditionDialogEvent: ConditionItemHolder?,
    var closeSoftKeyboardEvent: CloseSoftKeyboardEvent?,
    var showNotAllCellsFilledErrorEvent: OrderConditionsHelper?,
    var showStandaloneLteTimeConditionErrorEvent: OrderConditionsRegistry?,
    var showSelectedDateTimeOccurInThePastErrorEvent: ShowSelectedDateTimeOccurInThePastErrorEvent?
)
