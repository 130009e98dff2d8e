/*
 * Renders the stock-style market data section: a day high/low band, a 52-week band, a volume bar,
 * market cap, volatilities, EPS, P/E and, for fund-set types, dividends with a link to dividend
 * history. The fields it needs are declared in mktDataFlags, and records are drawn by
 * updateUiFromRecordImpl. That method uses views bound in onViewCreatedGuarded, so it must not run
 * before them. Most text views are overwritten only by non-empty values, so the previous value
 * stays when a field is blank. The section is hidden for the FUND security type.
 */
package atws.impact.contractdetails3.sections;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import atws.app.R;
import atws.impact.contractdetails3.components.HighLowTodayBand;
import atws.impact.dividends.DividendsActivity;
import atws.shared.util.BaseUIUtil;

import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;

import app.contract.select.ContractSelectedParcelable;

import control.AllowedFeatures;
import control.Record;

import org.json.JSONException;

import text.StringUtils;

import app.resources2.ResourceStrings;

import app.contracts.SecType;

import utils.NumberUtils;

public class MarketDataFragment extends BaseMarketDataFragment {

    /**
     * These labels are resolved once, when the class is loaded.
     */
    private static final String TODAY = ResourceStrings.getString(R.string.TODAY);
    private static final String WEEKS_52 = ResourceStrings.getString(R.string.IMPACT_WEEKS_52);

    private static final IntFlags MARKET_DATA_SECTION_FLAGS =
            new IntFlags(
            MarketDataField.OPEN,
            MarketDataField.HIGH,
            MarketDataField.LOW,
            MarketDataField.LAST_PRICE,
            MarketDataField.MARKET_CAP,
            MarketDataField.WEEK52_HIGH,
            MarketDataField.WEEK52_LOW,
            MarketDataField.VOLUME,
            MarketDataField.AVG_VOLUME,
            MarketDataField.HIST_VOLATILITY,
            MarketDataField.IMPLIED_VOLATILITY,
            MarketDataField.PE_RATIO,
            MarketDataField.WEEK52_OPEN,
            MarketDataField.EPS,
            MarketDataField.DIVIDEND_YIELD,
            MarketDataField.DIVIDEND_PER_SHARE);

    /**
     * All of these are null until onViewCreatedGuarded binds them.
     */
    private TextView
            m_low,
            m_high,
            m_low52,
            m_high52,
            m_marketCapValue,
            m_histVolat,
            m_eps,
            m_iv,
            m_pe,
            m_max,
            m_divYield;

    private Group m_dividendGroup;
    private Group m_dividendHistoryGroup;
    private View m_dividendHistoryButton;

    private HighLowTodayBand
            m_highLowToday,
            m_highLow52weeks,
            m_volume;

    @Override
    public String loggerName() {
        return "MarketDataFragment";
    }

    @Override
    public int getLayoutResId() {
        return R.layout.contract_details_3_mkt_data;
    }

    @Override
    public boolean isSectionHidden() {
        return secType() == SecType.FUND;
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        m_low = (TextView) view.findViewById(R.id.low);
        m_high = (TextView) view.findViewById(R.id.high);
        m_low52 = (TextView) view.findViewById(R.id.low2);
        m_high52 = (TextView) view.findViewById(R.id.high2);
        m_max = (TextView) view.findViewById(R.id.max);
        m_marketCapValue = (TextView) view.findViewById(R.id.marketCap_value);
        m_histVolat = (TextView) view.findViewById(R.id.histVolat);
        m_eps = (TextView) view.findViewById(R.id.eps);
        m_iv = (TextView) view.findViewById(R.id.iv);
        m_pe = (TextView) view.findViewById(R.id.pe);
        m_dividendGroup = view.findViewById(R.id.dividend_group);
        m_divYield = (TextView) view.findViewById(R.id.div_yield);
        m_dividendHistoryGroup = view.findViewById(R.id.dividend_history_group);
        m_dividendHistoryButton = view.findViewById(R.id.dividend_history);
        // Opens DividendsActivity with the same conidExchange and contract-data arguments this
        // fragment received. requireArguments throws when the fragment has no arguments. Nothing
        // starts if the fragment is detached from its activity.
        m_dividendHistoryButton.setOnClickListener(v -> {
            String conidEx = requireArguments().getString("atws.activity.conidExchange");
            ContractSelectedParcelable parcelable = requireArguments().getParcelable("atws.contractdetails.data");
            Intent dividendsIntent = new Intent(view.getContext(), DividendsActivity.class)
                    .putExtra("atws.activity.conidExchange", conidEx)
                    .putExtra("atws.contractdetails.data", parcelable);
            Activity activity = getActivity();
            if (activity != null) {
                activity.startActivity(dividendsIntent);
            }
        });

        m_highLowToday = (HighLowTodayBand) view.findViewById(R.id.highLow_today);
        m_highLow52weeks = (HighLowTodayBand) view.findViewById(R.id.highLow_52weeks);
        m_volume = (HighLowTodayBand) view.findViewById(R.id.volume);
    }

    @Override
    public IntFlags mktDataFlags() {
        return MARKET_DATA_SECTION_FLAGS;
    }

