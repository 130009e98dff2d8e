package atws.activity.contractdetails.quoteinfopermission

/**
 * A row of the quote information and permissions list; its type picks the row's holder and is
 * the adapter's view type (id).
 */
interface IQuoteInfoPermissionItem {
    val id: String

    val itemType: ItemType

    enum class ItemType(val id: Int) {
        QUOTE_INFO_PERMISSION(0),
        REQUEST_TRADING_PERMISSIONS_BUTTON(1),
        CONTRACT_CLARIFICATION(2)
    }
}
