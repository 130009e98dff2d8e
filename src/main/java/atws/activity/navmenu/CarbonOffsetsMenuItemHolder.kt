/*
 * Displays the carbon offsets entry of the navigation menu. When the item holds no offsets, it
 * shows the plain caption and hides the details line. Otherwise it shows the formatted tonnage as
 * the caption and a line naming the current year. All of this rebinds on each call from the
 * adapter.
 */
package atws.activity.navmenu

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.impact3.CarbonOffsetsItem
import atws.app.R
import atws.shared.ui.SelectionAdapter
import app.resources2.ResourceStrings
import utils.NumberUtils
import java.util.Calendar

class CarbonOffsetsMenuItemHolder(inflater: LayoutInflater, parent: ViewGroup, adapter: SelectionAdapter) :
    NavMenuAdapter.BasicImpactHolder(inflater, parent, adapter, R.layout.nav_menu_item_basic_impact) {

    /**
     * Hands the item on to bindBasic; there the cast throws unless the item is a
     * CarbonOffsetsItem.
     */
    override fun bindItem(item: Any?) {
        item.let { bindBasic(it as NavMenuItem?) }
    }

    override fun bindBasic(descriptor: NavMenuItem?) {
        super.bindBasic(descriptor)
        val offsetsItem = descriptor as CarbonOffsetsItem
        // Chooses between the placeholder layout and the tonnage layout.
        val sphere = offsetsItem.isEmpty()
        if (sphere) {
            caption.setText(R.string.CARBON_OFFSETS)
            // Clears the text as well as hiding the view, so a recycled view shows no stale year.
            details.text = null
            details.visibility = View.GONE
        } else {
            caption.text = ResourceStrings.getFormattedString(
                R.string.X_TONS,
                NumberUtils.getNumberFormat().format(offsetsItem.getOffsets()?.getTons())
            )
            // The year comes from the device's default calendar and is turned into text with
            // toString, so it gets no grouping separator from the number format.
            val subtitle = ResourceStrings.getFormattedString(R.string.OFFSET_IN_YEAR, Calendar.getInstance()[Calendar.YEAR].toString())
            details.text = subtitle
            details.visibility = View.VISIBLE
        }
    }
}
