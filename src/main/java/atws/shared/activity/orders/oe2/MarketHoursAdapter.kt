package atws.shared.activity.orders.oe2

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * The market hours choices of the order editor sheet, one MarketHoursType row each.
 */
class MarketHoursAdapter : SelectableItemAdapter() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = SelectableItemAdapter.ViewHolder(parent, this)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItem(holder as SelectableItemAdapter.ViewHolder, position)
    }
}
