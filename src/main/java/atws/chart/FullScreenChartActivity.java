/*
 * Shows a contract's chart full screen, either as the native chart drawn through
 * FullScreenChartLogic or as a TradingView web fragment. The mode is chosen at creation from the
 * Impact search feature and the stored TradingView setting. The FullScreenChartController
 * subscription is found or created lazily, and the chart logic, the web fragment and order editing
 * all share it. A switch moves between the two modes by saving the setting and restarting the
 * activity. Order edits requested from the chart start through RoRwSwitchLogic2, which closes this
 * screen after a new order is dispatched.
 */
package atws.chart;

import app.bridge.SubscriptionKeys;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import app.contract.select.ContractSelectedParcelable;
import app.taldetra.FeedbackPrompt;
import app.resources2.ResourceStrings;

import atws.activity.base.BaseActivity;
import atws.activity.contractdetails.ActivityHost;
import atws.activity.contractdetails.ContractDetailsActUtils;
import atws.activity.contractdetails.ContractDetailsData;
import atws.activity.melneno.restapiwebapp.tradingview.TradingViewChartWebAppFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.RoRwSwitchLogic2;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.chart.ChartActivityCallbacks;
import atws.shared.chart.ChartAdapter;
import atws.shared.chart.ChartRenderTarget;
import atws.shared.chart.ChartSubscriptionHost;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.FullScreenChartLogic;
import atws.shared.persistent.AppConfig;
import atws.shared.ui.tooltip.TextTooltip;
import atws.shared.ui.tooltip.Tooltip;
import atws.shared.ui.tooltip.TooltipType;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ThemeUtil;

import control.AllowedFeatures;
import control.MktDataAvailability;
import control.Record;
import control.Side;

import actions.ImpactActionsListener;

import java.util.Collections;
import java.util.List;

import orders.OrderRecord3;

import utils.Logger2;

public class FullScreenChartActivity extends BaseActivity<FullScreenChartController> implements ChartActivityCallbacks, ImpactActionsListener {

  /**
   * Built from the launch intent in preOnCreateGuarded; it stays null when creation was not
   * allowed, which onAttachFragment checks.
   */
  private ContractDetailsData m_cdData;
  /**
   * Set when a TradingView fragment attaches; while it is null the activity subscribes on bind and
   * paints through the native chart.
   */
  private TradingViewChartWebAppFragment m_tradingViewChartFragment;
  private FullScreenChartLogic m_logic;
  private FullScreenChartController m_subscription;

  /**
   * Option key marking order edits for new orders; dispatchRoRwUpgrade finishes this activity when
   * it is set.
   */
  private static final String FINISH_ACTIVITY = "finish_activity";

  @Override
  public void openOrderEditActivity(Double changedPrice, OrderRecord3 record, Side newOrderSide) {
    if (ChartTraderModel.isDebug()) {
      Logger2.logInfo(" openOrderEditActivity: changedPrice=" + changedPrice + "; " + "record=" + record + "; newOrderSide=" + newOrderSide);
    }

    Intent intent;
    Bundle options = new Bundle();
    // An existing order opens for editing at the changed price. Otherwise a new order is prefilled
    // from the contract in the launch intent, using Side.none's code when no side was chosen, and
    // the chart is closed after dispatch.
    if (record != null) {
      intent = BaseOrderEditFragment.getStartIntent(this, record, Boolean.TRUE, changedPrice);
    } else {
      ContractSelectedParcelable startContract = ContractSelectedParcelable.fromIntent(getIntent());
      char side = newOrderSide == null ? Side.none.getCode() : newOrderSide.getCode();
      intent = BaseOrderEditFragment.getStartIntent(this, Boolean.TRUE, changedPrice, startContract, side, null, "ChrtTr", null);
      options.putBoolean(FINISH_ACTIVITY, true);
    }
    // Starting goes through the switch logic, not startActivity, so its dispatchRoRwUpgrade can
    // act on the options bundle.
    roRwSwitchLogic().startActivityForResultWithBundleLater(intent, null, options);
  }

  @Override public void preOnCreateGuarded(Bundle savedInstanceState) {
    if (!allowedToCreate(true)) {
      return;
    }
    m_cdData = new ContractDetailsData(getIntent());
  }

  private boolean showTradingViewChart() {
    return AllowedFeatures.isImpactSearchEnabled() && AppConfig.instance.isTradingViewChart();
  }

  @Override
  public void onCreateGuarded(Bundle savedInstanceState) {
    setFullscreen();
    setContentView(R.layout.full_screen_chart);
    m_logic = new FullScreenChartLogic() {
      @Override
      public ChartAdapter createChart(ViewGroup content) {
        // In TradingView mode the web fragment is added to the content's parent, the native chart
        // layout is hidden, and no native adapter is returned.
        if (!isTradingViewEnabled(FullScreenChartActivity.this)) {
          return super.createChart(content);
        }
        TradingViewChartWebAppFragment.initFragment(getSupportFragmentManager(), m_cdData, (ViewGroup) content.getParent());
        View chartLayout = content.findViewById(R.id.full_screen_chart);
        if (chartLayout != null) {
          chartLayout.setVisibility(View.GONE);
        }
        findViewById(R.id.impact_feedback_icon).setVisibility(allowFeedback() ? View.VISIBLE : View.GONE);
        return null;
      }
    };
    m_logic.initialize(this, getWindow().getDecorView());

    setupTvSwitchButton();
  }

