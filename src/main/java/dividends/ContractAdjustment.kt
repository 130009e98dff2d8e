package dividends

/**
 * One corporate action of a contract that adjusts positions: a cash dividend or an adjustment in
 * stock, with its amount (and the caption shown before it, e.g. "Gross") and its dates, as the
 * server sends them.
 */
class ContractAdjustment(
    private val m_type: AdjustmentType,
    private val m_amount: String?,
    private val m_amountCaption: String?,
    private val m_declarationDate: String?,
    private val m_exDate: String?,
    private val m_recordDate: String?,
    private val m_paymentDate: String?
) {
    enum class AdjustmentType {
        CASH,
        STOCK
    }

    fun adjustmentType(): AdjustmentType = m_type

    fun amount(): String? = m_amount

    fun amountCaption(): String? = m_amountCaption

    fun declarationDate(): String? = m_declarationDate

    fun exDate(): String? = m_exDate

    fun recordDate(): String? = m_recordDate

    fun paymentDate(): String? = m_paymentDate

    override fun toString(): String = "ContractAdjustment[$m_type $m_amountCaption $m_amount ex=$m_exDate pay=$m_paymentDate]"
}
