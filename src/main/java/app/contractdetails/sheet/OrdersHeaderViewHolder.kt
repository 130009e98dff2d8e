/*
 * Bottom-sheet holder for the orders/trades section: it supplies the header and row layouts, the
 * row holder and the section title. It keeps the order counter and P&L text views that it finds in
 * createView. Both update methods do nothing until createView has run, because those views stay
 * null until then. updateHeader shows the counter only for a positive count, and updateTitle shows
 * the P&L view only in the two position title modes.
 */
package app.contractdetails.sheet

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import atws.activity.contractdetails.BottomSheetToHeaderViewModel
import atws.activity.contractdetails4.BottomSheetSectionHolder
import atws.app.R
import control.AllowedFeatures
import app.resources2.ResourceStrings

class OrdersHeaderViewHolder(
    parentFragment: Fragment,
    listener: BottomSheetSectionHolder.SectionListener,
) :  BottomSheetSectionHolder(parentFragment, listener) {

    private var orderCounterView: TextView? = null
    private var pnlView: TextView? = null

    override fun headerLayoutId(): Int = R.layout.contract_details_3_bottom_sheet_header
    override fun sectionTitle(): String = ResourceStrings.getString(R.string.ORDERS_SLASH_TRADES)
    /**
     * Branded apps get a different row layout; rows are built by the same holder in both cases.
     */
    override fun rowLayoutId(): Int = if (AllowedFeatures.isBrandedApp()) R.layout.impact_hsbc_order_row else R.layout.impact_cd_order_row
    override fun createRowHolder(view: View): OrderRowHolder = OrderRowHolder(view, false, null)

    override fun updateHeader(titleMode: BottomSheetToHeaderViewModel.TitleMode, headerState: BottomSheetToHeaderViewModel.HeaderState?) {
        // For example, a count of 3 shows "3", while a count of 0 or a null state hides the
        // counter.
        orderCounterView?.visibility = if (headerState == null || headerState.count() <= 0) View.GONE else View.VISIBLE
        orderCounterView?.text = headerState?.count().toString()
    }

    override fun updateTitle(titleMode: BottomSheetToHeaderViewModel.TitleMode, titleState: BottomSheetToHeaderViewModel.TitleState?) {

        // Visibility depends only on the mode; the text changes only for a non-null state, so a
        // null state keeps the previous text.
        pnlView?.visibility =
            if (titleMode == BottomSheetToHeaderViewModel.TitleMode.PARTITIONED_POSITION || titleMode == BottomSheetToHeaderViewModel.TitleMode.POSITION) {
                View.VISIBLE
            } else {
                View.GONE
            }

        if (titleState != null) {
            pnlView?.text = BottomSheetSectionHolder.resolveTitle(titleState, pnlView?.context, false)
        }
    }

    override fun createView(container: ViewGroup): View {
        return super.createView(container).apply {
            orderCounterView = findViewById(R.id.order_counter)

            // Starts hidden until updateTitle receives a position mode.
            pnlView = findViewById<TextView>(R.id.pnl)?.apply {
                visibility = View.GONE
            }
        }
    }
}