  @Override
  public void onDestroyGuarded() {
    if (null != m_logic) {
      m_logic.destroyChart();
    }
    super.onDestroyGuarded();
  }

  @Override
  public void onResumeGuarded() {
    super.onResumeGuarded();
    // Order lines are reset before the saved chart state is restored.
    getSubscription().getActivityHost().getChartController().resetOrderLines();
    if (null != m_logic) {
      m_logic.restoreState();
    }
  }

  @Override
  public void onPause() {
    if (null != m_logic) {
      m_logic.saveState();
    }
    super.onPause();
    // Only a real finish, not an ordinary pause, tells the TradingView fragment that it is going
    // away.
    if (isFinishing() && m_tradingViewChartFragment != null) {
      m_tradingViewChartFragment.onFinishing();
    }
  }

  @Override
  public void onPrepareDialog(int id, Dialog dialog) {
    FullScreenChartLogic.prepareDialog(id, dialog);
    super.onPrepareDialog(id, dialog);
  }

  @Override
  public Dialog onCreateDialog(int id, Bundle bundle) {
    // Dialogs the chart logic knows come first; any other id, or a null result, falls back to the
    // base activity.
    if (m_logic != null) {
      Dialog dlg = m_logic.createDialog(id, bundle);
      if (dlg != null) {
        return dlg;
      }
    }
    return super.onCreateDialog(id, bundle);
  }

  @Override
  public boolean supportsTooltips() {
    return true;
  }

