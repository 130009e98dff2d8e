/*
 * Shows a checkmark or a cross for each feature in BondDataField.CONTRACT_DETAILS_4_FEATURES. When
 * the view is created, one row per feature is inflated into a ConstraintLayout, registered with a
 * Flow helper that arranges it, and kept in a map keyed by field. Each record update looks up
 * every row, sets its label and icon from the record's value, and hides rows that have no value.
 * onViewCreatedGuarded must run before any update, since the map lookup uses `!!`.
 */
package atws.activity.contractdetails4.section.bonds

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout

import app.contractdetails4.ContractDetails4SectionSubscription

import atws.activity.contractdetails.BondDataField
import atws.activity.contractdetails.ContractDetailsData
import atws.activity.contractdetails4.ContractDetails4BaseFragment
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import atws.app.R
import atws.shared.activity.base.BaseSubscription

import control.MktDataChangesSet
import control.Record

class ContractDetails4BondCharacteristicsFragment : ContractDetails4BaseFragment<ContractDetails4SectionSubscription>() {

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        m_characteristicsContainer = view.findViewById(R.id.characteristic_container)
        m_characteristicsFlow = view.findViewById(R.id.bond_characteristics_flow)

        // Each row gets a generated id because a Flow refers to its children by id. The row must
        // be a child of the container as well as being added to the flow.
        BondDataField.CONTRACT_DETAILS_4_FEATURES.forEach { f ->
            val inflater = LayoutInflater.from(view.context)
            val fieldVh = inflater.inflate(R.layout.contract_details_4_bond_characteristic_item, m_characteristicsContainer, false)
            fieldVh.id = View.generateViewId()
            m_characteristicsContainer.addView(fieldVh)
            m_characteristicsFlow.addView(fieldVh)
            m_featuresViewHolder[f] = fieldVh
        }
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.contract_details_4_bond_characteristic_section, container, false)
    }

    override fun createSubscriptionImpl(key: BaseSubscription.SubscriptionKey,
                                        fragLogic: ContractDetails4SectionFragLogic,
                                        contractDetailsData: ContractDetailsData,
                                        vararg extraData: Any): ContractDetails4SectionSubscription {
        return ContractDetails4SectionSubscription(key, fragLogic, contractDetailsData, fragLogic.sectionDescriptor())
    }

    override fun updateFromRecordUi(record: Record, changeSet: MktDataChangesSet?) {
        BondDataField.CONTRACT_DETAILS_4_FEATURES.forEach { f ->
            val fieldVh = m_featuresViewHolder[f]
            fieldVh!!.findViewById<TextView>(R.id.characteristic).setText(f.labelResourceId())
            // Without contract details on the record the value stays null, and the row is hidden.
            val data = if (record.contractDetails() != null) f.value(record) else null
            if (data != null)
                // The icon is chosen by String.toBoolean, which is true only for "true" in any
                // letter case. So "TRUE" shows the checkmark, while "1" or "yes" shows the cross.
                fieldVh.findViewById<ImageView>(R.id.feature_enabled).
                        setImageResource(if (data.toBoolean()) R.drawable.ic_checkmark else R.drawable.ic_close)
            // GONE removes the row from the Flow layout instead of leaving an empty slot.
            fieldVh.visibility = if (data != null) View.VISIBLE else View.GONE
        }
    }

    /**
     * Filled once per view creation, with one entry for each feature; updateFromRecordUi relies on
     * every key being present.
     */
    private val m_featuresViewHolder = mutableMapOf<BondDataField, View>()
    private lateinit var m_characteristicsContainer: ConstraintLayout
    private lateinit var m_characteristicsFlow: Flow
}
