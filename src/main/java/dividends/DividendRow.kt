/*
 * Wraps one ContractAdjustment as a table row model, so dividend columns can read its dates,
 * amount and caption through simple pass-through getters.
 */
package dividends

import dividends.ContractAdjustment
import model2.ColumnModelBase

class DividendRow(private val m_dividend: ContractAdjustment) : ColumnModelBase() {
    fun isCashAdjustment(): Boolean {
        return m_dividend.adjustmentType() == ContractAdjustment.AdjustmentType.CASH
    }

    fun getRecordDate(): String? {
        return m_dividend.recordDate()
    }

    fun getDeclarationDate(): String? {
        return m_dividend.declarationDate()
    }

    fun getExDate(): String? {
        return m_dividend.exDate()
    }

    fun getPaymentDate(): String? {
        return m_dividend.paymentDate()
    }

    fun getAmount(): String? = m_dividend.amount()

    fun getAmountCaption(): String? = m_dividend.amountCaption()

    /**
     * True only when the caption is neither null nor empty, so a caption made of spaces still
     * counts as present.
     */
    fun hasAmountCaption(): Boolean = !m_dividend.amountCaption().isNullOrEmpty()
}
