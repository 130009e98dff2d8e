/*
 * Holds one condition's parameters, all optional, and exposes each again through a short getter.
 * Equality and hash compare all fourteen values in a fixed order, so two instances with the same
 * values are equal.
 */
package atws.activity.orders.orderconditions

/**
 * The parameters of one order condition as they travel in the order's conditions JSON. Which of
 * them are set depends on the condition type; the time is in epoch milliseconds (UTC).
 */
class OrderConditionParam(
    val conditionCondIdEx: String? = null,
    val valueOp: String? = null,
    val price: Double? = null,
    val triggerMethodId: String? = null,
    val changePercent: Double? = null,
    val volume: Int? = null,
    val shortableShares: Int? = null,
    val feeRatePercent: Double? = null,
    val dailyPnl: Int? = null,
    val marginCushionPercent: Int? = null,
    val timeMillis: Long? = null,
    val tradeSymbol: String? = null,
    val tradeExchange: String? = null,
    val tradeSecType: String? = null
) {
    fun conidEx(): String? = conditionCondIdEx
    fun operator(): String? = valueOp
    fun price(): Double? = price
    fun triggerMethod(): String? = triggerMethodId
    fun changePercent(): Double? = changePercent
    fun volume(): Int? = volume
    fun shortableShares(): Int? = shortableShares
    fun feeRate(): Double? = feeRatePercent
    fun dailyPnl(): Int? = dailyPnl
    fun marginCushion(): Int? = marginCushionPercent
    fun time(): Long? = timeMillis
    fun symbol(): String? = tradeSymbol
    fun exchange(): String? = tradeExchange
    fun secType(): String? = tradeSecType

    /**
     * Nulls match only nulls. The Double fields compare with equals, so 0.0 and -0.0 differ.
     */
    override fun equals(other: Any?): Boolean = other is OrderConditionParam && fields() == other.fields()

    /**
     * Built from the same list as equals, so equal params hash alike.
     */
    override fun hashCode(): Int = fields().hashCode()

    /**
     * A new parameter must be added here too, or equals and hashCode will ignore it.
     */
    private fun fields() = listOf(conditionCondIdEx, valueOp, price, triggerMethodId, changePercent, volume, shortableShares,
        feeRatePercent, dailyPnl, marginCushionPercent, timeMillis, tradeSymbol, tradeExchange, tradeSecType)
}
