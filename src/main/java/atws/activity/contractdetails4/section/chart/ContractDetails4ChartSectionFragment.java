/*
 * Embeds a live price chart in the contract details screen and sizes it to the space the
 * surrounding layout leaves. A ChartAdapter built in onCreateViewGuarded draws into the chart
 * holder and is fed by the chart subscription inside ContractDetailsChartSubscription. Chart state
 * is saved into that subscription's bundle on pause and restored on resume, where the chart
 * subscription is also started from a posted callback. Resizing runs from a one-shot layout
 * listener, from adapter callbacks and after resume, each time through updateChartSizeIfLive.
 * Tapping the chart opens the full-screen chart, dialog id 40 is the chart settings sheet, and
 * touching a trader line can open order entry.
 */
package atws.activity.contractdetails4.section.chart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.FragmentActivity;

import atws.activity.contractdetails.ActivityHost;
import atws.activity.contractdetails.ContractDetailsData;
import atws.activity.contractdetails4.ContractDetails4BaseFragment;
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic;
import atws.app.R;
import atws.chart.FullScreenChartActivity;
import atws.shared.activity.base.ActivityStateMask;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.chart.ChartAdapter;
import atws.shared.chart.ChartLineSelector;
import atws.shared.chart.ChartRenderTarget;
import atws.shared.chart.ChartSettingsDialog;
import atws.shared.chart.ChartTraderLine;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.ChartPaintData;
import atws.shared.chart.ChartView;
import atws.shared.persistent.AppConfig;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ThemeUtil;

import app.chart.ContractDetailsChartSubscription;

import app.study.SeriesKey;

import control.MktDataChangesSet;
import control.Record;
import control.Side;

import orders.OrderRecord3;

import org.json.JSONException;

