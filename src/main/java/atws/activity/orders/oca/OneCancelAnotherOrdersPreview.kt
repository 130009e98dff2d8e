package atws.activity.orders.oca

/**
 * The preview of a one-cancels-another group's order, parsed (Gson) from the preview answer's JSON:
 * one description a line of the order's preview.
 */
class OneCancelAnotherOrdersPreview(private val descriptions: List<OneCancelsAnotherOrderDescription>? = null) {
    fun getDescriptions(): List<OneCancelsAnotherOrderDescription> = descriptions ?: emptyList()
}
