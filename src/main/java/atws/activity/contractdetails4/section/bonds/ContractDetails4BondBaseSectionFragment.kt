/*
 * Shows a bond section as a RecyclerView of BondDataField rows that a BondFieldsAdapter binds from
 * the contract record. Subclasses supply the title, row layout, layout manager and the field lists
 * for the collapsed and expanded states. The collapsed flag survives recreation through the
 * saved-state bundle and picks the list bound in onViewCreatedGuarded. The adapter's toggle
 * callback flips the flag, swaps the list and redraws it from the subscription's record. Record
 * updates from the base fragment go straight to the adapter.
 */
package atws.activity.contractdetails4.section.bonds

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.contractdetails4.ContractDetails4SectionSubscription
import app.contractdetails4.bond.BondFieldsAdapter

import atws.activity.contractdetails.BondDataField
import atws.activity.contractdetails4.ContractDetails4BaseFragment
import atws.app.R

import control.MktDataChangesSet
import control.Record

abstract class ContractDetails4BondBaseSectionFragment<T : ContractDetails4SectionSubscription> : ContractDetails4BaseFragment<T>() {

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.contract_details_4_bond_description, container, false)
    }

    override fun onSaveInstanceGuarded(outState: Bundle) {
        super.onSaveInstanceGuarded(outState)

        // Read back in onViewCreatedGuarded, so a recreated view keeps the state the user chose.
        outState.putBoolean(STATE_LIST_COLLAPSED, m_listCollapsed)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        // With no saved state the current value stays, which starts as true; a bundle without the
        // key also gives true.
        savedInstanceState?.let {
            m_listCollapsed = it.getBoolean(STATE_LIST_COLLAPSED, true)
        }

        val fieldsList = view.findViewById<RecyclerView>(R.id.bond_fields_list)
        val context = fieldsList.context
        m_sectionTitleTV = view.findViewById<TextView>(R.id.section_title)
        // A value of 0 means no fixed title, and the text can be set later through
        // setSectionTitle.
        if (sectionTitleRes() != 0)
            m_sectionTitleTV.setText(sectionTitleRes())

        fieldsList.layoutManager = rvLayoutManager(context)
        fieldsList.adapter = m_fieldsAdapter
        m_fieldsAdapter.setBondFields(if (m_listCollapsed) collapsedFields() else expandedFields(), m_listCollapsed)
    }

    /**
     * Runs from the adapter's callback. After the list is swapped, every row is rebound from the
     * subscription's current record, because the newly listed fields have no values yet. It needs
     * a live subscription, or `!!` throws.
     */
    protected fun changeExpandedState() {
        m_listCollapsed = !m_listCollapsed
        val bondFields = if (m_listCollapsed) collapsedFields() else expandedFields()
        m_fieldsAdapter.setBondFields(bondFields, m_listCollapsed)
        updateFromRecordUi(subscription!!.contractDetailsData.record, null)
    }

    abstract fun sectionTitleRes(): Int

    /**
     * Valid only after onViewCreatedGuarded has set m_sectionTitleTV; before that the lateinit
     * access throws.
     */
    fun setSectionTitle(title: String) {
        m_sectionTitleTV.text = title
    }

    abstract fun bondFieldLayoutRes(): Int

    abstract fun expandingFields(): Boolean

    abstract fun collapsedFields(): List<BondDataField>

    abstract fun expandedFields(): List<BondDataField>

    abstract fun rvLayoutManager(context: Context): RecyclerView.LayoutManager

    override fun updateFromRecordUi(record: Record, changeSet: MktDataChangesSet?) {
        m_fieldsAdapter.updateFromRecord(record)
    }

    private lateinit var m_sectionTitleTV: TextView
    /**
     * Built while the object is being constructed, so expandingFields() and bondFieldLayoutRes()
     * run before any subclass property is initialised; overrides must not depend on subclass
     * state.
     */
    private val m_fieldsAdapter = BondFieldsAdapter(expandingFields(), bondFieldLayoutRes()) { changeExpandedState() }
    private var m_listCollapsed = true
}

private const val STATE_LIST_COLLAPSED = "STATE_LIST_COLLAPSED"
