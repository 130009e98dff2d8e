/*
 * Order row for the contract-details orders list that reports itself as the see-all row and
 * chooses its layout according to the build type.
 */
package app.contractdetails.orders

import atws.activity.contractdetails.ContractDetailsData
import atws.app.R
import app.jaltavio.table.OrderRow
import control.Features

class OrderSeeAllRow(val cdData: ContractDetailsData) : OrderRow(null, null) {

    override fun isSeeAllRow(): Boolean {
        return true
    }

    companion object {
        val seeAllRowLayout: Int
            get() = if (Features.isImpactBuild()) R.layout.contract_details_3_order_see_all_row else R.layout.contract_details_4_order_see_all_row
    }
}
