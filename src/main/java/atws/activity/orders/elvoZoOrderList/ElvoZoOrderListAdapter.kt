/*
 * A RecyclerView adapter that shows a list of mixed items: a header, order rows for an OCA group
 * and a group footer. getItemViewType reports each item's type id, onCreateViewHolder uses that id
 * to pick a matching holder, and bindItem casts both holder and item back to the concrete types.
 * All three must agree on the same ItemType ids. An id that matches neither order nor footer gets
 * a header holder, which binds no data.
 */
package atws.activity.orders.elvoZoOrderList

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import atws.activity.orders.OrderRowUtils
import atws.activity.orders.elvoZoOrderList.IElvoZoOrderItem.ItemType
import atws.app.R
import atws.shared.ui.StagedOcaFooterViewHolder
import atws.shared.util.BaseUIUtil
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import control.Side
import elvozo.ElvoZoOrderItemDiff
import app.resources2.ResourceStrings
import text.StringUtils
import utils.JsonUtils
import utils.SpannableTextUtils

/**
 * Rows are diffed by ElvoZoOrderItemDiff, so submitList updates only the rows that changed.
 */
class ElvoZoOrderListAdapter :
    ListAdapter<IElvoZoOrderItem, ElvoZoOrderListAdapter.ItemViewHolder>(ElvoZoOrderItemDiff.DIFF_CALLBACK) {
    /**
     * Base for all row holders. Each subclass only supplies its layout, which is inflated into the
     * parent for the new row view.
     */
    abstract inner class ItemViewHolder(parent: ViewGroup, @LayoutRes layoutId: Int) :
        RecyclerView.ViewHolder(JsonUtils.inflate(parent, layoutId))

    inner class HeaderViewHolder(parent: ViewGroup) :
        ItemViewHolder(parent, R.layout.pending_oca_orders_header)

    inner class FooterViewHolder(parent: ViewGroup) :
        ItemViewHolder(parent, R.layout.staged_oca_order_list_footer_view_holder) {
        /**
         * Wraps the inflated footer view once per holder, so bind only passes new parameters to
         * it.
         */
        private val footer = StagedOcaFooterViewHolder(itemView)

        fun bind(item: OcaGroupRecord) {
            footer.bind(StagedOcaFooterViewHolder.StagedOcaFooterBindParams(groupType = item.ocaGroupType))
        }
    }

    inner class OcaOrderViewHolder(parent: ViewGroup) :
        ItemViewHolder(parent, R.layout.pending_oca_order_item) {
        /**
         * The views are looked up once when the holder is created, so bind does not search the
         * view tree again for each recycled row.
         */
        private val connectorTop = itemView.findViewById<View>(R.id.connectorTop)
        private val connectorBottom = itemView.findViewById<View>(R.id.connectorBottom)
        private val separator = itemView.findViewById<View>(R.id.separator)
        private val icon = itemView.findViewById<ImageView>(R.id.ivIcon)
        private val symbol = itemView.findViewById<TextView>(R.id.tvSymbol)
        private val exchange = itemView.findViewById<TextView>(R.id.tvExchange)
        private val extPosHolder = itemView.findViewById<TextView>(R.id.tvExtPosHolder)
        private val contractDetails = itemView.findViewById<TextView>(R.id.tvContractDetails)
        private val orderDescription = itemView.findViewById<TextView>(R.id.tvOrderDescription)

        /**
         * The connector shapes are built once per holder, not on each bind. The top connector gets
         * rounded bottom corners and the bottom connector gets rounded top corners, both using the
         * same radius dimension.
         */
        init {
            val backgroundDrawable = MaterialShapeDrawable(ShapeAppearanceModel.builder()
                .setBottomLeftCorner(CornerFamily.ROUNDED, ResourceStrings.getFloatDimension(R.dimen.oca_connector_line_radius))
                .setBottomRightCorner(CornerFamily.ROUNDED, ResourceStrings.getFloatDimension(R.dimen.oca_connector_line_radius))
                .build())
            connectorTop.background = backgroundDrawable

            val lineBottomDrawable = MaterialShapeDrawable(ShapeAppearanceModel.builder()
                .setTopLeftCorner(CornerFamily.ROUNDED, ResourceStrings.getFloatDimension(R.dimen.oca_connector_line_radius))
                .setTopRightCorner(CornerFamily.ROUNDED, ResourceStrings.getFloatDimension(R.dimen.oca_connector_line_radius))
                .build())
            connectorBottom.background = lineBottomDrawable
        }

        /**
         * Connectors and separator follow the row's place in its group. For a group of three, the
         * first row shows only the bottom connector, the middle row shows both, and the last row
         * shows only the top connector with no separator.
         */
        fun bind(item: ElvoZoOrderItem) {
            connectorTop.isVisible = !item.isFirst
            connectorBottom.isVisible = !item.isLast
            separator.isVisible = !item.isLast
            OrderRowUtils.setStatusIcon(icon, item.orderRecord.status())
            symbol.text = OrderRowUtils.getOrderDisplayName(item.orderRecord)
            exchange.text = BaseUIUtil.formatOrder(itemView.context, item.orderRecord)
            BaseUIUtil.setStatusLabel(extPosHolder, item.orderRecord.extPosHolder())
            val detailsString = OrderRowUtils.getOrderSymbol(item.orderRecord)

            // Hidden when the symbol details string is empty. The text is still set, so a recycled
            // row never keeps the previous row's details.
            contractDetails.isVisible = StringUtils.isNotEmpty(detailsString)
            contractDetails.text = detailsString
            // The order side is optional. When it is null, the description is highlighted without
            // a side.
            orderDescription.text = SpannableTextUtils.highlightMatch(
                itemView.context,
                item.orderRecord.description(),
                item.orderRecord.side()?.let { Side.fromCode(it) }
            )
        }
    }

    /**
     * Anything that is neither OCA_ORDER nor FOOTER becomes a header, so a new item type falls
     * back to a header row unless a branch is added here and in bindItem.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return when(viewType) {
            ItemType.OCA_ORDER.id -> {
                OcaOrderViewHolder(parent)
            }
            ItemType.FOOTER.id -> {
                FooterViewHolder(parent)
            }
            else -> {
                HeaderViewHolder(parent)
            }
        }
    }

    /**
     * The id returned here is the viewType that onCreateViewHolder receives.
     */
    override fun getItemViewType(position: Int): Int {
        val item = currentList[position]
        return item.itemType.id
    }

    /**
     * The holder and item casts depend on getItemViewType and onCreateViewHolder mapping the same
     * type id to the same holder class. If they disagree, a ClassCastException is thrown here.
     * Header rows fall to the empty branch and are not bound.
     */
    fun bindItem(holder: ItemViewHolder, position: Int) {
        val item = currentList[position]
        when(item.itemType) {
            ItemType.OCA_ORDER -> {
                val viewHolder = holder as OcaOrderViewHolder
                viewHolder.bind(item as ElvoZoOrderItem)
            }
            ItemType.FOOTER -> {
                val viewHolder = holder as FooterViewHolder
                viewHolder.bind(item as OcaGroupRecord)
            }
            else -> {}
        }
    }

    /**
     * All binding is done in bindItem.
     */
    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        bindItem(holder, position)
    }
}
