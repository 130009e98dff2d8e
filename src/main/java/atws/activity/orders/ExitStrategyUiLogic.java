package atws.activity.orders;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import app.contract.select.ContractSelectedParcelable;
import atws.app.R;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.chart.ChartAdapter;
import atws.shared.chart.ChartRenderTarget;
import atws.shared.chart.ChartView;
import atws.shared.util.ThemeUtil;

import control.Record;

/**
 * The view side of the exit strategy screen: the price chart in the screen's chart container, on
 * which the subscription draws the parent order with its profit taker and stop loss lines.
 */
public class ExitStrategyUiLogic {

    private static final String CHART_STATE = "atws.exit.strategy.chart.state";

    private ExitStrategyActivity m_activity;
    private ChartAdapter m_chartAdapter;
    private Record m_record;

    /**
     * The contract of the screen, made from the contract details data of the intent; null until
     * attachToActivity has read it, or when the intent holds none.
     */
    public Record getConid() {
        return m_record;
    }

    /** The chart that the chart subscription paints into. */
    public ChartRenderTarget getPaintCallback() {
        return m_chartAdapter;
    }

    public void attachToActivity(ExitStrategyActivity activity, View root, long orderId, String allocationId) {
        m_activity = activity;
        ContractSelectedParcelable contract = activity.getIntent().getExtras() != null
                ? ContractSelectedParcelable.fromIntent(activity.getIntent()) : null;
        m_record = contract != null ? contract.toRecord() : null;
        ViewGroup container = root.findViewById(R.id.full_screen_chart_container);
        m_chartAdapter = new ChartAdapter(activity, container, ThemeUtil.isDarkTheme(activity), chartSubscription(),
                ChartView.Mode.exitStrategy, m_record);
        container.addView(m_chartAdapter.getRootLayout());
    }

    /** The parent order has loaded: its lines go on the chart. */
    public void loadParentOrder() {
        ExitStrategySubscription subscription = subscription();
        if (subscription != null) {
            subscription.syncChartOrders();
        }
        redraw();
    }

    /** The parent order or its attached orders changed: the chart's order lines follow. */
    public void updateButtons() {
        loadParentOrder();
    }

    public void refreshOnUiThread() {
        if (m_activity != null) {
            m_activity.runOnUiThread(this::redraw);
        }
    }

    /** The chart subscription's state goes into the activity's saved state. */
    public void saveChartState(Bundle state) {
        ChartSubscription chart = chartSubscription();
        if (chart != null && state != null) {
            state.putBundle(CHART_STATE, chart.getSavedState());
        }
    }

    /** The chart subscription takes back the state that saveChartState saved. */
    public void restoreChartState(Bundle state) {
        ChartSubscription chart = chartSubscription();
        Bundle saved = state != null ? state.getBundle(CHART_STATE) : null;
        if (chart != null && saved != null) {
            chart.setSavedState(saved);
        }
    }

    public void updateRecord(Record record) {
        m_record = record;
        if (m_chartAdapter != null && record != null) {
            m_chartAdapter.updateRecord(record);
        }
    }

    /** The market data snapshot has come: the chart is drawn again with it. */
    public void releaseController() {
        redraw();
    }

    public void destroy() {
        if (m_chartAdapter != null) {
            m_chartAdapter.destroy();
            m_chartAdapter = null;
        }
        m_activity = null;
    }

    private void redraw() {
        if (m_chartAdapter != null && !m_chartAdapter.disposed) {
            m_chartAdapter.getChartView().invalidate();
        }
    }

    private ExitStrategySubscription subscription() {
        return m_activity != null ? m_activity.getSubscription() : null;
    }

    private ChartSubscription chartSubscription() {
        ExitStrategySubscription subscription = subscription();
        return subscription != null ? subscription.getChartSubscription() : null;
    }
}