    @Override
    public void updateUiFromRecordImpl(Record record) {
        String marketCap = record.marketCap();
        if (StringUtils.isNotEmpty(marketCap)) {
            m_marketCapValue.setText(marketCap);
        }

        String histVolat = record.histVolatility();
        if (StringUtils.isNotEmpty(histVolat)) {
            m_histVolat.setText(histVolat);
        }

        String dayHigh = record.high();
        // Double.MAX_VALUE is what the band receives when the high is empty; the other band calls
        // use it the same way for slots they leave unused.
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

        // A legend is null when its source string is empty; otherwise it is the formatted "last"
        // or "open" resource string.
        String legend_p2 = StringUtils.isNotEmpty(last) ? ResourceStrings.formatString(R.string.IMPACT_LAST_0, last) : null;
        String legend_p1 = StringUtils.isNotEmpty(open) ? ResourceStrings.formatString(R.string.IMPACT_OPEN_0, open) : null;
        // The today band spans day_min to day_max. The open and last values go in together with
        // their legends.
        m_highLowToday.setBandData(day_min, day_max, open_val, last_val, last_val, legend_p2, open_val, legend_p1, false, TODAY);

        // yearHigh_val is parsed from the 52-week open field and fills the band's third slot.
        double yearHigh_val = parsePrice(record.week52Open());
        double yearHigh_max = Double.MAX_VALUE;
        String yearHigh = record.week52High();
        if (StringUtils.isNotEmpty(yearHigh)) {
            m_high52.setText(yearHigh);
            yearHigh_max = parsePrice(yearHigh);
        }

        double yearLow_min = Double.MAX_VALUE;
        String yearLow = record.week52Low();
        if (StringUtils.isNotEmpty(yearLow)) {
            m_low52.setText(yearLow);
            yearLow_min = parsePrice(yearLow);
        }

        // The 52-week band spans yearLow_min to yearHigh_max. The day high and the last price go
        // in without legends, and Double.MAX_VALUE fills the unused slot.
        m_highLow52weeks.setBandData(yearLow_min, yearHigh_max, yearHigh_val, day_max, last_val, null, Double.MAX_VALUE, null, false, WEEKS_52);

        String volumeStr = record.volume();
        // volToday stays empty and volVal stays null when no volume is reported.
        String volToday = "";
        Double volVal = null;
        if (StringUtils.isNotEmpty(volumeStr)) {
            volToday = ResourceStrings.formatString(R.string.IMPACT_VOLUME_0, volumeStr);
            volVal = NumberUtils.parseNumber(volumeStr);
        }

        Double twoAvgClose_val = null;
        String twoAvgClose = record.avgVolume();
        if (StringUtils.isNotEmpty(twoAvgClose)) {
            Double avgClose = NumberUtils.parseNumber(twoAvgClose);
            if (avgClose != null) {
                // The bar's scale is the larger of today's volume and twice the average volume.
                // For example, volume 1.2M with average 1M gives 2M, which exceeds 1.2M, so the
                // bar max is 2M and m_max shows 2M formatted. Volume 3M with the same average
                // gives a max of 3M, and m_max shows the raw volume string.
                twoAvgClose_val = 2 * avgClose;
            }
        }
        // The bar and m_max are updated only when both numbers parse; otherwise they keep their
        // previous contents.
        if (volVal != null && twoAvgClose_val != null) {
            double volMax = volVal;
            if (volVal < twoAvgClose_val) {
                volMax = twoAvgClose_val;
                volumeStr = NumberUtils.formatNumber(twoAvgClose_val, null);
            }
            m_max.setText(volumeStr);
            m_volume.setBandData(0, volMax, 0, volVal, Double.MAX_VALUE, null, Double.MAX_VALUE, null, true, volToday);
        }

        String eps = record.eps();
        if (StringUtils.isNotEmpty(eps)) {
            m_eps.setText(eps);
        }
        String iv = record.impliedVolatility();
        if (StringUtils.isNotEmpty(iv)) {
            m_iv.setText(iv);
        }
        String pe = record.peRatio();
        if (StringUtils.isNotEmpty(pe)) {
            m_pe.setText(pe);
        }
        String divYield = record.dividendYield();
        String divPerShare = record.dividendAmount();
        // The dividend row needs a fund-set security type plus both a yield and a per-share
        // amount, shown as "amount / yield". The history row is further gated by AllowedFeatures.
        // If any condition fails, both groups are hidden again, even after an earlier record
        // showed them.
        if (SecType.isInFundSet(secType()) && StringUtils.isNotEmpty(divYield) && StringUtils.isNotEmpty(divPerShare)) {
            String divYieldStr = divPerShare + " / " + divYield;
            m_divYield.setText(divYieldStr);
            m_dividendGroup.setVisibility(View.VISIBLE);
            BaseUIUtil.setVisibleOrGone(m_dividendHistoryGroup, AllowedFeatures.allowDividendHistory());
        } else {
            m_dividendHistoryGroup.setVisibility(View.GONE);
            m_dividendGroup.setVisibility(View.GONE);
        }
    }
}
