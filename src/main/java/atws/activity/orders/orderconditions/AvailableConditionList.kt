package atws.activity.orders.orderconditions

/**
 * The condition types the order rules allow for a contract (parsed from their JSON), each with the
 * security types it applies to.
 */
class AvailableConditionList(private val conditions: List<AvailableCondition>? = null) {
    fun list(): List<AvailableCondition> = conditions ?: emptyList()
    fun conditions(): List<AvailableCondition> = list()
}

class AvailableCondition(private val type: String? = null, private val secTypes: List<String>? = null) {
    fun type(): String? = type
    fun key(): String = type ?: ""
    fun secTypes(): List<String>? = secTypes
}
