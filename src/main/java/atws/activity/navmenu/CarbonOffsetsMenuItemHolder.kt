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
    NavMenuAdapter.ItemHolder(inflater, parent, adapter, R.layout.nav_menu_item_basic_impact) {

    override fun bindItem(item: Any?) {
        // A non-null item that is not a NavMenuItem throws ClassCastException here.
        item.let { bindMenuItem(it as NavMenuItem?) }
    }

    override fun bindMenuItem(descriptor: NavMenuItem?) {
        super.bindMenuItem(descriptor)
        // This holder only binds CarbonOffsetsItem; any other descriptor, or null, fails this
        // cast.
        val offsetsItem = descriptor as CarbonOffsetsItem
        val sphere = offsetsItem.isEmpty()
        // With no offsets, show the plain title and hide the subtitle. Otherwise show the tons and
        // the current calendar year.
        if (sphere) {
            titleView().setText(R.string.CARBON_OFFSETS)
            subtitleView().text = null
            subtitleView().visibility = View.GONE
        } else {
            titleView().text = ResourceStrings.getFormattedString(
                R.string.X_TONS,
                NumberUtils.getNumberFormat().format(offsetsItem.getOffsets()?.getTons())
            )
            val subtitle = ResourceStrings.getFormattedString(R.string.OFFSET_IN_YEAR, Calendar.getInstance()[Calendar.YEAR].toString())
            subtitleView().text = subtitle
            subtitleView().visibility = View.VISIBLE
        }
    }
}
