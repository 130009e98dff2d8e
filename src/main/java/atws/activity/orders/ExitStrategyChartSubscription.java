/*
 * Chart subscription for the exit strategy screen. It builds its chart trader model in
 * exit-strategy mode, never persists bar size or series choices, and keys its time series with a
 * fixed "2m" bar and a line chart rather than reading them from saved state.
 */
package atws.activity.orders;

import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.StatefulActivityBase;
import atws.shared.chart.ChartStudyUtil;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.ChartView;
import atws.shared.persistent.AppConfig;

import app.study.ChartSettings;
import app.study.ChartType;
import app.study.SeriesKey;

import control.Record;

import history.TimeSeriesPan;

import app.contracts.ConidExchange;

public class ExitStrategyChartSubscription extends ChartSubscription {
    public ExitStrategyChartSubscription(StatefulActivityBase activity) {
        super(activity, true, new ChartTraderModel(ChartView.Mode.exitStrategy));
    }

    /**
     * Empty override, so bar size changes made on this chart are not saved.
     */
    @Override
    public void saveBarSize(String barSize) {
    }

    /**
     * Empty override, so the chosen series is not saved either.
     */
    @Override
    public void saveSubscription(SeriesKey s) {
    }

    @Override
    public String getLogName() {
        return "ExitStrategyChartSubscription";
    }

    @Override
    public SeriesKey buildTimeSeriesKey(Record record, ConidExchange conidEx) {
        String symbol = record.getSymbol();
        ChartSettings settings = record.getChartSettings();
        // Orth is used only when both the app setting is on and the record's chart settings
        // support it.
        boolean chartOrth = AppConfig.INSTANCE.isChartOrth() && settings.supportsOrth();
        String chartDataSource = settings.getDataSource(symbol);
        // Bar size and chart type are fixed here and not taken from settings; auto-subscribe is
        // decided by the record's security type code.
        return new SeriesKey(conidEx, chartDataSource, "2m", null, ChartType.LINE, null, null, null, chartOrth, ChartStudyUtil.isAutoSubscribe(record.getSecTypeCode()), TimeSeriesPan.NONE);
    }
}
