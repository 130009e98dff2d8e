/*
 * Connects the base price panel to a quote-permission view that is refreshed with each record
 * update.
 */
package atws.activity.contractdetails

import android.view.View
import androidx.fragment.app.FragmentActivity
import atws.activity.contractdetails.quoteinfopermission.QuoteInfoPermissionView
import control.Record

class ContractDetailsPricePanel(activity: FragmentActivity, pricePanel: View, contractDetailsData: ContractDetailsData) : PricePanelViewModel(activity, pricePanel, contractDetailsData.dataSource, false) {

    init {
        initPanel()
    }

    @JvmField
    val quoteInfoPermission = QuoteInfoPermissionView(pricePanel, contractDetailsData.record())

    /**
     * The base panel updates first, then the permission view is refreshed with the same record.
     */
    override fun updateFromRecord(record: Record, id: Int) {
        super.updateFromRecord(record, id)
        quoteInfoPermission.refresh(record)
    }
}