public class ContractDetails4ChartSectionFragment extends ContractDetails4BaseFragment<ContractDetailsChartSubscription> implements ChartSubscription.ChartPaintHost
    , ActivityHost {

  /**
   * Created with the view. It is set to null when destroyed or when the record restricts the
   * chart; after that, record updates, the settings dialog and resizes skip it.
   */
  private ChartAdapter m_chartAdapter;
  private ViewGroup m_chartHolder;
  /**
   * Non-null only while the settings dialog exists; its dismiss listener clears it.
   */
  private ChartSettingsDialog m_chartSettingsDialog;

  @Override
  public void childNavigation(boolean isForward) {
  }

  @Override
  public ContractDetailsChartSubscription createSubscriptionImpl(BaseSubscription.SubscriptionKey key, ContractDetails4SectionFragLogic fragLogic, ContractDetailsData contractDetailsData, Object... params) {
    return new ContractDetailsChartSubscription(key, fragLogic, fragLogic.getSectionDescriptor(), contractDetailsData);
  }

  @Override
  public String loggerName() {
    return "ContractDetails4ChartSectionFragment";
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Lets an open settings sheet resize itself to the new configuration.
    if (m_chartSettingsDialog != null) {
      m_chartSettingsDialog.resizeSheet();
    }
  }

  @Override
  public Dialog onCreateDialog(int id, Bundle args, final Activity activity) {
    // The settings dialog needs the adapter, so without an adapter id 40 is passed to the base
    // class.
    if (id == 40 && m_chartAdapter != null) {
      boolean nightMode = ThemeUtil.isDarkTheme(activity);
      m_chartSettingsDialog = new ChartSettingsDialog(
          activity,
          m_chartAdapter,
          fragmentLogic().getContractDetailsData().getRecord(),
          getSubscription(),
          nightMode);
      m_chartSettingsDialog.setOnDismissListener(dialog -> {
        m_chartSettingsDialog = null;
        // Removing the dialog makes the next request build a fresh dialog instead of reusing this
        // one.
        activity.removeDialog(40);
      });
      return m_chartSettingsDialog;
    } else {
      return super.onCreateDialog(id, args, activity);
    }
  }

  @Override
  public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.contract_details_4_chart_section, container, false);
    m_chartHolder = view.findViewById(R.id.chart_holder);

    FragmentActivity activity = getActivity();
    if (activity == null) {
      // The adapter is built from the activity, so the view cannot be created without one.
      throw new IllegalStateException("Can't init chart. Activity is null");
    }

    m_chartAdapter = new ChartAdapter(activity, m_chartHolder, false, getChartSubscription(), ChartView.Mode.contractDetails4, fragmentLogic().getContractDetailsData().getRecord()) {
      @Override
      public void onStop() {
        // These adapter callbacks route to updateChartSizeIfLive, which skips the resize unless
        // the fragment is resumed and attached.
        ContractDetails4ChartSectionFragment.relayoutChartSize(ContractDetails4ChartSectionFragment.this);
      }

      public final void onLayoutChanged() {
        ContractDetails4ChartSectionFragment.relayoutChartSize(ContractDetails4ChartSectionFragment.this);
      }

      @Override
      public void onBitmapReady(SeriesKey fullChartSeriesKey, ChartPaintData updateInfo) {
        super.onBitmapReady(fullChartSeriesKey, updateInfo);
        // When a painted frame reports that it needs a new layout, the resize is posted so that it
        // reads the sizes after the pending layout pass.
        if (updateInfo.needsRelayout()) {
          // Update the size once more after the pending layout pass
          ContractDetails4ChartSectionFragment.getChartHolder(ContractDetails4ChartSectionFragment.this).post(() -> onLayoutChanged());
        }
      }

      @Override
      public void onTraderLineTouch(final ChartTraderLine line, final MotionEvent event) {
        final ChartView chartView = getChartView();
        // An order edit picked from the line menu opens order entry with the chosen price and
        // order; the line's order id is used only for logging.
        final ChartLineSelector.OrderEditCallback callback = new ChartLineSelector.OrderEditCallback() {
          @Override
          public void onOrderEdit(Double price, OrderRecord3 order, Long lineOrderId, Side side) {
            ContractDetails4ChartSectionFragment.openOrderEditFromChart(ContractDetails4ChartSectionFragment.this, price, order, lineOrderId);
          }

          @Override
          public Context context() {
            return ContractDetails4ChartSectionFragment.this.getContext();
          }
        };

        ChartLineSelector.showChartLineMenu(callback, line, event, chartView);
      }
    };


    View chartView = m_chartAdapter.getRootLayout();
    m_chartHolder.addView(chartView);
    // Tapping the chart opens the full-screen chart activity.
    m_chartAdapter.setOnClickListener(v -> showFullScreenChart());
    return view;
  }

  @Override
  public void onDestroyGuarded() {
    if (m_chartAdapter != null) {
      ActivityStateMask states = states();
      m_chartAdapter.destroy();
      // applyUpgradeState is set to true here only when the host is not finishing;
      // showFullScreenChart sets it to false before leaving.
      if (!states.isFinishing()) {
        ChartAdapter.applyUpgradeState(true);
      }
      m_chartAdapter = null;
    }
  }

  @Override
  public void onPauseGuarded() {
    super.onPauseGuarded();

    if (m_chartAdapter != null) {
      // Saves into the bundle held by the chart subscription, which onResumeGuarded reads back
      // into a new or existing adapter.
      Bundle chartAdapterData = getChartSubscription().getSavedState();
      m_chartAdapter.saveState(chartAdapterData);
    }
  }

  @Override
  public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
    if (id == 40) {
      if (dialog instanceof ChartSettingsDialog) {
        ((ChartSettingsDialog) dialog).loadSettings();
      }
      return true;
    }

    return super.onPrepareDialog(id, dialog, args);
  }

  @Override
  public void onResumeGuarded() {
    super.onResumeGuarded();

    ChartSubscription chartSubscription = getChartSubscription();
    if (chartSubscription != null) {

      if (m_chartAdapter != null) {
        ChartTraderModel chartTraderModel = chartSubscription.getChartController();
        // Order lines are cleared and chart trader is turned off before the saved state is
        // restored, so the restore starts from an empty trader state.
        chartTraderModel.resetOrderLines();
        chartTraderModel.setChartTraderActive(false);
        Bundle savedState = chartSubscription.getSavedState();
        m_chartAdapter.restoreState(savedState);
        m_chartAdapter.refreshView(true);
      }

      // Subscribing and resizing are posted to the holder so they run after the current resume
      // work. By then the fragment may already be paused, which updateChartSizeIfLive checks for.
      m_chartHolder.post(() -> {
        chartSubscription.subscribeToChart();
        updateChartSizeIfLive();
      });
    }
  }

  @Override
  public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
    super.onViewCreatedGuarded(view, savedInstanceState);
    m_chartHolder.getViewTreeObserver().addOnGlobalLayoutListener(
        new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            // The listener removes itself first, so this code runs only after the first global
            // layout.
            getChartHolder(ContractDetails4ChartSectionFragment.this).getViewTreeObserver()
                .removeOnGlobalLayoutListener(this);

            if (getChartAdapter(ContractDetails4ChartSectionFragment.this) == null) {
              return;
            }
            getChartHolder(ContractDetails4ChartSectionFragment.this).requestLayout();
            // A second resize one second later catches layout changes that settle after the first
            // pass.
            getChartHolder(ContractDetails4ChartSectionFragment.this).postDelayed(() -> relayoutChartSize(ContractDetails4ChartSectionFragment.this), 1000);
          }
        });
  }

  private ChartSubscription getChartSubscription() {
    return getOrCreateSubscription().getChartSubscription();
  }

  @Override
  public void updateFromRecordUi(Record record, MktDataChangesSet mdChangesSet) {
    // Boolean.TRUE.equals treats a null flag as false. Once the flag arrives, the adapter is
    // destroyed and nulled, so no later record update reaches the chart.
    if (m_chartAdapter != null && Boolean.TRUE.equals(record.getRestrictChart())) {
      logger().warning("got delayed restrictChart flag - hiding chart");
      m_chartAdapter.destroy();
      m_chartAdapter = null;
    }
    if (m_chartAdapter != null) {
      m_chartAdapter.updateRecord(record);
    }
  }

  public static ViewGroup getChartHolder(ContractDetails4ChartSectionFragment fragment) {
    return fragment.m_chartHolder;
  }

  public static ChartAdapter getChartAdapter(ContractDetails4ChartSectionFragment fragment) {
    return fragment.m_chartAdapter;
  }

  public static void relayoutChartSize(ContractDetails4ChartSectionFragment fragment) {
    fragment.updateChartSizeIfLive();
  }

  // Opens order edit from chart trader.
  private void openOrderEditActivity(Double price, OrderRecord3 order, Long lineOrderId) {
    // Logs only when chart trader debugging is on, then passes the order and price to the public
    // overload.
    if (ChartTraderModel.isDebug()) {
      logger().debug(".openOrderEditActivity: lineOrderId=" + lineOrderId + "; price=" + price);
    }
    openOrderEditActivity(order, price);
  }

  public void openOrderEditActivity(OrderRecord3 order, Double price) {
    Context context = getContext();
    if (context != null) {
      // Without a context no intent can be built, so the request is logged and dropped.
      Intent startIntent = BaseOrderEditFragment.getStartIntent(context, order, Boolean.TRUE, price);
      roRwSwitchLogic().startActivity(startIntent);
    } else {
      logger().warning("openOrderEditActivity ignored - null context");
    }
  }

  private void showFullScreenChart() {
    ActivityStateMask states = states();
    logger().debug(".showFullScreenChart showFullScreenChart() states: " + states);
    // A paused fragment does not start the full-screen chart; the request is only logged.
    if (!states.isPaused()) {
      if (m_chartAdapter != null) {
        ChartAdapter.applyUpgradeState(false);
      }
      try {
        startActivity(FullScreenChartActivity.createIntent(
            getActivity(),
            false,
            this,
            fragmentLogic().getContractDetailsData()
        ));
      } catch (PackageManager.NameNotFoundException e) {
        // A NameNotFoundException while building the intent is logged, and the chart stays
        // embedded.
        logger().err(".showFullScreenChart error: " + e, e);
      }
    } else {
      logger().warning(".showFullScreenChart: ContractDetails4ChartSectionFragment is paused");
    }
  }

  public static void openOrderEditFromChart(ContractDetails4ChartSectionFragment fragment, Double price, OrderRecord3 order, Long lineOrderId) {
    fragment.openOrderEditActivity(price, order, lineOrderId);
  }

  private void updateChartSizeIfLive() {
    // Resizing is skipped unless the fragment is resumed, added, not destroyed and has an
    // activity, because posted and delayed callbacks can fire after any of these has changed.
    if (!(isResumed()
        && isAdded()
        && !isDestroyed()
        && getActivity() != null)) {
      logger().warning(".updateChartSizeIfLive skipped: isResumed=" + isResumed()
          + "; isAdded=" + isAdded()
          + "; isDestroyed=" + isDestroyed()
          + "; activity=" + getActivity());
      return;
    }

    updateChartSize();
  }

  // Chart height is derived from the space left in the coordinator below the app bar and the bottom sheet header;
  // if any of these views is missing the chart stays square.
  private void updateChartSize() {
    if (m_chartAdapter == null) {
      return;
    }
    int width = m_chartHolder.getWidth();
    logger().debug(".updateChartSize width=" + width);
    // Starts as a square chart, and stays square if any of the looked-up views is missing.
    int availableHeight = width;

    View coordinator = BaseUIUtil.findViewUpwards(m_chartHolder, R.id.coordinator);
    if (coordinator != null) {
      int coordinatorMeasuredHeight = coordinator.getMeasuredHeight();

      View appBarLayout = coordinator.findViewById(R.id.appBarLayout);
      if (appBarLayout != null) {
        int appBarLayoutMeasuredHeight = appBarLayout.getMeasuredHeight();
        int appBarLayoutHeight = appBarLayout.getHeight();

        View bottomSheetHeaderContainer = coordinator.findViewById(R.id.bottom_sheet_header_container);
        if (bottomSheetHeaderContainer != null) {
          int bottomSheetHeaderContainerHeight = bottomSheetHeaderContainer.getMeasuredHeight();

          View pricePanel = coordinator.findViewById(R.id.pricePanel);
          if (pricePanel != null) {
            int pricePanelHeight = pricePanel.getMeasuredHeight();

            View mktDataHolder = pricePanel.findViewById(R.id.mkt_data_holder);
            if (mktDataHolder != null) {
              // A market data holder that is not visible counts as zero height.
              int mktDataHolderHeight = mktDataHolder.getVisibility() == View.VISIBLE ? mktDataHolder.getMeasuredHeight() : 0;
              // Takes the coordinator height, subtracts the app bar without its market data
              // holder, then subtracts the bottom sheet header. Example: coordinator 2000, app bar
              // 900, visible holder 200 and header 150 give 2000 - (900 - 200) - 150 = 1150.
              availableHeight = coordinatorMeasuredHeight - (appBarLayoutMeasuredHeight - mktDataHolderHeight) - bottomSheetHeaderContainerHeight;

              // appBarHeight and pricePanelHeight appear only in this log and do not affect the
              // size.
              logger().debug(".updateChartSize "
                  + " availableHeight=" + availableHeight
                  + " : coordinatorHeight=" + coordinatorMeasuredHeight
                  + " - (appBarMeasuredHeight=" + appBarLayoutMeasuredHeight + " - mktDataHolderHeight=" + mktDataHolderHeight + ")"
                  + " - bottomSheetHeaderContainerHeight=" + bottomSheetHeaderContainerHeight
                  + ";  appBarHeight=" + appBarLayoutHeight
                  + "; pricePanelHeight=" + pricePanelHeight);
              boolean largerCharts = AppConfig.INSTANCE.isLargerCharts();
              // Continuing with width 1080: 1150 is not below 270, so the height is 1150 with
              // larger charts or 575 without. A result of 200 would instead become 540 with larger
              // charts or 270 without.
              if (availableHeight < width / 4) {
                int divisor = largerCharts ? 2 : 4;
                availableHeight = width / divisor;
                logger().debug(".updateChartSize "
                    + "  small availableHeight: largerCharts=" + largerCharts + "; use 1/|" + divisor + " of width: " + availableHeight);
              } else {
                availableHeight = largerCharts ? availableHeight : availableHeight / 2;
                logger().debug(".updateChartSize "
                    + "  largerCharts=" + largerCharts + " -> height=" + availableHeight);
              }
            }
          }
        }
      }
    }

    m_chartAdapter.setSize(width, availableHeight);
  }

  @Override
  public ChartRenderTarget getChartPaintCallback() {
    return m_chartAdapter;
  }
}
