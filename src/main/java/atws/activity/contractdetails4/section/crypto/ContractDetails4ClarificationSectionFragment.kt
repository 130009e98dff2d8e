/*
 * Shows a clarification panel for one contract details section, bound to a container in the
 * section's layout. Each record update picks a clarification origin from two inputs: whether the
 * record's position is non-zero, and where the section sits (main page or bottom sheet). It then
 * either shows the panel for the contract's conid with that origin or resets it. The view-bound
 * logic object exists only between view creation and view destruction, and pending work is resent
 * before it is dropped.
 */
package atws.activity.contractdetails4.section.crypto

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.contractdetails4.ContractDetails4SectionSubscription
import app.theme.ClarificationUiLogic
import atws.activity.contractdetails.ContractDetailsData
import atws.activity.contractdetails4.ContractDetails4BaseFragment
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import control.MktDataChangesSet
import control.Record
import crypto.ContractClarificationOrigin
import portfolio.PositionUtils
import text.StringUtils

/**
 * Renders contract clarification section
 */
class ContractDetails4ClarificationSectionFragment : ContractDetails4BaseFragment<ContractDetails4SectionSubscription>() {

    /**
     * Null before the view is inflated and after it is destroyed, so the safe calls below make
     * record updates outside that window do nothing.
     */
    private var m_contractClarificationLogic : ClarificationUiLogic? = null

    override fun loggerName() = "ContractDetails4ClarificationSectionFragment"

    override fun createSubscriptionImpl(key : BaseSubscription.SubscriptionKey, fragLogic : ContractDetails4SectionFragLogic, contractDetailsData : ContractDetailsData, vararg extraData : Any) =
            ContractDetails4SectionSubscription(key, fragLogic, contractDetailsData, fragLogic.sectionDescriptor)

    override fun onCreateViewGuarded(inflater : LayoutInflater, container : ViewGroup?, savedInstanceState : Bundle?) : View {
        val result = inflater.inflate(R.layout.contract_details_4_clarification_section, container, false)
        m_contractClarificationLogic = ClarificationUiLogic(result,
                R.id.cd_contract_clarification_container)
        return result
    }

    override fun onDestroyViewGuarded() {
        // Pending clarification work is handed on before the reference is cleared, because after
        // this point no later update can reach this instance.
        m_contractClarificationLogic?.resendPending()
        m_contractClarificationLogic = null
        super.onDestroyViewGuarded()
    }

    override fun updateFromRecordUi(record : Record, changeset : MktDataChangesSet?) {
        val conid = record.conid()
        val clarificationOrigin = getContractClarificationOrigin(PositionUtils.isNonZero(record.position()), fragmentLogic().sectionPosition)
        // The panel is shown only when there is both a conid and an origin; an empty conid or an
        // unsupported position/placement pair clears it instead.
        if (StringUtils.isNotEmpty(conid) && clarificationOrigin != null)
            m_contractClarificationLogic?.show(conid, clarificationOrigin)
        else
            m_contractClarificationLogic?.reset()
    }


    private fun getContractClarificationOrigin(hasPosition : Boolean, position : ContractDetails4SectionDescriptor.SectionPosition) : ContractClarificationOrigin? {
        // Traced cases: no position on MAIN gives CONTRACT; a non-zero position in BOTTOM_SHEET
        // gives POSITION; a position on MAIN or no position in BOTTOM_SHEET gives null, which
        // makes the caller reset the panel.
        val isContractOrigin = !hasPosition && position == ContractDetails4SectionDescriptor.SectionPosition.MAIN
        val isPositionOrigin = hasPosition && position == ContractDetails4SectionDescriptor.SectionPosition.BOTTOM_SHEET
        return when {
            isContractOrigin -> ContractClarificationOrigin.CONTRACT
            isPositionOrigin -> ContractClarificationOrigin.POSITION
            else -> null
        }
    }
}
