/*
 * A contract details section that shows or hides a chart disclaimer text view on each record
 * update. It holds the view reference only from view creation until view destruction.
 */
package atws.impact.contractdetails3.sections

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.chart.ChartStudyUtil
import control.Record

class ContractDetails3ChartDisclamerFragment : BaseContractDetailsFragment<BaseSubscription>() {

    var chartDisclaimer: TextView? = null

    override fun loggerName(): String = "ContractDetails3ChartDisclamerFragment"

    override fun getLayoutResId(): Int =
        super.getLayoutResId()

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        chartDisclaimer = view.findViewById(R.id.chartDisclaimer)
    }

    override fun onDestroyViewGuarded() {
        // Clearing the reference first means record updates that arrive after the view is gone do
        // nothing, and the dead view is not kept alive.
        chartDisclaimer = null
        super.onDestroyViewGuarded()
    }

    override fun updateUiFromRecord(record: Record) {
        super.updateUiFromRecord(record)
        // Re-evaluated on every record, so the disclaimer can appear or disappear as the record
        // changes.
        chartDisclaimer?.isVisible = ChartStudyUtil.needsDisclaimer(record)
    }
}
