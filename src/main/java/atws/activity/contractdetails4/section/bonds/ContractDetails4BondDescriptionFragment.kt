/*
 * Shows the bond description as a vertical list of horizontal field rows that the user can expand
 * and collapse. The collapsed state uses the reduced description list and the expanded state uses
 * the extended one, both built with the EXCLUDE_NEXT_OPTION flag. Its subscription is the plain
 * section subscription for its descriptor, with no extra requests.
 */
package atws.activity.contractdetails4.section.bonds

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.contractdetails4.ContractDetails4SectionSubscription

import atws.activity.contractdetails.BondDataField
import atws.activity.contractdetails.ContractDetailsData
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import atws.app.R
import atws.shared.activity.base.BaseSubscription

class ContractDetails4BondDescriptionFragment : ContractDetails4BondBaseSectionFragment<ContractDetails4SectionSubscription>() {

    override fun sectionTitleRes() = R.string.BOND_DESCRIPTION

    override fun bondFieldLayoutRes() = R.layout.contract_details_4_bond_horizontal_field

    /**
     * Passed to BondFieldsAdapter along with the callback that calls changeExpandedState, and is
     * the only section here that returns true.
     */
    override fun expandingFields() = true

    override fun rvLayoutManager(context: Context): RecyclerView.LayoutManager = LinearLayoutManager(context)

    /**
     * The same exclusion flag is used for both lists, so switching state never adds or removes
     * that field.
     */
    override fun collapsedFields(): List<BondDataField> = BondDataField.descriptionSectionReducedList(BondDataField.EXCLUDE_NEXT_OPTION)

    override fun expandedFields(): List<BondDataField> = BondDataField.descriptionSectionExtendedList(BondDataField.EXCLUDE_NEXT_OPTION)

    override fun loggerName() = "ContractDetails4BondDescriptionFragment"

    override fun createSubscriptionImpl(key: BaseSubscription.SubscriptionKey,
                                        fragLogic: ContractDetails4SectionFragLogic,
                                        contractDetailsData: ContractDetailsData,
                                        vararg extraData: Any): ContractDetails4SectionSubscription {
        return ContractDetails4SectionSubscription(key, fragLogic, contractDetailsData, fragLogic.sectionDescriptor())
    }

}
