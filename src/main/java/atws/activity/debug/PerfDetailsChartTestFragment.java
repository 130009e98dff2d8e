/*
 * Test screen that sends a performance request for the text typed into a field and shows the
 * returned trades as a chart or shows a text label. The fragment owns the views, while its
 * ChartSubscription keeps the last label and trade list, so a result outlives the view being
 * rebuilt. A button click calls requestChart, which asks the subscription to send the request. The
 * response callback stores the label and trades and pushes them to the bound host through
 * updateFragment, and bindHost pushes the stored state again whenever a host attaches.
 * onResumeGuarded calls getOrCreateSubscription, and requestChart reads it back through
 * getSubscription.
 */
package atws.activity.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import atws.activity.base.ActivityHost;
import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.HostedSubscription;
import atws.shared.chart.profit.PerformanceChartView;

import chart.PerformanceChartData;

import control.ConnectionController;

import coreutils.StringUtils;

import app.resources2.ResourceStrings;

import performance.PerformanceListener;
import performance.PerformanceRequest;
import performance.TradeRecord;

import java.util.List;

import utils.Logger2;

public class PerfDetailsChartTestFragment extends BaseFragment<PerfDetailsChartTestFragment.ChartSubscription> {

  private PerformanceChartView m_performanceDetailsChart;

  @Override
  public ChartSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
    return new ChartSubscription(key);
  }

  @Override
  public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.performance_details_chart_test, container, false);
    m_performanceDetailsChart = rootView.findViewById(R.id.performance_chart);
    rootView.findViewById(R.id.request_chart).setOnClickListener(v -> requestChart());
    return rootView;
  }

  @Override
  public void onCreateGuarded(Bundle savedInstanceState) { }

  @Override
  public void onResumeGuarded() {
    super.onResumeGuarded();
    getOrCreateSubscription();
  }

  private void requestChart() {
    // Trimmed, so a field holding only spaces counts as empty and sends nothing.
    final String perfRequestParam = ((EditText) rootView().findViewById(R.id.conidex)).getText().toString().trim();
    if (StringUtils.isNotEmpty(perfRequestParam)) {
      m_performanceDetailsChart.setLabel(ResourceStrings.getString(R.string.LOADING));
      getSubscription().requestTrades(perfRequestParam);
    }
  }

  @Override
  public String toString() {
    return "PDChart";
  }

  public static void deliverChartData(PerfDetailsChartTestFragment fragment, String label, List<TradeRecord> trades) {
    fragment.setChartData(label, trades);
  }

  /**
   * The label takes priority: a non-empty reason or error replaces the chart, trades are drawn
   * only when the label is empty and the list is non-null, and with both empty the chart is left
   * as it is.
   */
  private void setChartData(String tradesNotAvailableReason, List<TradeRecord> trades) {
    if (StringUtils.isNotEmpty(tradesNotAvailableReason)) {
      m_performanceDetailsChart.setLabel(tradesNotAvailableReason);
    } else if (trades != null) {
      m_performanceDetailsChart.setChartData(new PerformanceChartData(trades));
    }
  }

  public static class ChartSubscription extends HostedSubscription {

    public String m_label;
    public List m_trades;

    public ChartSubscription(BaseSubscription.SubscriptionKey key) {
      super(key);
    }

    @Override
    public void unsubscribe() { }

    @Override
    public void subscribe() { }

    /**
     * Clears the previous result first, so a host that binds while the request is in flight sees
     * the loading label instead of old trades.
     */
    public void requestTrades(String perfRequestParam) {
      m_trades = null;
      m_label = ResourceStrings.getString(R.string.LOADING);

      PerformanceRequest pr = PerformanceRequest.create(perfRequestParam, 1);
      ConnectionController.getInstance().sendWithCallback(pr, new PerformanceListener() {
        @Override
        public void onError(String errorMsg) {
          Logger2.err("performanceChartRequest error: " + errorMsg);
          // m_trades stays null from the reset at the start of requestTrades, so only the error
          // text is shown.
          setLabel(ChartSubscription.this, errorMsg);
          notifyDone();
        }

        @Override
        public void onTrades(List trades, String tradesNotAvailableReason) {
          // An empty reason leaves the label clear, which lets setChartData draw the trades.
          setLabel(ChartSubscription.this, tradesNotAvailableReason);
          setTrades(ChartSubscription.this, trades);
          notifyDone();
        }

        // With no host bound, the result stays in the fields until bindHost delivers it.
        public final void notifyDone() {
          ActivityHost ah = ChartSubscription.this.getHost();
          if (ah != null) {
            deliverTo(ChartSubscription.this, ah);
          }
        }
      });
    }

    public static void setLabel(ChartSubscription s, String label) {
      s.m_label = label;
    }

    public static void setTrades(ChartSubscription s, List trades) {
      s.m_trades = trades;
    }

    @Override
    public void bindHost(ActivityHost host) {
      super.bindHost(host);
      // Delivers the stored state on every bind; before any request both fields are null, and
      // setChartData then does nothing.
      updateFragment(host);
    }

    public static void deliverTo(ChartSubscription s, ActivityHost host) {
      s.updateFragment(host);
    }

    public final void updateFragment(ActivityHost ah) {
      // The host is cast to this fragment type; any other host would throw ClassCastException
      // here.
      PerfDetailsChartTestFragment frag = (PerfDetailsChartTestFragment) ah;
      PerfDetailsChartTestFragment.deliverChartData(frag, m_label, m_trades);
    }
  }
}
