/*
 * Row adapter for FYI list items that makes the base adapter create FyiRowHolder instances, which
 * add a disclaimer visibility rule and fill the symbol, description and link views on top of the
 * base binding.
 */
package app.fyi

import android.view.View

import atws.shared.fyi.BaseFyiListLogic
import atws.shared.fyi.BaseFyiRowAdapter
import atws.shared.fyi.BaseFyiRowAdapter.FyiRowViewHolder
import atws.shared.fyi.FyiSubscriptionBase
import atws.shared.fyi.FyiTableRow

internal class FyiRowAdapter(logic: BaseFyiListLogic) : BaseFyiRowAdapter(logic) {
    
    class FyiRowHolder(view: View, subscription: FyiSubscriptionBase) : FyiRowViewHolder(view, subscription) {
        init {
            // Passing null makes the disclaimer start out GONE before any row has been bound.
            bindVisibility(null)
        }

        override fun bindVisibility(row: FyiTableRow?) {
            // The base visibility rules run first, and the disclaimer's visibility is set after
            // them.
            super.bindVisibility(row)

            // The disclaimer is only shown for an opened row whose data does not hide it
            val showDisclaimer = row != null && row.rowState().isOpened && !row.fyiData().isDisclaimerHidden()
            m_disclaimerText.visibility =  if (showDisclaimer) View.VISIBLE else View.GONE
        }

        override fun bindDetails(row: FyiTableRow) {
            super.bindDetails(row)

            symbolView.text = row.symbolText()
            descriptionView.text = row.descriptionText()
            // The text views are filled and stripUnderLines is called only after the base class
            // has bound its details.
            linkView.stripUnderLines()
        }
    }
    
    override fun createViewHolder(view: View, subscription: FyiSubscriptionBase): FyiRowViewHolder {
        return FyiRowHolder(view, subscription)
    }
}
