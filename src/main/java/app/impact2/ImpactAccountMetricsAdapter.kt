/*
 * Gives a RecyclerView a fixed list of account metric explanations, one row per pair of string
 * resource ids: the title first, the description second. In HSBC mode the invested label and the
 * buying power description switch to their HSBC forms and the cash row is left out. That gives
 * three rows instead of four. Each row is inflated from one layout, and both text views are set
 * from its pair.
 */
package app.impact2

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import control.AllowedFeatures
import utils.inflate

class ImpactAccountMetricsAdapter : RecyclerView.Adapter<ImpactAccountMetricsAdapter.ImpactAccountMetricsViewHolder>() {
    /**
     * The list is built once, when the adapter is constructed, so a later change of mode shows
     * only in a new adapter.
     */
    private val items: MutableList<Pair<Int, Int>> = mutableListOf<Pair<Int, Int>>().apply {
        val isHsbc = AllowedFeatures.isHsbcMode()
        add(R.string.PIECHART_TOTAL_VALUE to R.string.IMPACT_ACCOUNT_METRICS_TOTAL_VALUE_DESC)
        add(
            (if (isHsbc) R.string.IMPACT_NAVMENU_ACCOUNT_INVESTED_HSBC else R.string.IMPACT_NAVMENU_ACCOUNT_INVESTED)
                to R.string.IMPACT_ACCOUNT_METRICS_INVESTED_DESC
        )
        if (!isHsbc) add(R.string.PORTFOLIO_CASH_ROW_CASH to R.string.IMPACT_ACCOUNT_METRICS_CASH_DESC)
        add(
            R.string.BUYING_POWER
                    to (if (isHsbc) R.string.IMPACT_ACCOUNT_METRICS_BUYING_POWER_DESC_HSBC else R.string.IMPACT_ACCOUNT_METRICS_BUYING_POWER_DESC)
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImpactAccountMetricsViewHolder =
        ImpactAccountMetricsViewHolder(parent)

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ImpactAccountMetricsViewHolder, position: Int) {
        // The position indexes straight into items, so it must stay below getItemCount.
        holder.bind(items[position])
    }

    class ImpactAccountMetricsViewHolder(parentView: ViewGroup) : RecyclerView.ViewHolder(
        parentView.inflate(R.layout.impact_account_metrics_item)
    ) {
        private val titleView: TextView = itemView.findViewById(R.id.title)
        private val descriptionView: TextView = itemView.findViewById(R.id.description)

        fun bind(metrics: Pair<Int, Int>) {
            titleView.setText(metrics.first)
            descriptionView.setText(metrics.second)
        }
    }
}
