package atws.activity.orders.oca

/**
 * One line of a one-cancels-another order's preview: the attached order type's id ("PT", "SL"; none
 * for the order itself) and its two values.
 */
class OneCancelsAnotherOrderDescription(
    private val typeName: String? = null,
    private val firstValue: String? = null,
    private val secondValue: String? = null
) {
    fun getTypeName(): String? = typeName

    fun getFirstValue(): String? = firstValue

    fun getSecondValue(): String? = secondValue
}
