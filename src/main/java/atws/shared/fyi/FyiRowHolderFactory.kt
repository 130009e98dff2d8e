/*
 * Supplies the view holders for FYI list rows. A row shows either its symbol or its description as
 * the title. The separate description and the expand icon appear only for opened rows, and the
 * status view gets a details listener when the notification has details.
 */
package atws.shared.fyi

import android.view.View
import atws.shared.util.BaseUIUtil
import resources.ViewIds

/**
 * Creates the row holders of the FYI list.
 */
class FyiRowHolderFactory(fyiList: BaseFyiListLogic) : BaseFyiRowAdapter(fyiList) {
    override fun createViewHolder(view: View, subscription: FyiSubscriptionBase): BaseFyiRowAdapter.FyiRowViewHolder = FyiRowViewHolder(view, subscription)

    class FyiRowViewHolder(view: View, subscription: FyiSubscriptionBase) : BaseFyiRowAdapter.FyiRowViewHolder(view, subscription) {
        val expandIcon: View = view.findViewById(ViewIds.expandIcon)

        init {
            // Binding with a null row at construction hides the description until a real row is
            // bound.
            bindVisibility(null)
        }

        override fun bindVisibility(row: FyiTableRow?) {
            super.bindVisibility(row)
            val opened = row?.state()?.isOpened() ?: false
            // With a null row `opened` is false, so the `row!!` below is reached only for a
            // non-null row; `fullText` already implies `opened`.
            val fullText = opened && row?.notification()?.hasDetails() ?: false
            // the description is shown only for an opened row with details that is not shown as title
            descriptionView.visibility = if (opened && fullText && !row!!.showDescriptionAsTitle()) View.VISIBLE else View.GONE
        }

        override fun bindListeners(row: FyiTableRow) {
            super.bindListeners(row)
            if (row.notification().hasDetails()) {
                // Only notifications with details get the status-view listener that opens more;
                // rows without details get none here.
                statusView.setOnClickListener(createMoreClickListener(row))
            }
        }

        override fun bindTitle(row: FyiTableRow?) {
            super.bindTitle(row)
            // The base title binding is followed by hiding the expand icon; bindDetails sets it
            // again from the opened state.
            BaseUIUtil.setVisibleOrInvisible(expandIcon, false)
        }

        override fun bindDetails(row: FyiTableRow) {
            super.bindDetails(row)
            val fyiSub = row.state()
            symbolView.text = if (row.showDescriptionAsTitle()) {
                row.description()
            } else {
                row.symbol()
            }
            // The description text is cleared when it already serves as the title or the row is
            // closed, so it never shows twice.
            descriptionView.text = if (row.showDescriptionAsTitle() || !fyiSub.isOpened()) {
                ""
            } else {
                row.description()
            }
            BaseUIUtil.setVisibleOrInvisible(expandIcon, fyiSub.isOpened())
        }
    }
}
