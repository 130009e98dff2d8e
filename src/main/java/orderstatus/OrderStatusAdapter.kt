/*
 * Builds the order status color legend as a RecyclerView list. The adapter copies the color and
 * description pairs from OrderStatusColors once, in their map order. Each row tints an image with
 * the parsed hex color and shows the text from the string resource id.
 */
package orderstatus

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import utils.JsonUtils

internal class OrderStatusAdapter : RecyclerView.Adapter<OrderStatusAdapter.OrderStatusViewHolder>() {
    /**
     * This is a snapshot taken at construction, so the item count is fixed.
     */
    private val statuses = OrderStatusColors.asPairList()

    override fun getItemCount(): Int {
        return statuses.size
    }

    override fun onBindViewHolder(holder: OrderStatusViewHolder, position: Int) {
        holder.bindDescription(statuses[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderStatusViewHolder {
        return OrderStatusViewHolder(parent)
    }

    internal class OrderStatusViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        JsonUtils.inflateLayout(
            parent,
            R.layout.impact_order_status_color_item
        )
    ) {
        private val colorView: ImageView = itemView.findViewById(R.id.order_status_color)
        private val definitionView: TextView = itemView.findViewById(R.id.order_status_definition)

        fun bindDescription(orderStatusDescription: Pair<String, Int>) {
            ImageViewCompat.setImageTintList(
                colorView,
                ColorStateList.valueOf(Color.parseColor(orderStatusDescription.first))
            )
            definitionView.setText(orderStatusDescription.second)
        }
    }
}
