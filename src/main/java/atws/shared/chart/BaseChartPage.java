/*
 * Builds a chart page for an activity. init keeps the root view, reads the selected contract from
 * the activity's intent into a Record, finds the chart container and asks the subclass's
 * createChart for a ChartAdapter, whose root layout is added to the container. After the
 * container's first global layout, a posted task subscribes through the subclass's activity host
 * and passes the measured container size to the adapter. The chart field is shared state:
 * destroyChart nulls it, and updateChartSize, updateRecord and the layout callback skip their work
 * while it is null. init must run first, because rootView and chartContainer are only set there.
 */
package atws.shared.chart;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import control.Record;

import app.contract.select.ContractSelectedParcelable;
import atws.shared.activity.base.ChartSubscription;
import app.contracts.SymbolInfo;
import resources.ViewIds;

/**
 * Base chart page implementation.
 */
public abstract class BaseChartPage {

    public ViewGroup chartContainer;
    public View rootView;
    /**
     * Chart is kind of engine, responsible for displaying chart.
     */
    public ChartAdapter chart;
    public Record record;

    public ChartAdapter getChart() {
        return chart;
    }

    public abstract ChartSubscription getActivityHost();

    // -- resources, UI creation

    public SymbolInfo init(Activity activity, View view) {
        rootView = view;

        // The record read here is what getRecord returns, and the contract's details are init's
        // return value.
        ContractSelectedParcelable contract = ContractSelectedParcelable.fromIntent(activity.getIntent());
        record = contract.toRecord();

        chartContainer = (ViewGroup) findViewById(ViewIds.chart_container);

        // When createChart returns null, no view is added, no listener is registered and this
        // method makes no subscription.
        chart = createChart(chartContainer);
        if (chart != null) {
            View chartLayout = chart.getRootLayout();
            chartContainer.addView(chartLayout);
            chartContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, so the rest runs for the first layout
                    // pass only.
                    containerOf(BaseChartPage.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // the chart may already be destroyed when the layout is done
                    if (chartOf(BaseChartPage.this) == null) {
                        return;
                    }
                    containerOf(BaseChartPage.this).requestLayout();

                    // Posting moves the subscribe and size update out of the layout callback and
                    // into a later message on the UI thread.
                    containerOf(BaseChartPage.this).post(new Runnable() {
                        public void run() {
                            // Subscribe to chart data.
                            // Subscribe here, because chart container view size is not known before the layout is done
                            getActivityHost().subscribeToChart();
                            updateChartSize();
                        }
                    });
                }
            });
        }

        return contract.getDetails();
    }

    public abstract ChartAdapter createChart(ViewGroup container);

    public static ChartAdapter chartOf(BaseChartPage page) {
        return page.chart;
    }

    public ChartRenderTarget getRenderTarget() {
        return getChart();
    }

    public static ViewGroup containerOf(BaseChartPage page) {
        return page.chartContainer;
    }

    public View findViewById(int id) {
        return rootView.findViewById(id);
    }

    /**
     * A second call does nothing, and later size and record updates are skipped.
     */
    public void destroyChart() {
        if (chart != null) {
            chart.destroy();
            chart = null;
        }
    }

    public Record getRecord() {
        return record;
    }

    public void updateChartSize() {
        if (chart == null) {
            return;
        }

        // setSize ignores a 0x0 size and a size equal to the last one it accepted, so calling this
        // repeatedly is cheap.
        int width = chartContainer.getWidth();
        int height = chartContainer.getHeight();

        chart.setSize(width, height);
    }

    public void updateRecord(Record record) {
        if (chart != null) {
            chart.updateRecord(record);
        }
    }
}
