/*
 * Shows the ASX data block of a contract-details page, filled once from the first market-data
 * record that carries ASX data. The inflated view starts gone and is kept in contentView.
 * updateFromRecordUi fills its container through AsxDataSection and then makes it visible, with
 * uiInitialized guarding against a second fill. Destroying the view clears both, so a recreated
 * view is filled again from the next record.
 */
package atws.activity.contractdetails4.section

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.contractdetails4.ContractDetails4SectionSubscription
import atws.activity.contractdetails.ContractDetailsData
import atws.activity.contractdetails2.AsxDataSection
import atws.activity.contractdetails4.ContractDetails4BaseFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.BaseUIUtil
import control.MktDataChangesSet
import control.Record
import java.util.concurrent.atomic.AtomicBoolean

class ContractDetails4AsxFragment : ContractDetails4BaseFragment<ContractDetails4SectionSubscription>() {

    var contentView: View? = null
    /**
     * Set on the first successful fill and reset in onDestroyViewGuarded; while it is true,
     * further record updates leave the rows as they are.
     */
    val uiInitialized = AtomicBoolean(false)

    override fun createSubscriptionImpl(
        key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, contractDetailsData: ContractDetailsData, vararg extraData: Any
    ): ContractDetails4SectionSubscription {
        return ContractDetails4SectionSubscription(key, fragLogic, contractDetailsData, fragLogic.sectionDescriptor)
    }

    override fun loggerName(): String {
        return "ContractDetails4AsxFragment"
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val viewer = inflater.inflate(R.layout.contract_details_4_asx_section, container, false)
        // Stays gone until a record with ASX data arrives, so an empty section takes no space on
        // the page.
        BaseUIUtil.setVisibleOrGone(viewer, false)
        contentView = viewer
        return viewer
    }

    override fun onDestroyViewGuarded() {
        contentView = null
        uiInitialized.set(false)
        super.onDestroyViewGuarded()
    }

    override fun updateFromRecordUi(record: Record, changes: MktDataChangesSet?) {
        contentView?.let {
            val asxInfo = record.getAsxData()
            // The null check comes first so the flag is claimed only when there is data; a record
            // without ASX data leaves it false, and a later record can still fill the rows.
            if (asxInfo == null || uiInitialized.getAndSet(true)) {
                return
            }
            val container = it.findViewById<ViewGroup>(R.id.container)
            AsxDataSection.fillFields(layoutInflater, container, R.layout.contract_details_4_asx_data_row, record)
            BaseUIUtil.setVisibleOrGone(it, true)
        }
    }

}
