/*
 * Shows market data for index contracts: session high and low, 52-week high and low, historical
 * and implied volatility, and two high/low range bands. The section is hidden for any other
 * security type. Views are looked up once in onViewCreatedGuarded. Each record update then writes
 * the text fields and feeds both bands. The 52-week band also receives today's high and the last
 * price parsed in the same pass, so both bands are drawn from one record.
 */
package atws.impact.contractdetails3.sections

import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.marketdata.IntFlags
import app.marketdata.MarketDataField
import atws.app.R
import atws.impact.contractdetails3.components.HighLowTodayBand
import atws.shared.activity.base.BaseSubscription
import control.Record
import utils.StringUtils
import app.resources2.ResourceStrings
import app.contracts.SecType

class ContractDetailsIndxMktDataFragment : BaseMarketDataFragment<BaseSubscription>() {
    var lowField: TextView? = null
    var highField: TextView? = null
    var low52WeekField: TextView? = null
    var high52WeekField: TextView? = null
    var histVolField: TextView? = null
    var impVolField: TextView? = null
    var highLowBandToday: HighLowTodayBand? = null
    var highLowBand52Weeks: HighLowTodayBand? = null

    override fun getLayoutResId(): Int = R.layout.contract_details_3_mkt_data_ind

    override fun isSectionHidden() = secType() != SecType.INDEX

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        lowField = view.findViewById(R.id.low)
        highField = view.findViewById(R.id.high)
        low52WeekField = view.findViewById(R.id.low2)
        high52WeekField = view.findViewById(R.id.high2)
        impVolField = view.findViewById(R.id.iv)
        histVolField = view.findViewById(R.id.histVolat)

        highLowBandToday = view.findViewById(R.id.highLow_today)
        highLowBand52Weeks = view.findViewById(R.id.highLow_52weeks)
    }

    /**
     * Each text field is written only when its value is non-empty, so an update that lacks a field
     * keeps the text from an earlier update on screen.
     */
    override fun updateUiFromRecordImpl(r: Record) {
        val histVol = r.histVolatility()
        if (StringUtils.isNotEmpty(histVol)) {
            histVolField?.text = histVol
        }

        val impVol = r.impliedVolatility()
        if (StringUtils.isNotEmpty(impVol)) {
            impVolField?.text = impVol
        }

        // Stays Double.MAX_VALUE when the record has no high, so the band receives that value
        // instead of a parsed price; the low, 52-week high and 52-week low follow the same
        // pattern.
        var highPrice = Double.MAX_VALUE

        val high = r.high()
        if (StringUtils.isNotEmpty(high)) {
            highField?.text = high
            highPrice = parsePrice(high)
        }

        var lowPrice = Double.MAX_VALUE
        val low = r.low()
        if (StringUtils.isNotEmpty(low)) {
            lowField?.text = low
            lowPrice = parsePrice(low)
        }

        val openPriceStr = r.open()
        val lastPriceStr = r.lastPrice()
        // Open and last are parsed even when empty, but their labels stay null in that case, so
        // the band gets no caption for a missing value.
        val openPrice = parsePrice(openPriceStr)
        val lastPrice = parsePrice(lastPriceStr)
        val lastPriceLabel =
            if (StringUtils.isNotEmpty(lastPriceStr)) ResourceStrings.format(R.string.IMPACT_LAST_0, lastPriceStr) else null
        val openLabel =
            if (StringUtils.isNotEmpty(openPriceStr)) ResourceStrings.format(R.string.IMPACT_OPEN_0, openPriceStr) else null

        highLowBandToday?.update(
            lowPrice,
            highPrice,
            openPrice,
            lastPrice,
            lastPrice,
            lastPriceLabel,
            openPrice,
            openLabel,
            false,
            ResourceStrings.getString(R.string.TODAY)
        )

        val histMid = parsePrice(r.week52Open())

        var week52HighPrice = Double.MAX_VALUE
        val week52High = r.week52High()
        if (StringUtils.isNotEmpty(week52High)) {
            high52WeekField?.text = week52High
            week52HighPrice = parsePrice(week52High)
        }

        var week52LowPrice = Double.MAX_VALUE
        val week52Low = r.week52Low()
        if (StringUtils.isNotEmpty(week52Low)) {
            low52WeekField?.text = week52Low
            week52LowPrice = parsePrice(week52Low)
        }

        // Passes the parsed 52-week open, then today's high and last price from above, with null
        // labels and Double.MAX_VALUE in the slot where the today band gets the open price.
        highLowBand52Weeks?.update(
            week52LowPrice,
            week52HighPrice,
            histMid,
            highPrice,
            lastPrice,
            null,
            Double.MAX_VALUE,
            null,
            false,
            ResourceStrings.getString(R.string.IMPACT_WEEKS_52)
        )
    }

    override fun mktDataFlags() = SECTION_FLAGS

    override fun loggerName() = "ContractDetailsIndxMktDataFragment"

    companion object {
        /**
         * Market data fields requested for this section through mktDataFlags.
         */
        private val SECTION_FLAGS = IntFlags(
            MarketDataField.WEEK_52_HIGH,
            MarketDataField.WEEK_52_LOW,
            MarketDataField.HIGH,
            MarketDataField.LOW,
            MarketDataField.OPEN,
            MarketDataField.LAST_PRICE,
            MarketDataField.HIST_VOLATILITY,
            MarketDataField.IMPLIED_VOLATILITY
        )
    }
}
