package atws.activity.orders.oca

/**
 * The one-cancels-another part of the order rules, parsed from their JSON: the security types that
 * may form a group.
 */
class OneCancelsAnotherRules(private val rule: Rule? = null) {
    fun rule(): Rule? = rule

    class Rule(private val secTypes: List<String>? = null) {
        fun secTypes(): List<String> = secTypes ?: emptyList()
    }
}
