package atws.chart;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import atws.activity.contractdetails2.ContractDetailsSubscription;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.StatefulActivityBase;
import atws.shared.activity.base.SubscriptionDelegate;
import atws.shared.chart.ChartSubscriptionHost;
import atws.shared.chart.ChartView;

import control.Record;

import records.OrderTypeSupplier;

/**
 * The subscription of the full screen chart: its chart state (a ChartSubscription on the record, in chart trader or
 * TradingView mode, starting from the saved state of the contract details chart it opened from), the record's market
 * data supplier and the confirmation that turns the TradingView chart off.
 */
public class FullScreenChartController extends StatefulActivityBase implements ChartSubscriptionHost {

    /** The key of the screen, with the contract details subscription it opened from and the chart kind. */
    public static class ChartSubscriptionArgs extends BaseSubscription.SubscriptionKey {
        public final int startIndex;
        public final boolean isTvChart;
        public final String itemName;

        public ChartSubscriptionArgs(BaseSubscription.SubscriptionKey key, int startIndex, boolean isTvChart, String itemName) {
            super(key.key(), key.parentKey(), key.index(), key.priority());
            this.startIndex = startIndex;
            this.isTvChart = isTvChart;
            this.itemName = itemName;
        }
    }

    private OrderTypeSupplier m_supplier;

    public FullScreenChartController(Record record, ChartSubscriptionArgs args) {
        super(args);
        if (record != null) {
            getActivityHost().subscribe(record.getConidEx(), record);
        }
    }

    @Override
    public SubscriptionDelegate createState() {
        return new ChartSubscription(this, true, ChartView.Mode.chartTrader);
    }

    @Override
    public SubscriptionDelegate createStateForKey(BaseSubscription.SubscriptionKey key) {
        ChartSubscriptionArgs args = key instanceof ChartSubscriptionArgs ? (ChartSubscriptionArgs) key : null;
        ChartSubscription chart = new ChartSubscription(this, true,
                args != null && args.isTvChart ? ChartView.Mode.tradingView : ChartView.Mode.chartTrader);
        ChartSubscription details = args != null && args.startIndex != -1 ? ContractDetailsSubscription.findSubscription(args.startIndex) : null;
        Bundle state = details != null ? details.getSavedState() : null;
        if (state != null) {
            chart.setSavedState(state);
        }
        return chart;
    }

    @Override
    public void setSubscription(OrderTypeSupplier subscription) {
        m_supplier = subscription;
    }

    @Override
    public StatefulActivityBase getChartActivity() {
        return this;
    }

    @Override
    public OrderTypeSupplier getSubscription3() {
        return m_supplier;
    }

    /** The chart state. */
    @Override
    public ChartSubscription getActivityHost() {
        return (ChartSubscription) getState();
    }

    /** Asks whether to leave the TradingView chart; the screen hears the answer. */
    public void showTvOffConfirm() {
        Activity activity = activity();
        if (!(activity instanceof FullScreenChartActivity)) {
            return;
        }
        FullScreenChartActivity chart = (FullScreenChartActivity) activity;
        new AlertDialog.Builder(chart)
                .setMessage(R.string.TV_CHART_OFF_CONFIRM)
                .setPositiveButton(R.string.YES, (dialog, which) -> chart.onTvOffConfirmed())
                .setNegativeButton(R.string.NO, (dialog, which) -> chart.onTvOffCancelled())
                .setOnCancelListener(dialog -> chart.onTvOffCancelled())
                .show();
    }

    @Override
    public String loggerName() {
        return "FullScreenChartController";
    }
}