  private void setupTvSwitchButton() {
    SwitchCompat switchView = findViewById(R.id.tv_mode);
    // The switch appears only when TradingView charts can be offered, and its checked state
    // mirrors the stored setting.
    boolean visible = AllowedFeatures.isImpactSearchEnabled();
    BaseUIUtil.setVisibleOrGone(switchView, visible);
    if (visible) {
      switchView.setChecked(AppConfig.instance.isTradingViewChart());
      switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
        // Turning the switch on changes mode at once unless the mode is already on. Turning it off
        // only asks for confirmation, which later calls onTvOffConfirmed or onTvOffCancelled.
        if (isChecked) {
          if (!AppConfig.instance.isTradingViewChart()) {
            changeTvChart(true);
          }
        } else {
          getSubscription().showTvOffConfirm();
        }
      });
      // The tooltip shows only once, because dismissing it clears the stored flag. It is skipped
      // if the activity was destroyed during the 1000 ms delay.
      if (AppConfig.instance.isShowFullScreenTvChartTooltip()) {
        contentView().postDelayed(() -> {
          if (!isDestroyed()) {
            Tooltip tooltip = new TextTooltip(this, ResourceStrings.getString(R.string.NEW_CHART_MODE),
                ResourceStrings.getString(R.string.TRY_OUR_NEW_CHARTS), Gravity.TOP | Gravity.END,
                TextTooltip.HighlightMode.RECTANGULAR, TooltipType.DUMMY, true);
            tooltip.setOnDismissListener(() -> AppConfig.instance.setShowFullScreenTvChartTooltip(false));
            showTooltip(tooltip, switchView);
          }
        }, 1000);
      }
    }
  }

  @Override public void updateFromRecord(Record record) {
    if (null != m_logic) {
      m_logic.updateRecord(record);
    }
  }

  @Override public void updateChartSize() {
  }

  public static boolean isTradingViewEnabled(FullScreenChartActivity activity) {
    return activity.showTradingViewChart();
  }

  public static ContractDetailsData getCdData(FullScreenChartActivity activity) {
    return activity.m_cdData;
  }

  /**
   * Puts the switch back on when the user declines to turn TradingView off.
   */
  public void onTvOffCancelled() {
    ((SwitchCompat) findViewById(R.id.tv_mode)).setChecked(true);
  }

  public void onTvOffConfirmed() {
    changeTvChart(false);
  }

  /**
   * The chart mode is read only at creation, so the setting is saved, the activity is relaunched
   * with its own intent, and this instance finishes.
   */
  private void changeTvChart(boolean enabled) {
    AppConfig.instance.setTradingViewChart(enabled);
    startActivity(getIntent());
    finish();
  }

  public static Intent createIntent(Activity context, boolean isChartTraderActive, ActivityHost chartHost,
                                    ContractDetailsData cdData) throws PackageManager.NameNotFoundException {
    // The price-select flag later makes getSubscription turn chart trader on. The transparent flag
    // is added unless the contract's primary exchange counts as primary-only market data.
    Intent intent = new Intent(context.createPackageContext(BaseUIUtil.packageName, 0), FullScreenChartActivity.class);
    if (isChartTraderActive) {
      intent.putExtra("atws.chart.price_select", true);
    }
    ContractDetailsActUtils.putContractDetailsExtras(intent, chartHost, cdData.getDataCache());
    if (!MktDataAvailability.isPrimaryOnly(cdData.getRecord().primaryExchange())) {
      intent.putExtra("atws.activity.transparent", true);
    }
    return intent;
  }

  @Override public void baseNotifyOnData() {
    BaseActivity.notifyOnData();
  }

  @Override
  public boolean subscribeInBind() {
    // Subscribing on bind happens only while no TradingView fragment is attached.
    return null == m_tradingViewChartFragment;
  }

  @Override public FullScreenChartController getSubscription() {
    // Built only once. An existing subscription matching the chart key, start index (-1 when
    // absent), chart mode and item name is reused; otherwise a new one is created.
    if (m_subscription == null) {
      Intent intent = getIntent();
      boolean isTvChart = showTradingViewChart();
      int startIndex = intent.getIntExtra("atws.contractdetails.index", -1);
      ContractSelectedParcelable contractSelected = intent.getParcelableExtra("atws.contractdetails.data");
      FullScreenChartController.ChartSubscriptionArgs subscriptionArgs = new FullScreenChartController.ChartSubscriptionArgs(createSubscriptionKey(), startIndex, isTvChart, contractSelected.getItemName());
      FullScreenChartController subscription = locateSubscription(subscriptionArgs);
      if (subscription != null) {
        m_subscription = subscription;
      } else {
        // Before onCreateGuarded has made m_logic, the record is read from the launch intent
        // instead.
        Record record = m_logic == null ? new ContractDetailsData(getIntent()).getRecord() : m_logic.getRecord();
        m_subscription = new FullScreenChartController(record, subscriptionArgs);

        // Activate chart trader if activity was started by price select.
        if (intent.getBooleanExtra("atws.chart.price_select", false)) {
          m_subscription.getActivityHost().getChartController().setChartTraderActive(true);
        }
      }
    }
    return m_subscription;
  }

  @Override
  public ChartSubscriptionHost getISubscription() {
    return getSubscription();
  }

  @Override public void onAttachFragment(Fragment fragment) {
    super.onAttachFragment(fragment);
    // Only a TradingView fragment attached after the contract data has loaded is linked to the
    // subscription's host. Keeping a reference to it switches subscribing and painting over to the
    // fragment.
    if (m_cdData != null && m_cdData.getRecord() != null && fragment instanceof TradingViewChartWebAppFragment) {
      TradingViewChartWebAppFragment chartFragment = (TradingViewChartWebAppFragment) fragment;
      chartFragment.setChartSubscription(getSubscription().getActivityHost());
      m_tradingViewChartFragment = chartFragment;
    }
  }

  @Override
  public void startRoRwSwitch() {
    roRwSwitchLogic().requestRoRwUpgrade(null);
  }

  @Override
  public boolean darkTheme() {
    return supportsTheming() && ThemeUtil.isDarkTheme(this);
  }

  @Override
  public boolean supportsTheming() {
    return true;
  }

  @Override
  public void openOrderEditActivity(OrderRecord3 record) {
    Logger2.logInfo(" openOrderEditActivity: order=" + record);
    Intent intent = BaseOrderEditFragment.getStartIntent(this, record, Boolean.TRUE, null);
    roRwSwitchLogic().startActivityForResultWithBundleLater(intent, null, new Bundle());
  }

  @Override
  public FeedbackPrompt createFeedbackLogic() {
    return new FeedbackPrompt(this) {
      @Override public List getFeedbackViews() {
        View view = FullScreenChartActivity.this.findViewById(R.id.impact_feedback_icon);
        return view != null ? Collections.singletonList(view) : Collections.emptyList();
      }
    };
  }

  @Override
  public ChartRenderTarget getChartPaintCallback() {
    // Paint callbacks go to the TradingView fragment when one is attached, and to the native
    // chart's render target otherwise.
    if (m_tradingViewChartFragment != null) {
      return m_tradingViewChartFragment.getChartPaintCallback();
    } else {
      return m_logic.getRenderTarget();
    }
  }

  @Override
  public void tvChartInitialized() {
  }

  @Override public BaseSubscription.SubscriptionKey createSubscriptionKey() {
    return SubscriptionKeys.CHART;
  }

  @Override public RoRwSwitchLogic2 createRoRwSwitchLogic() {
    return new RoRwSwitchLogic2(this) {
      @Override public String getLogTag() {
        return "FullScreenChartActivity.RoRwSwitchLogic";
      }

      // The base dispatch runs first. The activity then finishes only for requests marked with
      // FINISH_ACTIVITY, which are new orders, and the upgrade is always reported as handled.
      @Override public boolean dispatchRoRwUpgrade(Activity activity, Intent srcIntent) {
        super.dispatchRoRwUpgrade(activity, srcIntent);
        if (srcIntent.getBooleanExtra(FINISH_ACTIVITY, false)) {
          FullScreenChartActivity.this.finish();
        }
        return true;
      }
    };
  }

  @Override public String screenNameForFeedback() {
    return "TradingView Chart";
  }

  /**
   * The feedback button uses the same allowFeedback check that sets the feedback icon's visibility
   * in TradingView mode.
   */
  @Override public boolean showFeedbackButton() {
    return allowFeedback();
  }
}
