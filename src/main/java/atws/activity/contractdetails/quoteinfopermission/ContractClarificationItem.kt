package atws.activity.contractdetails.quoteinfopermission

/**
 * The row that explains which contract the quote is for.
 */
data class ContractClarificationItem(val text: CharSequence?) : IQuoteInfoPermissionItem {
    override val id: String
        get() = "contract_clarification"

    override val itemType: IQuoteInfoPermissionItem.ItemType
        get() = IQuoteInfoPermissionItem.ItemType.CONTRACT_CLARIFICATION
}
