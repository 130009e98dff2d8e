/*
 * Binds recent-trade rows on top of RecordAdapter. It can cap how many rows are shown and adds
 * exchange, price, a status icon, a tinted change badge and a company logo. Logos load
 * asynchronously and are kept in an adapter-wide map keyed by full symbol, so a row bound again
 * later shows the logo at once. Each holder resolves its four badge tints once when it is created
 * rather than on every bind.
 */
package atws.activity.tradelaunchpad

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import atws.activity.portfolio.BaseTradeLaunchpadFragment
import atws.activity.portfolio.RecordAdapter
import atws.activity.portfolio.RecurringPortfolioSubscription
import atws.app.R
import atws.shared.logos.CompanyLogoLoader
import atws.shared.util.BaseUIUtil
import control.MktDataAvailability
import control.Record
import text.StringUtils
import utils.inflate

class RecentTradeLaunchpadAdapter(sub: RecurringPortfolioSubscription, context: Context) : RecordAdapter(sub, context) {

    /**
     * This map is shared by all holders of this adapter. The code here only adds successfully
     * loaded logos to it.
     */
    val logoCache = mutableMapOf<String, Bitmap>()
    /**
     * Null means no cap. For example, 25 records with maxItems = 5 report 5 items.
     */
    var maxItems: Int? = null

    override fun getItemCount(): Int {
        val count = super.getItemCount()
        return maxItems?.let { count.coerceAtMost(it) } ?: count
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecentItemViewHolder {
        return RecentItemViewHolder(parent.inflate(R.layout.tws_trade_launchpad_recent_item), this)
    }

    inner class RecentItemViewHolder(view: View, adapter: RecentTradeLaunchpadAdapter) : RecordAdapter.RecordViewHolder(view, adapter) {

        private val exchangeView: TextView = view.findViewById(R.id.exchange)
        private val lastPriceView: TextView = view.findViewById(R.id.last_price)
        private val companyLogoView: ImageView = view.findViewById(R.id.company_logo)
        private val mktDataIndicatorView: ImageView = view.findViewById(R.id.mkt_data_indicator)

        /**
         * These tints are resolved from theme attributes once per holder and reused on every bind.
         */
        private val positiveTint = BaseUIUtil.resolveColorStateList(view.context, R.attr.positive_10)
        private val negativeTint = BaseUIUtil.resolveColorStateList(view.context, R.attr.negative_10)
        private val frozenUpTint = BaseUIUtil.resolveColorStateList(view.context, R.attr.frozen_up_10)
        private val frozenDownTint = BaseUIUtil.resolveColorStateList(view.context, R.attr.frozen_down_10)

        override fun bindDetails(record: Record) {
            // This shows the same status icon logic as the quotes adapter: a resource id of 0
            // hides the indicator.
            val marketStatus = BaseUIUtil.getOrderTypeFromRecord(record, record.exchange(), false)
            val iconRes = BaseUIUtil.getStatusIconRes(marketStatus)
            if (iconRes == 0) {
                mktDataIndicatorView.setVisibility(View.GONE)
            } else {
                mktDataIndicatorView.setVisibility(View.VISIBLE)
                mktDataIndicatorView.setImageResource(iconRes)
            }
        }

        /**
         * A null display text becomes an empty string, because this override must return a
         * non-null String.
         */
        override fun getChangeText(record: Record): String = TradeRecordFormatter.getDisplayText(record).orEmpty()

        override fun bind(record: Record) {
            // The base bind runs first, so anything it writes to these views is then replaced by
            // the values set below.
            super.bind(record)
            // The symbol comes from the contract details and is empty until they are present.
            symbolView.text = record.contractDetails()?.symbolName() ?: ""
            val exchange = record.exchange()
            exchangeView.text = exchange
            exchangeView.setVisibility(if (StringUtils.isNotEmpty(exchange)) View.VISIBLE else View.GONE)
            lastPriceView.text = TradeRecordFormatter.formatPipsPrice(record)
            updateChangeIndicator(record)
            updateCompanyLogo(record)
        }

        private fun updateChangeIndicator(record: Record) {
            when (BaseUIUtil.getOrderTypeFromRecord(record, record.exchange(), false)) {
                // Status 5 forces the negative tint and the negative text colour whatever the
                // change value is.
                5 -> {
                    changeView.setVisibility(View.VISIBLE)
                    changeView.backgroundTintList = negativeTint
                    changeView.setTextColor(BaseUIUtil.resolveColor(changeView.context, R.attr.negative))
                }

                else -> {
                    val chg = record.change()
                    // A non-numeric change hides the badge but keeps its space in the layout.
                    if (BaseUIUtil.isNotNumeric(chg)) {
                        changeView.setVisibility(View.INVISIBLE)
                    } else {
                        changeView.setVisibility(View.VISIBLE)
                        val isNonDisplayable = MktDataAvailability.isNonDisplayable(record.marketDataAvailability())
                        changeView.backgroundTintList = when {
                            // Non-displayable market data uses the frozen tints, and the sign
                            // still picks up or down. For example, "-1.2" with non-displayable
                            // data gives frozenDownTint, and with displayable data gives
                            // negativeTint.
                            isNonDisplayable -> if (BaseUIUtil.isNegative(chg)) frozenDownTint else frozenUpTint
                            BaseUIUtil.isNegative(chg) -> negativeTint
                            else -> positiveTint
                        }
                    }
                }
            }
        }

        private fun updateCompanyLogo(record: Record) {
            val fullSymbol = record.fullSymbol()
            // Without a full symbol there is no cache key, so no load is started and the
            // placeholder is shown.
            if (StringUtils.isNotEmpty(fullSymbol)) {
                logoCache[fullSymbol]?.let {
                    companyLogoView.setImageBitmap(it)
                    return  // previously fetched
                }
                // The placeholder goes in before the async load so that a recycled view does not
                // keep showing the previous row's logo while the load is pending.
                companyLogoView.setImageResource(R.drawable.logo_empty_company)
                // The view's hashCode is passed along with the record and logo type, and the
                // callback hands the result to onLogoLoaded.
                CompanyLogoLoader.getInstance().loadLogoForContractAsync(
                    record,
                    BaseTradeLaunchpadFragment.RECENT_COMPANY_LOGO_TYPE,
                    companyLogoView.hashCode()
                ) { logo ->
                    onLogoLoaded(this@RecentTradeLaunchpadAdapter, fullSymbol, this, logo)
                }
            } else {
                companyLogoView.setImageResource(R.drawable.logo_empty_company)
            }
        }

        /**
         * Caches and shows the loaded logo, or shows the empty company logo when none was loaded.
         */
        private fun onLogoLoaded(
            adapter: RecentTradeLaunchpadAdapter,
            fullSymbol: String,
            holder: RecentItemViewHolder,
            logo: Bitmap?
        ) {
            // A failed load is not cached, so a later bind of the same symbol tries again.
            if (logo != null) {
                adapter.logoCache[fullSymbol] = logo
                holder.companyLogoView.setImageBitmap(logo)
            } else {
                holder.companyLogoView.setImageResource(R.drawable.logo_empty_company)
            }
        }
    }
}
