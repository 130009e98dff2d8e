/*
 * Shows the bond's next-option value in a view that stays hidden until that value is non-empty.
 * The view and its text field are captured when the view is created. Each record update compares
 * the new value with the last one applied, and the view is redrawn only when the value has
 * changed.
 */
package atws.activity.contractdetails4.section.bonds

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import app.contractdetails4.ContractDetails4SectionSubscription

import atws.activity.contractdetails.BondDataField
import atws.activity.contractdetails.ContractDetailsData
import atws.activity.contractdetails4.ContractDetails4BaseFragment
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.BaseUIUtil

import control.MktDataChangesSet
import control.Record

import text.StringUtils

class ContractDetails4BondNextOptFragment : ContractDetails4BaseFragment<ContractDetails4SectionSubscription>() {

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The view starts out hidden, and the references kept here are what updateFromRecordUi
        // writes to.
        return inflater.inflate(R.layout.contract_details_4_bond_next_option, container, false).apply {
            textView = findViewById(R.id.text_next_option_value)
            BaseUIUtil.setVisibleOrGone(this, false)
            contentView = this
        }
    }

    override fun createSubscriptionImpl(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        contractDetailsData: ContractDetailsData,
        vararg extraData: Any
    ): ContractDetails4SectionSubscription = ContractDetails4SectionSubscription(key, fragLogic, contractDetailsData, fragLogic.sectionDescriptor())

    override fun updateFromRecordUi(record: Record, changeSet: MktDataChangesSet?) {
        val nextOpt = BondDataField.NEXT_OPTION.value(record)
        // Both the cache and the first value can be null, so a record with no next option returns
        // here and the view stays hidden.
        if (StringUtils.areEqual(optNextDate, nextOpt)) return
        // Stored only once a view exists, so a later identical value still updates the view.
        contentView?.let { view ->
            optNextDate = nextOpt
            // A null or empty value hides the view. The value is still cached, so repeats of the
            // same empty value return early.
            if (!StringUtils.isNotEmpty(nextOpt)) {
                BaseUIUtil.setVisibleOrGone(view, false)
                return
            }
            textView?.text = nextOpt
            BaseUIUtil.setVisibleOrGone(view, true)
        }

    }

    override fun loggerName() = "ContractDetails4BondNextOptFragment"

    /**
     * Set in onCreateViewGuarded; while it is null, updates neither draw nor cache a value.
     */
    var contentView: View? = null
    var optNextDate: String? = null
    var textView: TextView? = null
}
