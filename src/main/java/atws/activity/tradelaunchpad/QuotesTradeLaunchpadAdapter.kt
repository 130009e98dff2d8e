/*
 * Shows a list of quote records as rows with symbol, exchange, last price, change text, a
 * market-status icon and a tinted background. The list is replaced as a whole through the records
 * property, which redraws every row. Live updates come in through updateFromRecord, which finds
 * the row by conidEx and rebinds only that row. Each row computes one market status per bind and
 * uses it to choose the change colour, the icon and the background. A tap asks the subscription
 * for its activity and opens contract details there.
 */
package atws.activity.tradelaunchpad

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import atws.shared.util.BaseUIUtil
import app.contracts.ContractDetailsOpener
import control.MktDataAvailability
import control.Record
import text.StringUtils
import updates.RecordUpdatable
import utils.SpannableTextUtils
import utils.inflate

class QuotesTradeLaunchpadAdapter(private val subscription: TradeLaunchpadSubscription) :
    RecyclerView.Adapter<QuotesTradeLaunchpadAdapter.QuoteItemViewHolder>(), RecordUpdatable {

    var records: List<Record> = emptyList()
        /**
         * The JVM name is changed because the property setter would otherwise compile to
         * setRecords(List), which clashes with the explicit setRecords function below.
         */
        @JvmName("assignRecords") set(value) {
            field = value
            // Any assignment, even of an equal list, redraws every row because nothing is diffed.
            notifyDataSetChanged()
        }

    /** The call form the fragment uses; sets the records. */
    fun setRecords(value: List<Record>) {
        records = value
    }

    override fun getItemCount(): Int = records.size

    override fun onBindViewHolder(holder: QuoteItemViewHolder, position: Int) {
        holder.bind(records[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuoteItemViewHolder {
        return QuoteItemViewHolder(parent.inflate(R.layout.tws_trade_launchpad_quotes_item))
    }

    override fun updateFromRecord(record: Record) {
        // Only the first row with a matching conidEx is refreshed, so if the same contract is
        // listed twice, only its first row is redrawn.
        val index = records.indexOfFirst { StringUtils.areEqual(it.conidEx(), record.conidEx()) }
        // Updates for records that are not in the current list are ignored.
        if (index != -1) notifyItemChanged(index)
    }

    inner class QuoteItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val symbolView: TextView = itemView.findViewById(R.id.symbol)
        private val exchangeView: TextView = itemView.findViewById(R.id.exchange)
        private val changeView: TextView = itemView.findViewById(R.id.change)
        private val lastPriceView: TextView = itemView.findViewById(R.id.last_price)
        private val mktDataIndicatorView: ImageView = itemView.findViewById(R.id.mkt_data_indicator)

        private fun showRecordMenu(record: Record) {
            val opener = ContractDetailsOpener()
            val activity = subscription.activity()
            // If the host is not a FragmentActivity, the tap does nothing.
            if (activity is FragmentActivity) {
                opener.openContractDetails(subscription.ContextActionsRequest(), activity, record.conidEx(), record.secType())
            }
        }

        fun bind(record: Record) {
            val fullSymbol = BaseUIUtil.formatSymbolIfNeeded(record.symbol(), record.secType())
            symbolView.text = fullSymbol
            val exchange = record.exchange()
            exchangeView.text = exchange
            exchangeView.setVisibility(if (StringUtils.isNotEmpty(exchange)) View.VISIBLE else View.GONE)
            lastPriceView.text = TradeRecordFormatter.formatPipsPrice(record)
            // This status is computed once and passed to the colour, icon and background helpers,
            // so all three agree for the same bind.
            val marketStatus = BaseUIUtil.getOrderTypeFromRecord(record, exchange, false)
            val currentChange = record.change()
            val lastTradingDay = record.mktDataAvailability()
            changeView.text = TradeRecordFormatter.getDisplayText(record)
            updateChangeColor(marketStatus, currentChange, lastTradingDay)
            updateMktDataIndicator(marketStatus)
            val isNonDisplayable = MktDataAvailability.isNonDisplayable(lastTradingDay)
            updateBackground(marketStatus, isNonDisplayable, currentChange)
            itemView.setOnClickListener { showRecordMenu(record) }
        }

        private fun updateMktDataIndicator(marketStatus: Int) {
            val iconRes = BaseUIUtil.getStatusIconRes(marketStatus)
            // A resource id of 0 means the status has no icon, so the view is removed from the
            // layout.
            if (iconRes == 0) {
                mktDataIndicatorView.setVisibility(View.GONE)
            } else {
                mktDataIndicatorView.setVisibility(View.VISIBLE)
                mktDataIndicatorView.setImageResource(iconRes)
            }
        }

        private fun updateChangeColor(marketStatus: Int, currentChange: String?, lastTradingDay: String?) {
            // The branch order sets the precedence. Status 5 always shows the change in the
            // negative colour, even when the change is empty. Otherwise an empty or non-numeric
            // change is made INVISIBLE, which keeps its space so the row layout does not shift.
            when {
                marketStatus == 5 -> {
                    changeView.setVisibility(View.VISIBLE)
                    changeView.setTextColor(BaseUIUtil.resolveColor(changeView.context, R.attr.negative))
                }

                StringUtils.isEmpty(currentChange) || BaseUIUtil.isNotNumeric(currentChange) -> {
                    changeView.setVisibility(View.INVISIBLE)
                }

                else -> {
                    changeView.setVisibility(View.VISIBLE)
                    changeView.setTextColor(
                        BaseUIUtil.getColorForTypeOf(
                            lastTradingDay, currentChange, changeView.context
                        )
                    )
                }
            }
        }

        private fun updateBackground(marketStatus: Int, isNonDisplayable: Boolean, currentChange: String?) {
            // The order decides ties. For example, a change of "-0.5" with displayable data gives
            // the negative panel, while the same change with non-displayable data gives the
            // neutral panel. Status 5 is negative whatever the change is.
            val backgroundRes = when {
                marketStatus == 5 -> R.drawable.bg_quotes_panel_negative
                isNonDisplayable || BaseUIUtil.isNotNumeric(currentChange) -> R.drawable.bg_quotes_panel_neutral
                BaseUIUtil.isNegative(currentChange) -> R.drawable.bg_quotes_panel_negative
                else -> R.drawable.bg_quotes_panel_positive
            }
            itemView.setBackgroundResource(backgroundRes)
        }
    }
}
