package atws.activity.orders.orderconditions

/**
 * Carries only an id; itemType is always MODIFICATION_DISCLAIMER.
 */
data class ModificationDisclaimerItem(override val id: String) : IConditionItem {
    override val itemType get() = IConditionItem.ConditionItemType.MODIFICATION_DISCLAIMER
}
