/*
 * Shows ribbon elements in a RecyclerView, choosing one of three cell layouts from each element's
 * type id. The view holders are inner classes so they share the adapter's inflater and listener. A
 * tap on a regular cell calls RibbonListener.onToggleRequest, which the ribbon view model
 * implements. Blank values are shown as a dash, and annotation icons and price labels are built
 * through SpannableTextUtils.
 */
package atws.activity.account

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import atws.shared.util.BaseUIUtil
import utils.SpannableTextUtils

/**
 * ListAdapter compares each submitted list with RibbonElementDiffCallback to work out which cells
 * change.
 */
internal class RibbonAdapter(context: Context, private val listener: RibbonListener) :
    ListAdapter<IRibbonElement, RibbonAdapter.RibbonViewHolder>(RibbonElementDiffCallback) {

    private val inflater = LayoutInflater.from(context)

    /**
     * The view type is the element type's id, which onCreateViewHolder maps back to a holder
     * class.
     */
    override fun getItemViewType(position: Int) = currentList[position].type.id

    /**
     * Each cast assumes the element's type id matches its class: REGULAR for
     * IdentifiedRibbonElement, FUNDS_ON_HOLD for ExpandableRibbonElement, NLV_AND_PNL_METRICS for
     * SimpleRibbonElement.
     */
    override fun onBindViewHolder(holder: RibbonViewHolder, position: Int) {
        val item = getItem(position)
        when (holder) {
            is FundsOnHoldViewHolder -> holder.bind(item as ExpandableRibbonElement)
            is RibbonCellViewHolder -> holder.bind(item as IdentifiedRibbonElement)
            is NlvPnlViewHolder -> holder.bind(item as SimpleRibbonElement)
        }
    }

    /**
     * Unknown ids fall back to the regular cell.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = when (viewType) {
        IRibbonElement.RibbonElementType.REGULAR.id -> RibbonCellViewHolder(parent)
        IRibbonElement.RibbonElementType.FUNDS_ON_HOLD.id -> FundsOnHoldViewHolder(parent)
        IRibbonElement.RibbonElementType.NLV_AND_PNL_METRICS.id -> NlvPnlViewHolder(parent)
        else -> RibbonCellViewHolder(parent)
    }

    /**
     * Blank or whitespace-only values become "-"; other values pass through untrimmed.
     */
    private fun formatOrDash(value: String) =
        if (value.trim().isEmpty()) DASH else value

    /**
     * Called only from taps on regular, non-placeholder cells.
     */
    interface RibbonListener {
        fun onToggleRequest()
    }

    /**
     * Inflates the given layout without attaching it, because RecyclerView attaches item views
     * itself.
     */
    abstract inner class RibbonViewHolder(parent: ViewGroup, layoutRes: Int) :
        RecyclerView.ViewHolder(inflater.inflate(layoutRes, parent, false))

    inner class RibbonCellViewHolder(parent: ViewGroup) :
        RibbonViewHolder(parent, R.layout.portfolio_ribbon_cell) {

        private val label = itemView.findViewById<TextView>(R.id.tvLabel)
        private val complianceIcon = itemView.findViewById<ImageView>(R.id.ivComplianceAnnotation)
        private val value = itemView.findViewById<TextView>(R.id.tvValue)

        /**
         * Built once per holder and reused by each bind that makes the cell clickable.
         */
        private val onItemClicked = { _: View ->
            listener.onToggleRequest()
        }

        /**
         * Every bind sets alpha, background, listener and clickability, because a recycled holder
         * may still carry state from a placeholder or a normal cell.
         */
        fun bind(ribbonElement: IdentifiedRibbonElement) {
            // placeholder elements only fill space and stay invisible
            itemView.alpha = if (ribbonElement.placeholder) 0f else 1f
            label.text = ribbonElement.element.getLabel()
            value.text = formatOrDash(ribbonElement.value)
            helper.bindAnnotation(complianceIcon, itemView, ribbonElement.account)

            // Non-placeholder binds get the selectable background and the toggle listener;
            // placeholder binds clear the background and are not clickable.
            val clickable = ribbonElement.placeholder.not()
            itemView.background = if (clickable) {
                AppCompatResources.getDrawable(
                    itemView.context,
                    BaseUIUtil.resolveAttributeResId(
                        itemView.context,
                        R.attr.selectableItemBackground
                    )
                )
            } else {
                null
            }
            if (clickable) {
                itemView.setOnClickListener(onItemClicked)
            } else {
                itemView.setOnClickListener(null)
            }
            itemView.isClickable = clickable
        }
    }

    inner class FundsOnHoldViewHolder(parent: ViewGroup) :
        RibbonViewHolder(parent, R.layout.portfolio_ribbon_funds_on_hold_cell) {

        private val complianceIcon = itemView.findViewById<ImageView>(R.id.ivComplianceAnnotation)
        private val value = itemView.findViewById<TextView>(R.id.tvValue)

        /**
         * No label is set here, unlike the regular cell, and the cell gets no click handling.
         */
        fun bind(ribbonElement: ExpandableRibbonElement) {
            value.text = formatOrDash(ribbonElement.value)
            helper.bindAnnotation(complianceIcon, itemView, ribbonElement.account)
        }
    }

    inner class NlvPnlViewHolder(parent: ViewGroup) :
        RibbonViewHolder(parent, R.layout.portfolio_ribbon_nlv_and_pnl_list_element) {
        private var nlvContainer: ViewGroup = itemView.findViewById(R.id.nlvContainer)
        private var nlvValue: TextView = itemView.findViewById(R.id.tvNLV)
        private var nlvDetailsIcon: ImageView = itemView.findViewById(R.id.ivNLVDetails)
        private var dailyPnlAndPercent: TextView = itemView.findViewById(R.id.tvDailyPnlAndPerc)
        private var unrealizedValue: TextView = itemView.findViewById(R.id.tvUnrealizedValue)
        private var realizedValue: TextView = itemView.findViewById(R.id.tvRealizedValue)

        private fun relayoutSafely() = nlvValue.requestLayout()

        fun bind(ribbonElement: SimpleRibbonElement) {
            // Net liquidation is shown as given, without the dash fallback used for the realized
            // and unrealized values.
            nlvValue.text = ribbonElement.netLiquidation
            // The layout request is posted, so it runs after the new text is in place rather than
            // during this bind.
            nlvValue.post { relayoutSafely() }

            helper.bindAnnotation(nlvDetailsIcon, nlvContainer, ribbonElement.account)

            // Daily PnL and its percent are combined into one label by the helper.
            dailyPnlAndPercent.text = helper.buildPriceLabel(
                itemView.context,
                ribbonElement.dailyPnl,
                ribbonElement.dailyPnlPercent
            )

            realizedValue.text = formatOrDash(ribbonElement.realizedPnl)
            // The color comes from the sign of the raw string, before any dash is substituted.
            realizedValue.setTextColor(
                BaseUIUtil.getSignColor(
                    ribbonElement.realizedPnl,
                    itemView.context
                )
            )

            unrealizedValue.text = formatOrDash(ribbonElement.unrealizedPnl)
            unrealizedValue.setTextColor(
                BaseUIUtil.getSignColor(
                    ribbonElement.unrealizedPnl,
                    itemView.context
                )
            )
        }
    }

    companion object {
        private const val DASH = "-"
        /**
         * All holders call SpannableTextUtils through this one shared name.
         */
        private val helper = SpannableTextUtils
    }
}
