package atws.shared.ui.manageitems

/**
 * What the user made of a manageable list, as stored per list type: the shown items in their order
 * and the hidden ones.
 */
data class ManageableItemConfig(val activeIds: List<String>, val inactiveIds: List<String>) {
    /** The shown items, in their order. */
    fun visibleItemIds(): List<String> = activeIds
}

