/*
 * Shows general bond information as a two-column grid of vertical fields, with a title taken from
 * the record instead of a string resource. Both states use the same field list and expanding is
 * turned off, so the list never changes. Its subscription adds a one-off contract-details request
 * when it is activated for a bond or a bill. When the details arrive they are stored on the
 * record, and the fragment is redrawn through a posted task.
 */
package atws.activity.contractdetails4.section.bonds

import android.content.Context

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.contractdetails4.ContractDetails4SectionSubscription
import app.marketdata.IntFlags
import app.marketdata.MarketDataField
import app.marketdata.MarketDataFlags

import atws.activity.contractdetails.BondDataField
import atws.activity.contractdetails.ContractDetailsData
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.app.BaseTwsPlatform

import control.MktDataChangesSet
import control.Record

import app.contracts.ContractDetails
import app.contracts.GroupListener
import app.contracts.SecType

import text.StringUtils

class ContractDetails4BondGeneralInfoFragment : ContractDetails4BondBaseSectionFragment<ContractDetails4BondGeneralInfoFragment.GeneralInfoSubscription>() {

    override fun createSubscriptionImpl(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        contractDetailsData: ContractDetailsData,
        vararg extraData: Any
    ) = GeneralInfoSubscription(key, fragLogic, contractDetailsData, fragLogic.sectionDescriptor())


    override fun bondFieldLayoutRes() = R.layout.contract_details_4_bond_vertical_field

    /**
     * Because collapsedFields and expandedFields return the same list, a toggle would change
     * nothing anyway.
     */
    override fun expandingFields() = false

    /**
     * Fields fill two columns, so for example six fields take three rows.
     */
    override fun rvLayoutManager(context: Context): RecyclerView.LayoutManager = GridLayoutManager(context, 2)

    override fun collapsedFields(): List<BondDataField> = BondDataField.GENERAL_EXTENDED

    override fun expandedFields(): List<BondDataField> = BondDataField.GENERAL_EXTENDED

    override fun loggerName() = "ContractDetails4BondGeneralInfoFragment"

    /**
     * 0 makes the base class skip setText, so the title is set only by updateFromRecordUi below.
     */
    override fun sectionTitleRes() = 0

    /**
     * The base class binds the fields first. The title is replaced only when it is non-empty, so
     * an empty value keeps the title already shown.
     */
    override fun updateFromRecordUi(record: Record, changeSet: MktDataChangesSet?) {
        super.updateFromRecordUi(record, changeSet)
        val sectionTitle = record.generalInfo().title()
        if (StringUtils.isNotEmpty(sectionTitle))
            setSectionTitle(sectionTitle!!)
    }


    class GeneralInfoSubscription(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        cdData: ContractDetailsData,
        sectionDescriptor: ContractDetails4SectionDescriptor
    ) : ContractDetails4SectionSubscription(key, fragLogic, cdData, sectionDescriptor) {

        override fun onActivated() {
            super.onActivated()
            // Other security types never send the request. contractDetailsLoaded stops a repeat
            // request on a later activation once a reply has come back.
            if ((SecType.isBondOrBill(SecType.fromCode(sectionData.record.secType())))) {
                if (!contractDetailsLoaded)
                    requestContractDetails()
            }
        }

        fun requestContractDetails() {
            // The callbacks do not change the flag or redraw directly; they post that work through
            // BaseTwsPlatform.post.
            sectionData.record.requestContractDetails(object : GroupListener {

                override fun onMessage(reason: String) {
                    // An error reply still counts as loaded, so no retry is made.
                    BaseTwsPlatform.post { contractDetailsLoaded = true }
                }

                override fun onGroup(contractDetails: ContractDetails) {
                    // The details are stored on the record before the posted redraw, so
                    // updateFromRecordUi reads them. If the fragment is null when the task runs,
                    // the redraw is skipped.
                    sectionData.record.setContractDetails(contractDetails)
                    BaseTwsPlatform.post {
                        contractDetailsLoaded = true
                        sectionData.fragment?.updateFromRecordUi(sectionData.record, null)
                    }
                }

            }, MarketDataFlags.requestFlags(MarketDataFlags.of(IntFlags(MarketDataField.FIELD_29))))
        }

        override fun loggerName() = "ContractDetails4BondGeneralInfoSubscription"

        // Set once the contract details request has ended, successfully or not, so it is sent only once
        private var contractDetailsLoaded = false

    }

}
