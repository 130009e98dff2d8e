/*
 * Chart subscription for the post-trade experience: it opens the chart in ChartView's
 * postTradeExperience mode and keeps none of its series or bar-size choices. It builds its series
 * key as a line chart that prefers a one-minute period.
 */
package atws.activity.orders;

import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.StatefulActivityBase;
import atws.shared.chart.ChartStudyUtil;
import atws.shared.chart.ChartView;
import atws.shared.persistent.AppConfig;
import atws.shared.util.BaseUIUtil;

import app.study.ChartSettings;
import app.study.ChartType;
import app.study.SeriesKey;

import control.Record;

import history.TimeSeriesPan;

import java.util.List;

import app.contracts.ConidExchange;

import text.StringUtils;

import utils.Logger2;
import utils.ObjectFilter;
import utils.StringList;

public class PostTradeExperienceChartSubscription extends ChartSubscription {

    public PostTradeExperienceChartSubscription(StatefulActivityBase activity) {
        super(activity, true, ChartView.Mode.postTradeExperience);
    }

    @Override public String getLogName() {
        return "PostTradeExperienceChartSubscription";
    }

    /**
     * Both save hooks are empty here, so neither this chart's series key nor its bar size is
     * stored.
     */
    @Override public void saveSubscription(SeriesKey seriesKey) {
    }

    @Override public void saveBarSize(String barSize) {
    }

    @Override public SeriesKey buildTimeSeriesKey(Record contract, ConidExchange adjustedConExch) {
        String symbol = contract.getSymbol();
        ChartSettings chartSettings = contract.getChartSettings();
        // History is enabled only when both the app config and the contract's chart settings allow
        // it.
        boolean historicalEnabled = AppConfig.instance.isChartOrth() && chartSettings.isHistoricalEnabled();
        String barSize = chartSettings.getBarSize(symbol);

        StringList allowedPeriods = chartSettings.getAllowedPeriods(symbol);
        List<String> oneMinutePeriods = BaseUIUtil.filterListByPredicate(allowedPeriods, ONE_MINUTE_FILTER::accept);
        String period;
        // The period is "1m" when the allowed periods include it, otherwise the last allowed
        // period, otherwise "1m" as a default. For example, allowed periods ["1d", "1w"] give
        // "1w".
        if (!Logger2.isEmpty(oneMinutePeriods)) {
            period = oneMinutePeriods.get(0);
        } else if (!Logger2.isEmpty(allowedPeriods)) {
            period = allowedPeriods.get(allowedPeriods.size() - 1);
        } else {
            period = "1m";
        }

        return new SeriesKey(adjustedConExch, barSize, period, null, ChartType.LINE, null, null, null, historicalEnabled, ChartStudyUtil.isAutoSubscribe(symbol), TimeSeriesPan.NONE);
    }

    /**
     * Accepts only the exact string "1m". The object must be a String, or the cast throws.
     */
    public static ObjectFilter ONE_MINUTE_FILTER = new ObjectFilter() {
        @Override
        public boolean accept(Object object) {
            return isOneMinute((String) object);
        }

        public boolean isOneMinute(String period) {
            return StringUtils.isEqual("1m", period);
        }
    };

}
