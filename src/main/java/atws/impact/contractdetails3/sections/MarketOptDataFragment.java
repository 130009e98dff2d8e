/*
 * Options counterpart of the market data section. It shows bid, ask, a day high/low band, today's
 * volume and the IV percentile, and only for the OPTIONS security type. The fields it needs are
 * declared in mktDataFlags; views are bound in onViewCreatedGuarded, which must run before
 * updateUiFromRecordImpl. Each text view is overwritten only by a non-empty value, so a blank
 * field leaves the previous text showing.
 */
package atws.impact.contractdetails3.sections;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.impact.contractdetails3.components.HighLowTodayBand;

import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;

import control.Record;

import org.json.JSONException;

import app.resources2.ResourceStrings;

import app.contracts.SecType;

import text.StringUtils;

public class MarketOptDataFragment extends BaseMarketDataFragment {

    private static final String TODAY = ResourceStrings.getString(R.string.TODAY);

    private static final IntFlags MARKET_DATA_SECTION_FLAGS =
            new IntFlags(
                    MarketDataField.VOLUME,
                    MarketDataField.ASK,
                    MarketDataField.BID,
                    MarketDataField.OPEN,
                    MarketDataField.LOW,
                    MarketDataField.HIGH,
                    MarketDataField.LAST_PRICE,
                    MarketDataField.IV_PERCENTILE);

    private TextView
            m_low,
            m_high,
            m_ivPercentile,
            m_volumeToday,
            m_ask,
            m_bid;

    private HighLowTodayBand m_highLowToday;

    @Override
    public int getLayoutResId() {
        return R.layout.contract_details_3_mkt_data_option;
    }

    @Override
    public String loggerName() {
        return "MarketOptDataFragment";
    }

    @Override
    public boolean isSectionHidden() {
        // Hidden for every security type except OPTIONS.
        return secType() != SecType.OPTIONS;
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        m_low = (TextView) view.findViewById(R.id.low);
        m_high = (TextView) view.findViewById(R.id.high);
        m_ivPercentile = (TextView) view.findViewById(R.id.iv_percentile_value);
        m_volumeToday = (TextView) view.findViewById(R.id.volume_today_value);
        m_ask = (TextView) view.findViewById(R.id.ask_value);
        m_bid = (TextView) view.findViewById(R.id.bid_value);

        m_highLowToday = (HighLowTodayBand) view.findViewById(R.id.highLow_today);
    }

    @Override
    public IntFlags mktDataFlags() {
        return MARKET_DATA_SECTION_FLAGS;
    }

    @Override
    public void updateUiFromRecordImpl(Record record) {
        String ask = record.askPrice();
        if (StringUtils.isNotEmpty(ask)) {
            m_ask.setText(ask);
        }
        String bid = record.bidPrice();
        if (StringUtils.isNotEmpty(bid)) {
            m_bid.setText(bid);
        }

        String dayHigh = record.high();
        // As in the stock section, Double.MAX_VALUE is passed to the band when the high or low is
        // empty.
        double day_max = Double.MAX_VALUE;
        if (StringUtils.isNotEmpty(dayHigh)) {
            m_high.setText(dayHigh);
            day_max = parsePrice(dayHigh);
        }
        String dayLow = record.low();
        double day_min = Double.MAX_VALUE;
        if (StringUtils.isNotEmpty(dayLow)) {
            m_low.setText(dayLow);
            day_min = parsePrice(dayLow);
        }

        String open = record.open();
        String last = record.lastPrice();
        double open_val = parsePrice(open);
        double last_val = parsePrice(last);

        // A legend is null when its source string is empty; the band then gets no label for that
        // marker.
        String legend_p2 = StringUtils.isNotEmpty(last) ? ResourceStrings.formatString(R.string.IMPACT_LAST_0, last) : null;
        String legend_p1 = StringUtils.isNotEmpty(open) ? ResourceStrings.formatString(R.string.IMPACT_OPEN_0, open) : null;
        // The band spans day_min to day_max, with the open and last values and their legends, and
        // is labelled with the TODAY string.
        m_highLowToday.setBandData(day_min, day_max, open_val, last_val, last_val, legend_p2, open_val, legend_p1, false, TODAY);

        // Volume appears here only as plain text, with no scaled bar.
        String volumeStr = record.volume();
        if (StringUtils.isNotEmpty(volumeStr)) {
            m_volumeToday.setText(volumeStr);
        }

        String ivPercentile = record.ivPercentile();
        if (StringUtils.isNotEmpty(ivPercentile)) {
            m_ivPercentile.setText(ivPercentile);
        }
    }
}
