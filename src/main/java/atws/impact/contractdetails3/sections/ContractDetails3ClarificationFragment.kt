/*
 * A contract details section that shows a position clarification text only where it fits the
 * context: in the main section for a zero position, and in the bottom sheet for a non-zero one. A
 * ClarificationUiLogic bound to the root view is created with the view and driven by each record
 * update. On view destruction it gets resendPending and is then dropped.
 */
package atws.impact.contractdetails3.sections

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import atws.app.R
import atws.impact.contractdetails3.config.ContractDetails3SectionDescriptor
import atws.shared.activity.base.BaseSubscription
import app.theme.ClarificationUiLogic
import control.Record
import crypto.ContractClarificationOrigin
import app.marketdata.IntFlags
import app.marketdata.MarketDataField
import portfolio.PositionUtils
import text.StringUtils

class ContractDetails3ClarificationFragment : BaseContractDetailsFragment<BaseSubscription>() {

    /**
     * Non-null only while a view exists, so record updates outside that window are ignored through
     * the safe calls.
     */
    private var contractClarificationLogic: ClarificationUiLogic? = null

    override fun mktDataFlags() = IntFlags(MarketDataField.CONTRACT_CLARIFICATION)

    override fun loggerName() = "ContractDetails3ClarificationFragment"

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return super.onCreateViewGuarded(inflater, container, savedInstanceState).also { root ->
            contractClarificationLogic = ClarificationUiLogic(root, R.id.cd_contract_clarification_container)
        }
    }

    override fun onDestroyViewGuarded() {
        // Called before the reference is cleared, because after that nothing can reach this logic
        // object.
        contractClarificationLogic?.resendPending()
        contractClarificationLogic = null
        super.onDestroyViewGuarded()
    }

    override fun updateUiFromRecord(record: Record) {
        val clarificationText = record.positionClarification()
        val isPositionNonZero = PositionUtils.isNonZero(record.position())
        val sectionPosition = sectionData()?.sectionPosition

        val origin = getContractClarificationOrigin(isPositionNonZero, sectionPosition)

        // The text is asserted non-null only after the isNotEmpty check passes. If that check
        // fails, or if no origin matches, the container is reset instead.
        if (StringUtils.isNotEmpty(clarificationText) && origin != null) {
            contractClarificationLogic?.show(clarificationText!!, origin)
        } else {
            contractClarificationLogic?.reset()
        }
    }

    private fun getContractClarificationOrigin(
        isPositionNonZero: Boolean,
        sectionPosition: ContractDetails3SectionDescriptor.SectionPosition?
    ): ContractClarificationOrigin? {
        // Example: a non-zero position in MAIN gives null, so the clarification is hidden there. A
        // zero position in BOTTOM_SHEET, or a null section position, also gives null.
        return when {
            !isPositionNonZero && sectionPosition == ContractDetails3SectionDescriptor.SectionPosition.MAIN ->
                ContractClarificationOrigin.CONTRACT

            isPositionNonZero && sectionPosition == ContractDetails3SectionDescriptor.SectionPosition.BOTTOM_SHEET ->
                ContractClarificationOrigin.POSITION

            else -> null
        }
    }
}
