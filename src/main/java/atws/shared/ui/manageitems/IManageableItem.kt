package atws.shared.ui.manageitems

/**
 * A row of the "manage items" list: an item the user can show, hide and order, a section header, or
 * the reset-to-default row.
 */
interface IManageableItem {
    val type: ManageableItemType

    enum class ManageableItemType(val id: Int) {
        REGULAR(0), HEADER(1), RESET_TO_DEFAULT(2)
    }
}

/**
 * An item of the list: shown (movable, in the active part) or hidden (in the inactive part).
 */
data class ManageableRegularItem(
    val id: String,
    val text: String,
    val iconVisible: Boolean = true,
    val movable: Boolean = true,
    val selected: Boolean = true
) : IManageableItem {
    override val type get() = IManageableItem.ManageableItemType.REGULAR
}

/** A section title. */
data class ManageableHeaderItem(val title: String) : IManageableItem {
    override val type get() = IManageableItem.ManageableItemType.HEADER
}

/** The row that puts the default items back. */
object ManageableResetItem : IManageableItem {
    override val type get() = IManageableItem.ManageableItemType.RESET_TO_DEFAULT
}
