/*
 * Runs a contract details screen for one instrument. It reads the contract from the launching
 * Intent into ContractDetailsData and gets or creates a ContractDetailsSubscription. It then
 * builds a price panel, an optional integrated chart, a buttons panel and a list of collapsible
 * sections, chosen from a user-ordered map in persistent storage. Market data arrives through
 * MarketDataListenable, which posts updateFromRecordUi to the UI thread; that method pushes the
 * record to the price panel, chart, buttons, caption and partition sections. Section order and
 * expanded state are written on pause and re-applied on resume. onCreateGuarded must create the
 * views before initSections and the global layout pass, because chart sizing and the first record
 * update both read those views.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import atws.activity.base.ActivityHost;
import atws.activity.base.ActivityRequestIds;
import atws.activity.base.BaseActivity;
import atws.activity.alrafen.AlraFenActivity;
import atws.activity.combo.OptionChainActivity;
import atws.activity.contractdetails.ComboLegsQuotesActivity;
import atws.activity.contractdetails.ContractDetailsActUtils;
import atws.activity.contractdetails.ContractDetailsCancelDialog;
import atws.activity.contractdetails.ContractDetailsData;
import atws.activity.contractdetails.ContractDetailsOrderBottomSheet;
import atws.activity.contractdetails.ContractDetailsPanel;
import atws.activity.contractdetails.ContractDetailsPricePanel;
import atws.activity.contractdetails.ContractDetailsScreen;
import atws.activity.contractdetails.PositionRowView;
import atws.activity.contractdetails.PricePanelViewModel;
import atws.activity.contractdetails.TradingPermissionUtils;
import atws.activity.contractdetails.quoteinfopermission.QuoteInfoPermissionView;
import atws.activity.futuredelivery.DeliveryIntentActivity;
import atws.activity.caltelor.CalteLorActivity;
import atws.activity.orders.BaseWitchChildOrdersActivity;
import atws.activity.orders.OrderActionsViewModel;
import atws.activity.orders.PostTradeExperienceFragment;
import atws.activity.orders.posttrade.ExitStrategyAvailabilityHelper;
import atws.activity.melneno.restapiwebapp.RestWebAppSectionView;
import atws.activity.melneno.restapiwebapp.fundamentals.FundamentalsWebAppActivity;
import atws.activity.melneno.restapiwebapp.tradingview.TradingViewChartWebAppFragment;
import atws.app.R;
import atws.app.TwsApp;
import atws.chart.FullScreenChartActivity;
import atws.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment;
import atws.shared.activity.base.ActivityStateMask;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.configmenu.ConfigMenuCallback;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.chart.ChartAdapter;
import atws.shared.chart.ChartLineSelector;
import atws.shared.chart.ChartRenderTarget;
import atws.shared.chart.ChartSettingsDialog;
import atws.shared.chart.ChartStudyUtil;
import atws.shared.chart.ChartTraderLine;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.ChartView;
import atws.shared.chart.XScroll;
import atws.shared.orders.swap.SwapBottomSheetDialogFragment;
import atws.shared.persistent.AppConfig;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.TwsCollapsingLayout;
import atws.shared.ui.component.AccountChooser;
import atws.shared.ui.component.FabAnimation;
import atws.shared.ui.table.BaseTableAdapter;
import atws.shared.ui.table.TableController;
import atws.shared.ui.tooltip.TextTooltip;
import atws.shared.ui.tooltip.Tooltip;
import atws.shared.ui.tooltip.TooltipType;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.OrderHelper;
import atws.shared.util.RequestCodes;
import atws.shared.util.SelectContractIntents;
import atws.shared.util.ThemeUtil;

import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;

import calendar.CalendarExporter;
import calendar.CalendarUtils;

import app.theme.ClarificationUiLogic;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import app.bridge.ConnectionClient;

import app.contract.select.ContractSelectedParcelable;

import control.AllowedFeatures;
import control.ConnectionController;
import control.OrderEntryBase;
import control.Record;
import control.Side;
import control.SubscriptionManager;

import crypto.ContractClarificationOrigin;

import app.fund.FundDescriptionPanel;

import actions.ImpactActionsListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import records.RecordUpdatable;
import listenable.RecordListenable;

import app.contracts.ConidExchange;
import app.contracts.ContractDetails;
import app.contracts.SecType;
import app.contracts.SymbolInfo;

import app.navigation.NavigationHub;

import options.OptionsActionListener;
import options.OptionsActionsPanel;

import app.orders.BaseOrderRow;

import orders.OrderRecord3;
import orders.OrderTypeToken;

import org.json.JSONObject;

import app.webapp.performance.PerformanceDetailsPage;
import app.webapp.performance.PerformanceDetailsWebApp;
import app.webapp.performance.PerformanceDetailsWebViewWrapper;

import portfolio.AccountPortfolio;
import portfolio.PartitionFlags;
import portfolio.PortfolioStore;
import portfolio.PositionUtils;

import app.recent.RecentVisitedHelper;

import app.resources2.ResourceStrings;

import text.StringUtils;

import utils.Logger;
import utils.Logger2;

import melneno.WebDrivenCommand;

import app.webapp3.WebViewProvider;

public class ContractDetailsActivity2 extends BaseWitchChildOrdersActivity<ContractDetailsSubscription, ActivityHost> implements ChartSubscription.ChartHostActivity,
        OptionsActionListener, ContractDetailsHost, WebViewProvider, CalendarExporter, SectionStateListener,
        ImpactActionsListener, ContractDetailsScreen, atws.activity.contractdetails.ActivityHost {

    private static final Logger LOG = new Logger("ContractDetailsActivity2: ");
    /**
     * Fixed market data fields requested on this screen. They are merged with
     * ContractDetailsData.columnSpec into MARKET_DATA_FLAGS, and getMktDataFlags starts from that
     * merge before adding fields that depend on features and settings.
     */
    private static final IntFlags CD_MARKET_DATA_FLAGS = new IntFlags(
            MarketDataField.FIELD_135,
            MarketDataField.FIELD_447,
            MarketDataField.FIELD_50,
            MarketDataField.FIELD_53,
            MarketDataField.FIELD_91,
            MarketDataField.FIELD_96,
            MarketDataField.FIELD_183,
            MarketDataField.FIELD_424,
            MarketDataField.FIELD_470,
            MarketDataField.FIELD_471,
            MarketDataField.FIELD_28,
            MarketDataField.FIELD_29,
            MarketDataField.FIELD_162,
            MarketDataField.FIELD_466,
            MarketDataField.FIELD_467,
            MarketDataField.FIELD_468
    );

    private static final IntFlags MARKET_DATA_FLAGS = new IntFlags(ContractDetailsData.columnSpec, CD_MARKET_DATA_FLAGS);

    /**
     * Base partition codes returned by MarketDataListenable.getPartitions for every request; "dpl"
     * is appended to them only when the connection client reports that P&L is allowed.
     */
    private static final String[] PARTITION_FLAGS = {"c", "cl", "cs", "fp", "p", "ap", "fupl", "rpl", "mv", "a", "cb"};

    /**
     * Created only when the sec type reports hasMelroVia and the RELATED_POSITIONS section is
     * enabled; getMelroViaTableModelAdapter returns null while it is unset.
     */
    private MelroViaSection m_melroViaSection;
    private AccountChooser m_accountChooserAdapter;
    /**
     * Kept apart from m_sections so that updateCaptionIfNeeded can push the display name into its
     * label; null when the feature or section is off.
     */
    private AskIBotSection m_askIbotSection;
    private ContractDetailsPanel m_buttonsPanel;
    private ContractDetailsData m_cdData;
    private ChartAdapter m_chartAdapter;
    /**
     * Chosen once in initializeFromIntentIfNeeded and returned by the subscription's chartMode
     * override, so the subscription always reads the activity's current choice.
     */
    private ChartView.Mode m_chartTraderMode;
    private ViewGroup m_contentView;
    private ClarificationUiLogic m_contractClarificationLogic;
    private OptionsActionsPanel m_extraLogic;
    private FabAnimation m_fabAnimation;
    private FloatingActionButton m_floatingButton;
    /**
     * Set after the first global layout pass has sized the chart. onResumeGuarded re-sizes the
     * chart for a changed larger-charts setting only after this pass, since before it the content
     * view has no measured size.
     */
    private boolean m_globalLayoutListenerCalled;
    /**
     * Account id taken from the launching Intent in initializeFromIntentIfNeeded and consumed by
     * updatePartitionAllocations when the matching allocation first arrives.
     */
    private String m_initiallyExpandedPartitionId;
    /**
     * Larger-charts setting in effect at the last updateChartSize call; onResumeGuarded compares
     * it with the current setting to decide whether the chart height must be recomputed.
     */
    private boolean m_lastLargerChartSetting;
    /**
     * Snapshot of the section order and enabled flags that initSections last built from.
     * onResumeGuarded compares it with storage to detect edits made in the sections editor; null
     * means no sections have been built yet.
     */
    private Map<AppSettings, Boolean> m_lastOrderedSectionList;
    /**
     * Last measured height of the price panel's source view; the layout listener re-sizes the
     * chart only when this height changes, not on every layout pass.
     */
    private int m_lastPricePanelHeight;
    private boolean m_launchedFromContractDetails;
    /**
     * Blocks a second next/previous tap while the replacement activity is being started and this
     * one finishes.
     */
    private boolean m_nextPrevClicked;
    /**
     * One Runnable instance reused for every market data update, so posting it does not allocate
     * per tick.
     */
    private final Runnable m_mdUpdateRunnable = this::updateFromRecordUi;
    private ViewGroup m_partitionSectionsContainer;
    /**
     * Remembers in onStateChangeStarted whether programmatic scrolling was stopped, so
     * onStateChangeFinished can stop it again after the expand or collapse animation.
     */
    private boolean m_programScrollDisabled;
    /**
     * Insertion-ordered by section id, so iteration follows the order in which initSections
     * created the sections; a second section with the same id replaces the first.
     */
    private final Map<String, BaseCdSectionWrapper> m_sections = new LinkedHashMap<>();
    /**
     * Partition sections keyed by account id, held apart from m_sections. getSection falls back to
     * this map, and saveSections stores their expanded state in a separate set.
     */
    private final Map<String, PartitionSection> m_partitionSections = new LinkedHashMap<>();
    private PricePanelViewModel m_pricePanel;
    private TwsCollapsingLayout m_pricePanelView;
    private final RecordListenable m_recordListenable = new MarketDataListenable();
    private ViewGroup m_sectionsContainer;
    private ContractDetailsSubscription m_subscription;
    private TextView m_title;
    private TradingViewChartWebAppFragment m_tradingViewChartFragment;
    private TextView m_watermarkTxt;
    private XScroll m_xScroll;

    /**
     * Bond sections are always added together, in description, features, general order.
     */
    private void addBondSections(SymbolInfo sym) {
        addSection(new BondDescriptionSection(m_sectionsContainer, this, sym));
        addSection(new BondFeaturesSection(m_sectionsContainer, this, sym));
        addSection(new BondGeneralSection(m_sectionsContainer, this, sym));
    }

    /**
     * Keyed by account id, so re-adding the same account replaces the earlier wrapper instead of
     * duplicating it.
     */
    private void addPartitionSection(PartitionSection wrapper) {
        m_partitionSections.put(wrapper.getSectionId(), wrapper);
    }

    /**
     * Builds partition sections from the record's portfolio store, and only when the CymeRex
     * feature is allowed; otherwise the container stays empty.
     */
    private void addPartitionSections(ViewGroup container) {
        if (ConnectionController.getInstance().getAllowedFeatures().allowCymeRex()) {
            PortfolioStore store = PortfolioStore.of(m_cdData.record());
            addPartitionSections(container, store.getAllocations());
        }
    }

    /**
     * Creates one PartitionSection per allocation, in list order, only when
     * PortfolioStore.isListAllowed accepts the list. After creation it re-applies saved expanded
     * state and the current record, so rebuilt sections don't open collapsed and blank.
     */
    private void addPartitionSections(ViewGroup container, List<AccountPortfolio> allocations) {
        if (PortfolioStore.isListAllowed(allocations)) {
            for (int i = 0; i < allocations.size(); i++) {
                AccountPortfolio allocation = allocations.get(i);
                addPartitionSection(PartitionSection.create(allocation.getAccountId(), container, this, m_cdData.getDataSource()));
            }

            restoreSections(m_partitionSections);
        }
    }

    /**
     * Registers a section by its id; sections whose ids collide overwrite each other in the map.
     */
    private void addSection(BaseCdSectionWrapper wrapper) {
        m_sections.put(wrapper.getSectionId(), wrapper);
    }

    private boolean calendarSectionAllowed() {
        return OrderHelper.isDerivativeTradable(m_cdData.getSecType());
    }

    private boolean canTrade() {
        return m_cdData.canTrade();
    }

    public static ConnectionClient client() {
        return ConnectionClient.getInstance2();
    }

    public static ConnectionController control() {
        return ConnectionController.getInstance();
    }

    /**
     * Lazily creates the subscription. It first makes sure the Intent has been read, so this works
     * even before onCreateGuarded runs. A subscription found by locateSubscription is reused only
     * when it serves the same record, which keeps live data across recreation; otherwise a new one
     * is built.
     */
    @Override
    public ContractDetailsSubscription getSubscription() {
        if (m_subscription == null) {
            initializeFromIntentIfNeeded();
            Record record = m_cdData.record();
            ContractDetailsSubscription subscription = (ContractDetailsSubscription) locateSubscription();
            if (subscription != null && subscription.isSameRecord(record)) {
                m_subscription = subscription;
            } else {
                // The anonymous subclass reports the chart mode from m_chartTraderMode, so the
                // subscription and the activity can't disagree on which chart kind is shown.
                m_subscription = new ContractDetailsSubscription(this, record) {
                    @Override
                    public ChartView.Mode chartMode() {
                        return m_chartTraderMode;
                    }
                };
            }
        }
        return m_subscription;
    }

    /**
     * Builds a chart-trader ChartAdapter bound to the parent chart subscription and the current
     * record, adds its root view to the holder, and makes a tap open the full-screen chart without
     * the order price menu.
     */
    private ChartAdapter createChart(ViewGroup chartContainer, boolean delayedLayout) {
        ChartSubscription chartSubscr = getSubscription().getParentSubscription();
        ChartAdapter chartAdapter = new ChartAdapter(this, chartContainer, delayedLayout, chartSubscr, ChartView.Mode.chartTrader, m_cdData.record()) {

            // Runs from a delayed post, so it returns early when the activity has already been
            // destroyed rather than showing a tooltip on a dead window.
            public final void showTradingViewTooltip(Activity activity, View tooltipAnchorView) {
                if (ContractDetailsActivity2.this.isDestroyed())
                    return;
                Tooltip tradingViewTooltip = new TextTooltip(activity,
                        ResourceStrings.getString(R.string.TRADING_VIEW),
                        ResourceStrings.getString(R.string.TRY_TRADING_VIEW_CHART),
                        Gravity.TOP | Gravity.END,
                        TextTooltip.HighlightMode.RECTANGULAR, TooltipType.DUMMY, true);
                // Dismissing the tooltip clears the stored flag through
                // AppConfig.setShowTvChartTooltip(false).
                tradingViewTooltip.setDismissListener(() -> AppConfig.instance.setShowTvChartTooltip(false));

                ((BaseActivity) activity).showTooltip(tradingViewTooltip, tooltipAnchorView);
            }

            // Chart start opens the full-screen chart with the order price menu enabled, unlike a
            // plain tap, which passes false.
            @Override
            public void onStart() {
                ContractDetailsActivity2.this.showFullScreenChart(true);
            }

            // The tooltip is posted 1000 ms later on the content view, so the full-screen button
            // has been laid out and can serve as its anchor.
            @Override
            public void onNoDataShown(View fullScreenBtn) {
                Activity activity = ContractDetailsActivity2.this.getActivity();
                ContractDetailsActivity2.this.contentView().postDelayed(() -> showTradingViewTooltip(activity, fullScreenBtn), 1000L);
            }

            // A touch on a trader line shows the line menu; choosing an edit routes the new price
            // and the order to the two-argument openOrderEditActivity overload.
            @Override
            public void onTraderLineTouch(ChartTraderLine chartTraderLine, MotionEvent event) {
                ChartView chartView = getChartView();

                ChartLineSelector.OrderEditCallback callback = new ChartLineSelector.OrderEditCallback() {
                    @Override
                    public void onOrderEdit(Double destPrice, OrderRecord3 order, Long orderId, Side side) {
                        ContractDetailsActivity2.this.openOrderEditActivity(destPrice, order, orderId);
                    }

                    @Override
                    public Context context() {
                        return ContractDetailsActivity2.this;
                    }
                };
                ChartLineSelector.showChartLineMenu(callback, chartTraderLine, event, chartView);
            }
        };

        chartContainer.addView(chartAdapter.getRootLayout());
        chartAdapter.setOnClickListener(v2 -> showFullScreenChart());
        return chartAdapter;
    }

    /**
     * Height left for the chart: content height minus the price source row, the buttons panel or
     * error strip, and the watermark. Unless larger charts are on, it is capped at a 27:14 aspect.
     * Example: width 1080 gives 14*1080/27 = 560, so with 900 px free the chart gets 560.
     */
    private int defChartHeight(int width) {
        boolean largerCharts = AppConfig.instance.isLargerCharts();
        int h = m_contentView.getHeight() - m_pricePanelView.findViewById(R.id.source).getHeight() -
                ResourceStrings.getDimen(showButtonsPanel() ? R.dimen.ct_new_button_height : R.dimen.cd_error_height)
                - m_watermarkTxt.getHeight();
        if (largerCharts) {
            return h;
        }
        return Math.min((14 * width) / 27, h);
    }

    /**
     * Wires the account chooser, the buy/sell buttons panel and the floating button.
     * m_buttonsPanel must exist before FabAnimation is built, because the animation takes its
     * container.
     */
    private void fillInBody() {
        m_xScroll = findViewById(R.id.ct_scroll);
        FrameLayout frameLayout = findViewById(R.id.acc_chooser_panel);
        m_accountChooserAdapter = AccountChooser.create(this, R.layout.account_chooser_cd, false, true, BaseUIUtil.resolveColor(this, R.attr.primary_text));
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        frameLayout.addView(m_accountChooserAdapter.getView(), lp);
        // The flags object lets the panel query the activity live. Visibility follows canTrade,
        // editability follows combo loading, and "loaded" follows whether the integrated chart is
        // shown.
        m_buttonsPanel = new ButtonsPanelAdapter(new ContractDetailsFlags() {
            @Override
            public boolean isActive() {
                return supportIntegratedChart();
            }

            @Override
            public void handleClick(int viewId) {
                // 'B' and 'S' select the side passed to createOrder; closeOnly is false and no
                // portfolio is given, so a plain order ticket opens.
                if (viewId == R.id.btn_buy) {
                    ContractDetailsActivity2.this.createOrder('B', false, null);
                } else if (viewId == R.id.btn_sell) {
                    ContractDetailsActivity2.this.createOrder('S', false, null);
                } else if (viewId == R.id.full_chart) {
                    ContractDetailsActivity2.this.showFullScreenChart();
                }
            }

            @Override
            public boolean isVisiblePanel() {
                return showButtonsPanel();
            }

            @Override
            public View getPanelView() {
                return findViewById(R.id.buttons_panel);
            }

            @Override
            public FragmentActivity getActivity() {
                return ContractDetailsActivity2.this;
            }

            @Override
            public boolean isEditable() {
                return isComboLoaded();
            }

            @Override
            public boolean isLoaded() {
                return showIntegratedChart();
            }

            @Override
            public Record record() {
                return m_cdData.record();
            }
        });

        m_floatingButton = findViewById(R.id.cd_fab);
        BaseUIUtil.setContentDescriptionByMode(m_floatingButton, null, "FLOATING_BTN");
        View bottomPlaceholderView = findViewById(R.id.bottomPlaceholder);
        // The floating button animates against the buttons panel container, using the button
        // height dimension and the device width; scroll changes reach it through
        // startListenScroll.
        m_fabAnimation = new FabAnimation(m_floatingButton, m_buttonsPanel.getContainer(),
                (int) ResourceStrings.getDimenFloat(R.dimen.ct_new_button_height),
                getDeviceWidth(),
                bottomPlaceholderView);
        m_fabAnimation.start();
    }

    /**
     * Linear search by account id using StringUtils.equalIds; returns null when no allocation
     * matches, which updatePartitionAllocations treats as a mismatch to log.
     */
    private AccountPortfolio findPartitionAllocationById(List<AccountPortfolio> allocations, String allocationId) {
        for (AccountPortfolio allocation : allocations) {
            String sectionId = allocation.getAccountId();
            if (StringUtils.equalIds(sectionId, allocationId)) {
                return allocation;
            }
        }
        return null;
    }

    private int getDeviceWidth() {
        return BaseUIUtil.getScreenWidth(this);
    }

    /**
     * The cast holds because initSections registers only a FundDescriptionPanel under the
     * FUND_DESCRIPTION id; null when that section was not created.
     */
    private PerformanceDetailsWebViewWrapper getFundDescriptionWebViewWrapper() {
        AppSettings id = AppSettings.FUND_DESCRIPTION;
        BaseCdSectionWrapper sectionWrapper = getSection(id.getId());
        if (sectionWrapper != null) {
            return ((FundDescriptionPanel) sectionWrapper).getWebView();
        }
        return null;
    }

    /**
     * Stored map of section id to enabled flag, in display order. The defaults are used when there
     * is no user storage or the stored map is empty.
     */
    private Map<AppSettings, Boolean> getOrderedSectionIdsListFromStorage() {
        PersistentStorage store = UserPersistentStorage.getInstance();
        if (store != null) {
            Map<AppSettings, Boolean> ids = store.cdSectionsMapping();
            if (!StringUtils.isEmpty(ids)) {
                return ids;
            }
        }
        return AppSettings.defaultOrder();
    }

    /**
     * The cast holds because initSections registers only a PerformanceDetailsPage under the
     * PERFORMANCE id; null when the section was skipped.
     */
    private PerformanceDetailsWebViewWrapper getPerformanceDetailsWebViewWrapper() {
        AppSettings id = AppSettings.PERFORMANCE;
        BaseCdSectionWrapper sectionWrapper = getSection(id.getId());
        if (sectionWrapper != null) {
            return ((PerformanceDetailsPage) sectionWrapper).getWebView();
        }
        return null;
    }

    /**
     * Maps a web-driven command type to its section's web view; any type other than PERF and
     * MFUNDS is logged and yields null.
     */
    public PerformanceDetailsWebViewWrapper webViewWrapper(WebDrivenCommand.Type type) {
        switch (type) {
            case PERF:
                return getPerformanceDetailsWebViewWrapper();
            case MFUNDS:
                return getFundDescriptionWebViewWrapper();
            default:
                LOG.err("WebViewWrapper from ContractDetailsActivity is requested for unknown screenType = " + type);
                return null;
        }
    }

    /**
     * Returns a web view only for sections that are BaseWebViewCdSection. Unknown ids and other
     * section kinds are logged and give null, so callers must handle null.
     */
    @Override
    public PerformanceDetailsWebViewWrapper webViewWrapper(String sectionId) {
        BaseCdSectionWrapper wrapper = m_sections.get(sectionId);
        if (wrapper instanceof BaseWebViewCdSection) {
            return ((BaseWebViewCdSection) wrapper).getWebView();
        }
        Logger2.warning("ContractDetailsActivity2.webViewWrapper: wrong type for section with ID=" + sectionId);
        return null;
    }

    /**
     * Decides between the integrated ChartAdapter and the TradingView fragment. When a TradingView
     * fragment is initialised, delayedLayout is cleared so no ChartAdapter is built; when no
     * ChartAdapter is built, the holder is hidden.
     */
    private void initChart() {
        boolean delayedLayout = showIntegratedChart();
        if (delayedLayout && showTradingViewChart()) {
            TradingViewChartWebAppFragment.initFragment(getSupportFragmentManager(), m_cdData, m_contentView);
            delayedLayout = false;
        }

        ViewGroup chartContainer = m_contentView.findViewById(R.id.chart_holder);
        if (delayedLayout) {
            m_chartAdapter = createChart(chartContainer, false);
        } else {
            chartContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Buttons are hidden for one contract or fewer. onCreateGuarded passes -1 when no cached
     * contract list exists, which also hides them.
     */
    private void initContractsNavigation(int numContracts) {

        View btnPrevious = findViewById(R.id.prev_contract_Button);
        BaseUIUtil.setContentDescriptionRes(btnPrevious, R.string.PREV_BUTTON, "PREVIOUS_BTN");
        View btnNext = findViewById(R.id.next_contract_Button);
        BaseUIUtil.setContentDescriptionRes(btnNext, R.string.NEXT_BUTTON, "NEXT_BTN");

        if (numContracts <= 1) {
            btnNext.setVisibility(View.GONE);
            btnPrevious.setVisibility(View.GONE);
        } else {
            btnPrevious.setOnClickListener(v -> onNextPrevContract(-1));
            btnNext.setOnClickListener(v -> onNextPrevContract(1));
        }
    }

    /**
     * Binds the subscription's chart data to m_recordListenable. It must run after getSubscription
     * has set m_subscription.
     */
    private void initRecordListener() {
        m_cdData.ensureChartData(m_subscription, m_recordListenable);
    }

    /**
     * Rebuilds all sections from the stored order, adding each enabled id only when its own
     * conditions hold. Programmatic scrolling under bit 2L is allowed for the duration, so the
     * final scrollTo(0, 0) takes effect, then stopped again if it had been stopped.
     */
    private void initSections(SymbolInfo symbolInfo) {
        boolean scrolledLocked = m_xScroll.isScrollBitSet(2L);
        m_xScroll.allowScroll(2L);
        Map<AppSettings, Boolean> ids = getOrderedSectionIdsListFromStorage();

        for (AppSettings id : ids.keySet()) {
            if (ids.get(id)) {
                // Same record as m_cdData.record(); read through record() so the
                // restricted-contract and contract-details checks below use the live entry.
                OrderEntryBase orderEntry = record();
                if (StringUtils.equal(id, AppSettings.LEGS)) {
                    if (symbolInfo.isTradable()) {
                        addSection(new LegsSection(m_sectionsContainer, this, symbolInfo));
                    }
                } else if (StringUtils.equal(id, AppSettings.PERFORMANCE)) {
                    // The performance section is skipped for restricted contracts. It is shown at
                    // once only when performance data already exists; otherwise updateFromRecordUi
                    // reveals it when the data arrives.
                    if (!orderEntry.isRestrictedContract()) {
                        try {
                            BaseWebViewCdSection perfSection = new PerformanceDetailsPage(m_sectionsContainer, this, symbolInfo);
                            addSection(perfSection);

                            if (PerformanceDetailsWebApp.isAvailable(m_cdData.record().getPerformanceData())) {
                                perfSection.showSection();
                                m_subscription.ensurePerformanceSubscription(this);
                            }
                        } catch (Exception e) {
                            Logger2.error("Failed to initialize " + id.getTitle(), e);
                        }
                    }
                } else if (StringUtils.equal(id, AppSettings.ASX)) {
                    addSection(new AsxDataSection(m_sectionsContainer, this, symbolInfo));
                } else if (StringUtils.equal(id, AppSettings.MARKET_DATA)) {
                    // Market data gets its own section only for instruments that are not tradable,
                    // spread, synthetic, "available" type or fund.
                    if (!symbolInfo.isTradable() &&
                            !symbolInfo.isSpreadType() &&
                            !symbolInfo.isSyntheticType() &&
                            !symbolInfo.isAvailableType() &&
                            !symbolInfo.isFund()) {
                        addSection(new MarketDataSection(m_sectionsContainer, this, symbolInfo));
                    }
                } else if (StringUtils.equal(id, AppSettings.MARGIN)) {
                    if (symbolInfo.isTradable()) {
                        addSection(new ContractDetailsMarginSection(m_sectionsContainer, this, symbolInfo));
                    }
                } else if (StringUtils.equal(id, AppSettings.PARTITIONS)) {
                    // Partition sections go into their own inflated container, added at this point
                    // so they sit just before the PositionSection. Index sec types get neither the
                    // container nor PositionSection.
                    if (m_cdData.getSecType() != SecType.INDEX) {
                        m_partitionSectionsContainer = inflate(R.layout.sections_container);
                        m_sectionsContainer.addView(m_partitionSectionsContainer);
                        addPartitionSections(m_partitionSectionsContainer);
                        addSection(new PositionSection(m_sectionsContainer, this, symbolInfo, true));
                    }
                } else if (StringUtils.equal(id, AppSettings.RELATED_POSITIONS)) {
                    if (m_cdData.getSecType().hasMelroVia()) {
                        m_melroViaSection = new MelroViaSection(m_sectionsContainer, this, symbolInfo);
                        addSection(m_melroViaSection);
                    }
                } else if (StringUtils.equal(id, AppSettings.UNDERLYING)) {
                    if (showUnderlyingSection()) {
                        // Empty conid is used when the record has no contract details yet.
                        String underlyingConid = "";
                        ContractDetails summary = orderEntry.getContractDetails();
                        if (summary != null) {
                            underlyingConid = summary.getUnderlyingConid();
                        }
                        addSection(new UnderlyingSection(m_sectionsContainer, this, symbolInfo, underlyingConid));
                    }
                } else if (StringUtils.equal(id, AppSettings.ASK_IBOT)) {
                    // Shown only when the feature flag allows it and the contract is not
                    // restricted; the field is kept for caption updates.
                    AllowedFeatures features = ConnectionController.getInstance().getAllowedFeatures();
                    if (features.allowAskIbot() && !orderEntry.isRestrictedContract()) {
                        m_askIbotSection = new AskIBotSection(this, m_sectionsContainer, symbolInfo);
                        addSection(m_askIbotSection);
                    }
                } else if (StringUtils.equal(id, AppSettings.BOND)) {
                    if (symbolInfo.isAvailableType() && control().getAllowedFeatures().allowBondAndFundDetails()) {
                        addBondSections(symbolInfo);
                    }
                } else if (StringUtils.equal(id, AppSettings.FUND_DESCRIPTION)) {
                    if (symbolInfo.isFund() && control().getAllowedFeatures().allowBondAndFundDetails()) {
                        try {
                            BaseWebViewCdSection section = new FundDescriptionPanel(m_sectionsContainer, this, symbolInfo);
                            addSection(section);
                            section.showSection();
                            // The fund section is shown immediately and the combo subscription is
                            // ensured so its data is requested.
                            m_subscription.ensureComboSubscription();
                        } catch (Exception e) {
                            Logger2.error("Failed to initialize " + id.getTitle(), e);
                        }
                    }
                } else if (StringUtils.equal(id, AppSettings.ORDERS)) {
                    addSection(new OrdersSection(m_sectionsContainer, this, symbolInfo));
                } else if (StringUtils.equal(id, AppSettings.FIN_LENS)) {
                    addSection(new FinLensImpactSection(m_sectionsContainer, this, symbolInfo));
                } else {
                    // Any other id is tried as a web-app section. The hot-news, news and calendar
                    // ids get dedicated classes, and the rest share RestWebAppSectionView; ids
                    // that resolve to null are logged and skipped.
                    AppSettings gwtAppId = AppSettings.fromId(id.getId());
                    if (gwtAppId != null) {
                        if (id.getId().equals(AppSettings.idOf("lasthot"))) {
                            addSection(new HotNewsSectionFactory(gwtAppId, m_sectionsContainer, this, symbolInfo, R.layout.fund_description));
                        } else if (id.getId().equals(AppSettings.idOf("news"))) {
                            addSection(new NewsSection(gwtAppId, m_sectionsContainer, this, symbolInfo, R.layout.fund_description));
                        } else if (id.getId().equals(AppSettings.idOf("calendar"))) {
                            addSection(new CalendarSection(gwtAppId, m_sectionsContainer, this, symbolInfo, R.layout.fund_description));
                        } else {
                            addSection(new RestWebAppSectionView(gwtAppId, m_sectionsContainer, this, symbolInfo, R.layout.fund_description));
                        }
                    } else {
                        Logger2.warn(String.format("ContractDetailsActivity2.initSectionsUnknown Section ID= %s is unknown or feature is OFF", id));
                    }
                }
            }
        }

        // The map saved here is what onResumeGuarded compares against to decide whether a rebuild
        // is needed.
        m_lastOrderedSectionList = ids;
        m_xScroll.scrollTo(0, 0);
        if (scrolledLocked) {
            m_xScroll.stopScroll(2L);
        }

        ContractDetailsSubscription subscription = getSubscription();
        // Binding happens after every section exists, so the subscription sees the complete set.
        subscription.bindSections(this);
    }

    /**
     * Idempotent: the m_cdData null check makes later calls no-ops. Both getSubscription and
     * onCreateGuarded may trigger the first read.
     */
    private void initializeFromIntentIfNeeded() {
        if (m_cdData == null) {
            m_cdData = new ContractDetailsData(getIntent());
            // TradingView mode is used only when the record supports the integrated chart and
            // TradingView charts are enabled; otherwise chart-trader mode.
            m_chartTraderMode = supportIntegratedChart() && showTradingViewChart() ? ChartView.Mode.tradingView : ChartView.Mode.chartTrader;
            // True when the navigation hub's chart class is this activity; reported through
            // launchedFromContractDetails.
            m_launchedFromContractDetails = StringUtils.equal(NavigationHub.getChartClass(), ContractDetailsActivity2.class);
            m_initiallyExpandedPartitionId = getIntent().getExtras().getString("atws.pportfolio.partition.id");
        }
    }

    /**
     * Opens contract search using a sec-type filter built from BAG, a null argument and the joined
     * secondary types.
     */
    private void inlineSearch() {
        startActivity(SelectContractIntents.newSecTypeFilterIntent(this,
                new String[]{SecType.BAG.toString()},
                null,
                SecType.joinTypes(SecType.getSecondaryTypes())));
    }

    private boolean isComboLoaded() {
        return m_cdData.isComboLoaded();
    }

    /**
     * Moves to the neighbouring contract in the cached list, wrapping at both ends. It then starts
     * a fresh activity with the list re-cached under a new request id and finishes this one. When
     * no cached list is found it returns with the click guard still set.
     */
    private void onNextPrevContract(int delta) {
        LOG.debug("onNextPrevContract(delta=" + delta + ")");
        if (m_nextPrevClicked)
            return;
        m_nextPrevClicked = true;
        Bundle intentExtras = getIntent().getExtras();
        int counter = intentExtras.getInt("atws.intent.counter", Integer.MIN_VALUE);
        ContractSelectedParcelable[] contracts = OrderHelper.getCachedContracts(counter);
        if (contracts == null)
            return;
        int n = contracts.length;
        for (int i = 0; i < n; i++) {
            ContractSelectedParcelable cp = contracts[i];
            if (cp.getQuoteItem().getConIdEx().equals(m_cdData.getDataCache().getQuoteItem().getConIdEx())) {
                // Adding n before the modulo keeps the index non-negative. Example: n = 3, i = 0,
                // delta = -1 gives (0 - 1 + 3) % 3 = 2, the last contract.
                i += delta;
                i += n;
                i %= n;
                Intent intent = new Intent(this, NavigationHub.getLaunchIntents().getContractDetailsClass());
                intent.putExtra("atws.contractdetails.data", contracts[i]);
                counter = ActivityRequestIds.nextRequestId();
                OrderHelper.setCachedContracts(counter, contracts);
                intent.putExtra("atws.intent.counter", counter);
                startActivity(intent);
                finish();
                break;
            }
        }
    }

    /**
     * Propagates a known sec type to the subscription, the recent-visits list and every section.
     */
    private void onSecTypeUpdated(SecType secType) {
        m_subscription.updateSections(secType);
        RecentVisitedHelper.recordVisit(getApplicationContext(), m_cdData.getDataSource().getConidEx(), secType);
        for (BaseCdSectionWrapper section : m_sections.values()) {
            section.setSecType(secType);
        }
    }

    private void openAlternativeOrderScreen(Class<?> clazz, String side) {
        ContractDetailsActUtils.launchActivity(this, m_cdData.record(), m_cdData.getDataCache(), clazz,
                side);
    }

    /**
     * Forwards all extras of the current Intent to the contract details class from the navigation
     * hub, then finishes this screen.
     */
    private void openNextGenContractDetails() {
        Intent intent = new Intent(TwsApp.getInstance(), NavigationHub.getLaunchIntents().getContractDetailsClass());
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }

    private void openOrderEditActivity(Double destPrice, OrderRecord3 order, Long orderId) {
        if (ChartTraderModel.isDebug())
            Logger2.info(" openOrderEditActivity: lineOrderId=" + orderId + "; price=" + destPrice);
        openOrderEditActivity(order, destPrice);
    }

    private void openSectionsEditor() {
        startActivity(new Intent(this, CdSectionEditorActivity.class));
    }

    /**
     * Options chain and spread buttons depend on flag checks against the contract symbol; nothing
     * happens before the options panel exists.
     */
    private void refreshFutOptButtons(String contractSymbol, boolean isFutOpt) {
        if (m_extraLogic != null) {
            m_extraLogic.bindOptionsChain(OrderHelper.isFlaggedSymbol(contractSymbol));
            m_extraLogic.bindSpread(OrderHelper.isFlaggedCode(contractSymbol, isFutOpt));
        }
    }

    /**
     * Full rebuild: removes every section and its subscriptions, then recreates them from storage.
     */
    private void refreshSections() {
        removeAllSections();
        initSections(m_cdData.getDataSource());
    }

    /**
     * Subscriptions are dropped before the wrappers and views, so no section keeps receiving data
     * after its view is gone. The partition container is a child of the sections container, so its
     * views go too.
     */
    private void removeAllSections() {
        ContractDetailsSubscription subscription = getSubscription();
        subscription.unsubscribeAllSections();
        m_sections.clear();
        m_sectionsContainer.removeAllViews();
    }

    /**
     * Pushes the current record into each section, so sections rebuilt or resumed show current
     * values without waiting for a new tick.
     */
    private void restoreRecordData(Map<String, ? extends BaseCdSectionWrapper> sections) {
        Record record = m_cdData.record();
        for (BaseCdSectionWrapper wrapper : sections.values()) {
            wrapper.updateRecord(record);
        }
    }

    /**
     * The stored main and partition sets are merged, and any section whose id appears in either is
     * expanded. Sections not listed are left as they are, not collapsed.
     */
    private void restoreSectionsExpandedStatus(Map<String, ? extends BaseCdSectionWrapper> sections) {
        PersistentStorage store = UserPersistentStorage.getInstance();
        if (store == null) {
            return;
        }
        Set<String> expandedSections = new HashSet<>();
        expandedSections.addAll(store.orderedCdSections());
        expandedSections.addAll(store.dispensableCdSections());

        for (BaseCdSectionWrapper wrapper : new ArrayList<>(sections.values())) {
            String sectionId = wrapper.getSectionId();
            for (String savedSectionId : expandedSections) {
                if (StringUtils.equalIds(savedSectionId, sectionId)) {
                    wrapper.setExpanded(true);
                    break;
                }
            }
        }
    }

    /**
     * Writes expanded state back into the stored sets. Ids of sections not on screen stay in the
     * sets untouched, so their state survives until they reappear.
     */
    private void saveSections() {
        PersistentStorage store = UserPersistentStorage.getInstance();
        if (store != null) {
            LinkedHashSet<String> expandedSections = store.orderedCdSections();
            LinkedHashSet<String> expandedPartitions = store.dispensableCdSections();
            for (BaseCdSectionWrapper wrapper : m_sections.values()) {
                boolean expanded = wrapper.isExpanded();
                String sectionId = wrapper.getSectionId();
                if (expanded) {
                    expandedSections.add(sectionId);
                } else {
                    expandedSections.remove(sectionId);
                }
            }

            for (BaseCdSectionWrapper wrapper : m_partitionSections.values()) {
                boolean expanded = wrapper.isExpanded();
                String sectionId = wrapper.getSectionId();
                if (expanded) {
                    // Removing before adding moves an expanded partition to the end of the
                    // insertion-ordered set.
                    expandedPartitions.remove(sectionId);
                    expandedPartitions.add(sectionId);
                } else {
                    expandedPartitions.remove(sectionId);
                }
            }
            store.setDispensableCdSections(expandedPartitions);
            store.setOrderedCdSections(expandedSections);
            store.saveCdSections();
        }
    }

    /**
     * Unchecked cast: a wrong type parameter surfaces as ClassCastException where the result is
     * used. A null id yields null.
     */
    private <T> T sectionWrapper(AppSettings sectionId) {
        return sectionId == null ? null : (T) m_sections.get(sectionId.getId());
    }

    /**
     * Applies the same height formula as defChartHeight but without the width cap, so the
     * TradingView container fills the free height.
     */
    private void setupTvChart(View tvChart) {
        int tvChartHeight = m_contentView.getHeight() - m_pricePanelView.findViewById(R.id.source).getHeight() -
                ResourceStrings.getDimen(showButtonsPanel() ? R.dimen.ct_new_button_height : R.dimen.cd_error_height)
                - m_watermarkTxt.getHeight();
        ViewGroup.LayoutParams layoutParams = tvChart.getLayoutParams();
        layoutParams.height = tvChartHeight;
        tvChart.setLayoutParams(layoutParams);
    }

    /**
     * The integrated chart is shown only for records the chart study utility treats as tradable,
     * and only on wide tablets or in portrait.
     */
    private boolean showIntegratedChart() {
        return supportIntegratedChart() && (BaseUIUtil.isTabletWide(this) || inPortraitNow());
    }

    /**
     * Shows the "try later" snackbar only while the feature, the legacy flag and the opt-in flag
     * all hold. Clearing opt-in afterwards means it appears once.
     */
    private void showNextGenQDSnackbar() {
        if (ConnectionController.getInstance().getAllowedFeatures().allowNextGenContractDetails() && AppConfig.instance.isShowLegacyContractDetails() && AppConfig.instance.isServeOptIn() && !activity().isFinishing()) {
            Snackbar snackbar = Snackbar.make(snackBarView(), OrderHelper.buildIconText(this, R.string.NEW_QUOTE_DETAILS_TRY_LATER), Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.OK, view -> snackbar.dismiss());
            snackbar.show();
            AppConfig.instance.setServeOptIn(false);
        }
    }

    private void showOptionExerciseButton(boolean canExercise) {
        m_extraLogic.bindExercise(showButtonsPanel() && canExercise);
    }

    /**
     * Collects the hot-news id plus the record's web-app ids and, for each that exists as a
     * RestWebAppSectionView, reveals its web view and subscribes it.
     */
    private void showReuters2SectionsIfNeeded() {
        Record record = m_cdData.record();
        List<AppSettings> gwtAppIds = record.getGwtAppIds();
        List<AppSettings> requestedSectionIds = new ArrayList<>();
        AppSettings hotNewsSection = AppSettings.fromId(AppSettings.idOf("lasthot"));
        if (hotNewsSection != null)
            requestedSectionIds.add(hotNewsSection);
        if (Logger2.isNotEmpty(gwtAppIds))
            requestedSectionIds.addAll(gwtAppIds);
        if (Logger2.isNotEmpty(requestedSectionIds)) {
            for (AppSettings sectionId : requestedSectionIds) {
                BaseCdSectionWrapper sectionContainer = m_sections.get(sectionId.getId());
                if (sectionContainer instanceof RestWebAppSectionView) {
                    RestWebAppSectionView section = (RestWebAppSectionView) sectionContainer;
                    section.showWebView();
                    m_subscription.subscribeRestApiSection(sectionId, section);
                }
            }
        }
    }

    private boolean showTradingViewChart() {
        return false;
    }

    /**
     * The underlying section is offered only for the listed derivative sec types that are also in
     * the supported list.
     */
    private boolean showUnderlyingSection() {
        SecType secType = m_cdData.getSecType();
        return (secType == SecType.OPTIONS ||
                secType == SecType.FUTURES_OPTIONS ||
                secType == SecType.WARRANT ||
                secType == SecType.INDIVIDUAL_OPTION ||
                secType == SecType.FUTURES
        ) && secType.isInSupportedList();
    }

    private boolean supportIntegratedChart() {
        return ChartStudyUtil.isTradable(record());
    }

    /**
     * Static so it can be called with any record. It needs the feature flag, a non-empty portfolio
     * store and a STOCK sec type.
     */
    public static boolean supportCymeRex(Record record) {
        AllowedFeatures features = ConnectionController.getInstance().getAllowedFeatures();
        return features.allowCymeRex() && !PortfolioStore.of(record).isEmpty() && SecType.fromCode(record.getSecTypeCode()) == SecType.STOCK;
    }

    /**
     * Resets the shown counter and disables order cache telemetry before switching to the new
     * contract details screen.
     */
    private void tryNewMode() {
        AppConfig.instance.setContractDetailsShownCounterReset(false);
        ConnectionController.getInstance().getOrderCache().setTelemetryEnabled(false);
        openNextGenContractDetails();
    }

    /**
     * Skips the title update for empty names and for text already equal, to avoid redundant
     * relayout. The AskIBot label is updated regardless.
     */
    private void updateCaptionIfNeeded(CharSequence displayName) {
        if (m_title != null && StringUtils.isNotEmpty(displayName) && !StringUtils.equal(m_title.getText(), displayName)) {
            m_title.setText(BaseUIUtil.wrapBidi(displayName));
        }

        if (m_askIbotSection != null) {
            m_askIbotSection.setLabelText(displayName);
        }
    }

    /**
     * UI-thread handler for every market data update, also called once after the first layout.
     * saveRecord runs first so every step below reads the saved record.
     */
    private void updateFromRecordUi() {
        m_cdData.saveRecord();
        Record record = m_cdData.record();
        // The performance section is revealed lazily the first time performance data arrives, and
        // the quantity is refreshed on every update while data is present.
        if (PerformanceDetailsWebApp.isAvailable(record.getPerformanceData())) {
            BaseWebViewCdSection perfSection = (PerformanceDetailsPage) getSection(AppSettings.PERFORMANCE.getId());
            if (perfSection != null && !perfSection.isSectionVisible()) {
                perfSection.showSection();
                m_subscription.ensurePerformanceSubscription(this);
            }
            m_subscription.updateQtyForPerformance(record);
        }

        // Partition sections are rebuilt only when the allocation count changed, and are refreshed
        // on every update.
        updatePartitionAllocations();

        // The presence of extra JSON marks the ASX section as loaded, but only while it is not yet
        // visible.
        JSONObject json = record.getExtraJson();
        if (json != null) {
            AsxDataSection asxSection = (AsxDataSection) getSection(AppSettings.ASX.getId());
            if (asxSection != null && !asxSection.isVisibleSection()) {
                asxSection.setLoaded(true);
            }
        }

        CharSequence displayName = m_cdData.getTitle();
        updateCaptionIfNeeded(displayName);

        // Resolves the price type from the record and its secondary tag, then hands it to the
        // price panel together with the record.
        int price = BaseUIUtil.getOrderTypeFromRecord(record, record.getSecondaryTag(), false);
        m_pricePanel.update(record, price);
        if (control().getAllowedFeatures().allowOptionExercise() && !record.isRestrictedContract()) {
            showOptionExerciseButton(PositionUtils.canExercise(record));
        }

        if (control().getAllowedFeatures().allowReuters2()) {
            showReuters2SectionsIfNeeded();
        }

        // The AlraFen button needs both the buttons panel and an order-modifiable record.
        m_extraLogic.bindAlraFen(showButtonsPanel() && OrderHelper.isOrderModifiable(record));

        m_buttonsPanel.updatePanel();
        boolean isFutOpt = m_cdData.getDataSource().isFutureOption();
        refreshFutOptButtons(record.symbol(), isFutOpt);
        // A restrict-chart flag that arrives late destroys the chart adapter and nulls it, so
        // later updates and dialog 40 no longer touch it.
        if (m_chartAdapter != null) {
            Boolean restrictChart = record.getRestrictChart();
            if (restrictChart != null && restrictChart) {
                logger().warning("got delayed restrictChart flag - hiding the chart");
                m_chartAdapter.destroy();
                m_chartAdapter = null;
            }
        }
        if (m_chartAdapter != null) {
            m_chartAdapter.updateRecord(record);
        }

        // Clarification is handled only when text exists. If PositionUtils.isNonZero rejects the
        // display symbol the text is shown; otherwise the container is hidden and pending items
        // are resent.
        String clarificationText = record.positionClarification();
        if (StringUtils.isNotEmpty(clarificationText)) {
            String desc = PositionRowView.getDisplaySymbol(record);
            if (!PositionUtils.isNonZero(desc)) {
                m_contractClarificationLogic.show(clarificationText, ContractClarificationOrigin.CONTRACT);
            } else {
                m_contractClarificationLogic.hideContainer();
                m_contractClarificationLogic.resendPending();
            }
        }
    }

    @Override
    public Activity activity() {
        return this;
    }

    @Override
    public void addTickerToWatchlist() {
        AddToWatchlistsBottomSheetDialogFragment.Launcher.showForQuote(m_cdData.getDataCache().getQuoteItem(), getSupportFragmentManager(), m_floatingButton);
    }

    /**
     * Pairs with unbindTable: binding resumes table updates and unbinding pauses them, so a
     * detached list stops consuming data.
     */
    @Override
    public void bindTable(ListView listView, TableController tableAdapter) {
        listView.setAdapter((BaseTableAdapter) tableAdapter);
        tableAdapter.resumeUpdates();
    }

    @Override
    public boolean canShowNavigationCes() {
        return false;
    }

    /**
     * Child navigation toggles forced updates on the subscription.
     */
    @Override
    public void childNavigation(boolean child) {
        getSubscription().setForceUpdate(child);
    }

    public void closeComboSide(boolean puts) {
        getSubscription().closeCombo(puts);
    }

    /**
     * Builds the page menu. Buy, Sell, Enable Trading, Fund Account, Close Position, a separator
     * and Customize are always present; the chart and try-new items depend on conditions.
     */
    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> items = new ArrayList<>();
        PageConfigContext.PageConfigType type = PageConfigContext.PageConfigType.ACTION;
        items.add(new PageConfigContext(ResourceStrings.getString(R.string.BUY), type, () -> createOrder('B', false, null), null, "Buy"));
        items.add(new PageConfigContext(ResourceStrings.getString(R.string.SELL), type, () -> createOrder('S', false, null), null, "Sell"));
        // Enable Trading and Fund Account run the same permission action; onPrepareDialog decides
        // which of the two is enabled.
        Runnable tradingPermissionAction = () -> TradingPermissionUtils.openEnableTradeSsoForRecord(record(), this);
        items.add(new PageConfigContext(ResourceStrings.getString(R.string.ENABLE_TRADING), type, tradingPermissionAction, null, "EnableTrading"));
        items.add(new PageConfigContext(ResourceStrings.getString(R.string.FUND_ACCOUNT), type, tradingPermissionAction, null, "FundAccount"));
        // Close Position uses side 'B' with closeOnly true. It is disabled for restricted
        // contracts unless closing restricted positions is allowed.
        boolean closePositionEnabled = !m_cdData.record().isRestrictedContract() || ConnectionController.getInstance().getAllowedFeatures().allowCloseRestrictedPosition();
        items.add(new PageConfigContext(ResourceStrings.getString(R.string.CLOSE_POSITION), type, () -> createOrder('B', true, null), null, closePositionEnabled, "ClosePosition"));
        items.add(new PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR));
        if (showIntegratedChart()) {
            if (showTradingViewChart()) {
                items.add(new PageConfigContext(ResourceStrings.getString(R.string.FULL_SCREEN_CHART), type, this::showFullScreenChart, null, "FullScreenChart"));
            } else {
                // Dialog id 40 is handled in onCreateDialog, which builds ChartSettingsDialog only
                // while a chart adapter exists.
                items.add(new PageConfigContext(ResourceStrings.getString(R.string.CHART_SETTINGS_2), type, () -> showDialog(40), null, "ChartSettings"));
            }
        }
        items.add(new PageConfigContext(ResourceStrings.getString(R.string.CUSTOMIZE_PAGE), type, this::openSectionsEditor, null, "Sections"));
        if (ConnectionController.getInstance().getAllowedFeatures().allowNextGenContractDetails()) {
            items.add(new PageConfigContext(ResourceStrings.getString(R.string.TRY_NEW_INTERFACE), type, this::tryNewMode, null, "TryNewMode", false, true));
        }
        return items;
    }

    @Override
    public ActivityHost createFragment() {
        return null;
    }

    @Override
    public void createOrder(char side, boolean closeOnly, AccountPortfolio portfolio) {
        ContractDetailsActUtils.openOrderActivity(this, m_cdData.record(), portfolio, m_cdData.getDataCache(), side, closeOnly);
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_contract_details;
    }

    @Override
    public SectionStateListener eventListener() {
        return this;
    }

    @Override
    public void exerciseOption() {
        LOG.debug("exerciseOption()");
        atws.shared.util.OptionExerciseUtils.openOptionExercise(m_cdData.record());
    }

    @Override
    public void exitStrategy(String contractDescription) {
        ContractDetailsActUtils.openExitStrategy(this, m_cdData.record(), m_cdData.getDataCache(), contractDescription);
    }

    @Override
    public void exportToCalendar(String title, String description, long earningsTime) {
        CalendarUtils.exportEvent(title, description, earningsTime, this);
    }

    /**
     * Paint callback comes from the TradingView fragment once one has attached, otherwise from the
     * chart adapter, which may be null.
     */
    @Override
    public ChartRenderTarget getChartPaintCallback() {
        if (m_tradingViewChartFragment == null) {
            return m_chartAdapter;
        }
        return m_tradingViewChartFragment.getChartPaintCallback();
    }

    /**
     * Parses the record's position text; the safe parser is used so that a non-numeric position
     * does not end in an exception.
     */
    public double getPosition() {
        return BaseUIUtil.parseDoubleSafe(m_cdData.record().position());
    }

    public MelroViaHeaderRow getMelroViaTableModelAdapter() {
        MelroViaSection section = m_melroViaSection;
        return section == null ? null : section.getAdapter();
    }

    @Override
    public View.OnClickListener getSearchClickListener() {
        return view -> inlineSearch();
    }

    /**
     * Main sections take precedence; partition sections are searched only when no main section has
     * the id.
     */
    public BaseCdSectionWrapper getSection(String sectionId) {
        BaseCdSectionWrapper wrapper = m_sections.get(sectionId);
        return wrapper == null ? m_partitionSections.get(sectionId) : wrapper;
    }

    @Override
    public CharSequence headerTitle() {
        Record orderEntry = m_cdData.record();
        return SymbolInfo.buildDisplayTextWithoutSuffix(orderEntry.getConidExchange(),
                orderEntry.getSecTypeCode(),
                orderEntry.getExchange(),
                orderEntry.getDescription(),
                orderEntry.getExpiry(),
                orderEntry.getDescription3(),
                orderEntry.isRestrictedContract());
    }

    /**
     * ESG results refresh the ESG web section by sending a refresh action; missing section or web
     * view is logged. Other results go to the base class.
     */
    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCodes.ESG_SETTINGS || (requestCode == RequestCodes.FUNDAMENTALS_WEB_APP && resultCode == FundamentalsWebAppActivity.ACTIVITY_RESULT_ESG_SETTING_CHANGED)) {
            String esgId = AppSettings.idOf("esg");
            BaseCdSectionWrapper section = getSection(esgId);
            if (section instanceof BaseWebViewCdSection) {
                PerformanceDetailsWebViewWrapper wrapper = ((BaseWebViewCdSection) section).getWebView();
                if (wrapper != null) {
                    wrapper.sendToWebApp("{\"action\":\"refresh\"}");
                } else {
                    Logger2.warning("ContractDetailsActivity2.onActivityResultGuarded can't refresh ESG section. Web view wrapper not found");
                }
            } else {
                Logger2.warning("ContractDetailsActivity2.onActivityResultGuarded can't refresh ESG section. Section not found");
            }
        } else {
            super.onActivityResultGuarded(requestCode, resultCode, data);
        }
    }

    /**
     * Computes exit-strategy availability from the order state and passes true to the sheet only
     * when it is AVAILABLE. A null row is logged and ignored.
     */
    public void initSheetFromOrder(BaseOrderRow order, ContractDetailsOrderBottomSheet orderSheet) {
        if (order == null) {
            LOG.err("onCreateGuarded() can't init Order bottom sheet due row is null");
            return;
        }
        OrderRecord3 orderRecord = order.getOrderRecord();

        Number avgPrice = orderRecord.getAvgPrice();
        // An order counts as a child when it has a parent order id.
        boolean isChildOrder = orderRecord.getParentOrderId() != null;
        OrderTypeToken type = OrderTypeToken.fromCode(orderRecord.getOrderTypeCode());
        PostTradeExperienceFragment.OrderSummarySection availability = ExitStrategyAvailabilityHelper.buildExitStrategyAvailability(order.getOrderState(), isChildOrder, type, record(), avgPrice, orderRecord.getAction());
        orderSheet.initOrder(order, m_cdData, availability.getAvailability() == OrderActionsViewModel.OrderActionAvailability.AVAILABLE);
    }

    @Override
    public boolean launchedFromContractDetails() {
        return m_launchedFromContractDetails;
    }

    @Override
    public int listId() {
        return R.id.live_orders_list;
    }

    /**
     * Reconnects fragments recreated by the framework, but only once contract data and a record
     * exist.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        if (m_cdData != null && m_cdData.record() != null) {
            if (fragment instanceof PnLComputationBottomSheetFragment) {
                PnLComputationBottomSheetFragment pnLDialogFragment = (PnLComputationBottomSheetFragment) fragment;
                final ContractDetailsSubscription subscr = getSubscription();
                // A recreated P&L sheet reuses the child subscription already registered under its
                // key; only when none exists is the fragment's own subscription added, which
                // avoids duplicates.
                BaseSubscription existingSubscription = subscr.findSubscription(pnLDialogFragment.subscriptionKey());
                if (existingSubscription == null) {
                    subscr.addChildSubscription(pnLDialogFragment.getSubscription());
                } else {
                    pnLDialogFragment.subscription((PnlComputationSubscription) existingSubscription);
                }
            } else if (fragment instanceof TradingViewChartWebAppFragment) {
                TradingViewChartWebAppFragment tvFragment = (TradingViewChartWebAppFragment) fragment;
                ContractDetailsSubscription subscr = getSubscription();
                tvFragment.setChartSubscription(subscr.getParentSubscription());
                m_tradingViewChartFragment = tvFragment;
            }
        }
    }

    /**
     * Builds dialogs by id. Cases that cannot build their dialog break out and fall through to the
     * base class.
     */
    @Override
    public Dialog onCreateDialog(int dialogId, Bundle args) {
        switch (dialogId) {
            case 84:
                return new ContractDetailsCancelDialog(this, args);
            case 40:
                if (m_chartAdapter != null) {
                    boolean isDarkTheme = supportsTheming() && ThemeUtil.isDarkTheme(this);
                    return new ChartSettingsDialog(this, m_chartAdapter, m_cdData.record(), m_subscription, isDarkTheme);
                }
                break;
            case 86:
                Dialog dialog = ChartStudyUtil.showStudySubscriptionDialog(args, this);
                if (dialog != null) {
                    return dialog;
                }
                break;
            case 12:
                // The cancel confirmation is built only while an order sheet tagged ORDER_SHEET is
                // attached. The sheet is told the dialog is active so it can track the
                // confirmation.
                ContractDetailsOrderBottomSheet sheet = (ContractDetailsOrderBottomSheet) getSupportFragmentManager().findFragmentByTag("ORDER_SHEET");
                if (sheet != null) {
                    sheet.confirmCancelOrderDialogActive(true);
                    return BaseUIUtil.createDialog(activity(), ResourceStrings.getString(R.string.ARE_YOU_SURE_TO_CANCEL_ORDER), R.string.YES, R.string.NO,
                            () -> {
                                BaseActivity activity = (BaseActivity) activity();
                                if (activity != null) {
                                    activity.removeDialog(12);
                                    sheet.cancelOrder();
                                }
                            },
                            () -> {
                                BaseActivity activity = (BaseActivity) activity();
                                if (activity != null) {
                                    activity.removeDialog(12);
                                    sheet.confirmCancelOrderDialogActive(false);
                                }
                            });
                }
                break;
        }

        // Dialog 105 comes from the base class, with a dismiss listener added that shows the
        // next-gen snackbar afterwards.
        if (dialogId == 105) {
            Dialog newInterfaceHintDialog = super.onCreateDialog(dialogId, args);
            newInterfaceHintDialog.setOnDismissListener(dialog2 -> showNextGenQDSnackbar());
            return newInterfaceHintDialog;
        }

        return super.onCreateDialog(dialogId, args);
    }

    /**
     * Order matters here. The layout is inflated before the panels that look up its views, the
     * sections container is found before initSections, and the clarification logic is created
     * before the global layout pass calls updateFromRecordUi.
     */
    @Override
    public void onCreateGuarded(Bundle b) {
        // Counts only fresh opens; recreation with a saved state bundle does not bump the counter.
        if (b == null) {
            int contractDetailsShownCounter = AppConfig.instance.getContractDetailsShownCounter();
            AppConfig.instance.setContractDetailsShownCounter(contractDetailsShownCounter + 1);
        }
        LOG.debug("onCreateGuarded()");
        Bundle intentExtras = getIntent().getExtras();
        initializeFromIntentIfNeeded();
        Logger2.logDetails("Contract details open for: " + m_cdData.getDataSource(), true);

        ContractDetailsSubscription subscription = getSubscription();
        m_contentView = inflate(R.layout.contract_details_2);
        setContentView(m_contentView);
        m_title = getTwsToolbar().getTitleView().findViewById(R.id.title);
        m_extraLogic = new OptionsActionsPanel(m_contentView, this);

        getTwsToolbar().getNavigationView().setOnClickListener(v -> finish());
        CharSequence displayName = OrderHelper.formatDescription(m_cdData.getDataSource());
        updateCaptionIfNeeded(displayName);
        // Integer.MIN_VALUE is the default when no counter extra exists; a missing cached list
        // passes -1 and hides navigation.
        int counter = intentExtras.getInt("atws.intent.counter", Integer.MIN_VALUE);
        ContractSelectedParcelable[] cps = OrderHelper.getCachedContracts(counter);
        initContractsNavigation(cps != null ? cps.length : -1);

        fillInBody();

        // Needed before initChart and initSections, which add views to it.
        m_sectionsContainer = findViewById(R.id.sections_container);
        initChart();

        m_watermarkTxt = findViewById(R.id.watermark_text);
        BaseUIUtil.setEnvironmentLabel(m_watermarkTxt);
        Record record = m_cdData.record();

        m_pricePanelView = findViewById(R.id.pricePanel);
        m_pricePanel = new ContractDetailsPricePanel(this, m_pricePanelView, m_cdData);
        View source = m_pricePanelView.findViewById(R.id.source);
        // Re-sizes the chart only when the price source row's height really changed, avoiding a
        // resize loop on every layout pass.
        source.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int newPriceHeight = source.getHeight();
                if (newPriceHeight != m_lastPricePanelHeight) {
                    updateChartSize();
                    m_lastPricePanelHeight = newPriceHeight;
                }
            }
        });

        SecType secType = m_cdData.getSecType();
        if (!SecType.isInOptionalList(secType))
            m_extraLogic.bindWatchlist();

        initRecordListener();

        // One-shot listener: the chart can only be sized and the first record update applied after
        // views are measured.
        m_contentView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutHandler());

        showOptionExerciseButton(PositionUtils.canExercise(record));
        initSections(m_cdData.getDataSource());

        if (!SecType.isNullOrUnknown(secType)) {
            onSecTypeUpdated(secType);
        }

        // After recreation, an order sheet restored by the fragment manager is re-initialised from
        // the order row kept in the subscription.
        ContractDetailsOrderBottomSheet orderSheet = (ContractDetailsOrderBottomSheet) getSupportFragmentManager().findFragmentByTag("ORDER_SHEET");
        BaseOrderRow orderRow = subscription.getDataModel();
        if (orderSheet != null && orderRow != null) {
            initSheetFromOrder(orderRow, orderSheet);
        }

        m_contractClarificationLogic = new ClarificationUiLogic(m_contentView, R.id.cd_contract_clarification_container, false, true, null, true);

        // The close-side sheet reports its choice through a fragment result; the puts flag picks
        // which combo side is closed.
        getSupportFragmentManager().setFragmentResultListener("CloseSideBottomSheet.PLACE_ORDER_REQUEST_ID", this, (requestId, bundle) -> {
            boolean puts = bundle.getBoolean("CloseSideBottomSheet.IS_PUTS");
            closeComboSide(puts);
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (Logger2.isEmpty(configItemsList())) {
            return false;
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDeliveryIntent() {
        LOG.debug("onDeliveryIntent()");
        openAlternativeOrderScreen(DeliveryIntentActivity.class, null);
    }

    /**
     * Destroys every section and partition section and then clears the maps, so no wrapper
     * outlives the activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        for (BaseCdSectionWrapper cdSectionWrapper : m_sections.values()) {
            cdSectionWrapper.onDestroy();
        }
        m_sections.clear();
        for (PartitionSection cdSectionWrapper : m_partitionSections.values()) {
            cdSectionWrapper.onDestroy();
        }
        m_partitionSections.clear();

        if (m_chartAdapter != null) {
            m_chartAdapter.destroy();
            // The chart upgrade state is re-applied with true only when not in background;
            // showFullScreenChart sets it to false before launching.
            if (!states().isBackground()) {
                ChartAdapter.applyUpgradeState(true);
            }
        }
    }

    @Override
    public void onDestroyGuarded() {
        // Pending clarification items are resent before the base teardown.
        m_contractClarificationLogic.resendPending();
        super.onDestroyGuarded();
    }

    @Override
    public void onExchangePosition() {
        LOG.debug("onExchangePosition()");
        SwapBottomSheetDialogFragment.showContractDialog(record(), getSupportFragmentManager());
    }

    /**
     * Saves section state first, then drops price panel listeners, which onResumeGuarded sets
     * again. The chart state is stored in the parent subscription's bundle so onResumeGuarded can
     * restore it.
     */
    @Override
    public void onPause() {
        saveSections();

        if (m_accountChooserAdapter != null) {
            m_accountChooserAdapter.pause();
        }

        if (m_pricePanel != null) {
            m_pricePanel.setOnCollapseListener(null);
            m_pricePanel.setOnPriceClickListener(null);
        }

        super.onPause();

        if (m_chartAdapter != null) {
            ContractDetailsSubscription subscr = getSubscription();
            Bundle savedState = subscr.getParentSubscription().getSavedState();
            m_chartAdapter.saveState(savedState);
        }
    }

    /**
     * For chart settings, the price panel is collapsed and the chart is scrolled to the top of the
     * scroll view. For dialog 82 with a config callback, menu items are enabled from trading
     * permissions.
     */
    @Override
    public void onPrepareDialog(int id, Dialog dlg) {
        if (dlg instanceof ChartSettingsDialog) {
            ChartSettingsDialog settingsDialog = (ChartSettingsDialog) dlg;
            settingsDialog.loadSettings();
            int[] chartLoc = new int[2];
            m_pricePanel.collapse(false, false);
            m_chartAdapter.getRootLayout().getLocationInWindow(chartLoc);
            int[] scrollLoc = new int[2];
            m_xScroll.getLocationInWindow(scrollLoc);

            boolean isBitLocked = m_xScroll.isScrollBitSet(2L);
            if (isBitLocked) {
                m_xScroll.allowScroll(2L);
            }
            // Scrolls by the gap between chart top and scroll-view top. Example: scrollY 100,
            // chart at 900, scroll view at 200 gives 100 + 900 - 200 = 800. Bit 2L is briefly
            // allowed so the scroll is not blocked.
            m_xScroll.scrollTo(0, m_xScroll.getScrollY() + chartLoc[1] - scrollLoc[1]);
            if (isBitLocked) {
                m_xScroll.stopScroll(2L);
            }
        }

        if (id == 82 && dlg instanceof ConfigMenuCallback) {
            Record record = record();
            boolean canTrade = canTrade();
            boolean isBuyAccount = TradingPermissionUtils.isBuyPermission(record);

            boolean tradeAvailable = canTrade && isBuyAccount;
            // Buy and Sell need trading rights, buy permission, a true put/call flag and a
            // non-restricted contract.
            boolean orderEnabled = tradeAvailable && StringUtils.isTrueFlag(record.getPutCallFlag()) && !record.isRestrictedContract();
            List<Pair<String, Boolean>> contextMenuItems = new ArrayList<>();
            contextMenuItems.add(new Pair<>(ResourceStrings.getString(R.string.BUY), orderEnabled));
            contextMenuItems.add(new Pair<>(ResourceStrings.getString(R.string.SELL), orderEnabled));
            contextMenuItems.add(new Pair<>(ResourceStrings.getString(R.string.CLOSE_POSITION), tradeAvailable && m_cdData.record().hasPosition()));
            boolean enableFundAccount = false;
            boolean enableTrading = false;

            // Without buy permission, a neutral permission enables Enable Trading and a sell
            // permission enables Fund Account. Any other value is logged and leaves both off.
            if (AllowedFeatures.isAccountAndKeyReady() && canTrade) {
                if (!isBuyAccount) {
                    boolean isNeutralAccount = TradingPermissionUtils.isNeutralPermission(record);
                    if (isNeutralAccount) {
                        enableTrading = true;
                    } else if (TradingPermissionUtils.isSellPermission(record)) {
                        enableFundAccount = true;
                    } else {
                        Logger2.warning("Invalid hasTradingPermission value during onPrepareDialog(). Value = " + record.tradingPermission());
                    }
                }
            }

            contextMenuItems.add(new Pair<>(ResourceStrings.getString(R.string.FUND_ACCOUNT), enableFundAccount));
            contextMenuItems.add(new Pair<>(ResourceStrings.getString(R.string.ENABLE_TRADING), enableTrading));

            ((ConfigMenuCallback) dlg).onConfigItemsReceived(contextMenuItems);
        }

        super.onPrepareDialog(id, dlg);
    }

    @Override
    public void onRestoreInstanceStateGuarded(Bundle b) {
        super.onRestoreInstanceStateGuarded(b);
        for (BaseCdSectionWrapper cdSectionWrapper : m_sections.values()) {
            cdSectionWrapper.onRestoreInstanceState(b);
        }
    }

    /**
     * Rebuilds sections only when storage differs from the last build. It also restores expanded
     * state and record data, restores chart state and re-attaches the price click listener, then
     * may redirect to the next-gen screen.
     */
    @Override
    public void onResumeGuarded() {
        LOG.debug("onResumeGuarded()");

        // The first visit shows the navigation hint dialog, whose dismissal shows the snackbar;
        // later visits show the snackbar directly.
        boolean navMenuHint = AppConfig.instance.isNavMenuHint();
        if (!navMenuHint) {
            AppConfig.instance.setNavMenuHint(true);
            showDialog(105);
        } else {
            showNextGenQDSnackbar();
        }

        // Stays true unless a rebuild happened; when false, the subscription is resubscribed after
        // the base resume so the new sections get data.
        boolean sectionsUnchanged = true;
        Map<AppSettings, Boolean> orderedSectionIdsListFromStorage = getOrderedSectionIdsListFromStorage();
        List<AppSettings> sectionList = new ArrayList<>(orderedSectionIdsListFromStorage.keySet());
        if (m_lastOrderedSectionList == null) {
            refreshSections();
        } else {
            List<AppSettings> savedSectionList = new ArrayList<>(m_lastOrderedSectionList.keySet());
            if (savedSectionList.size() != sectionList.size()) {
                sectionsUnchanged = false;
            }
            if (sectionsUnchanged) {
                for (int i = 0; i < sectionList.size(); i++) {
                    AppSettings sID = sectionList.get(i);
                    AppSettings savedID = savedSectionList.get(i);
                    // A rebuild is needed when any position holds a different id or a different
                    // enabled flag. Example: swapping two sections keeps the size but changes ids
                    // at those positions.
                    if (!Logger2.equal(sID.getId(), savedID.getId())
                            || !StringUtils.equal(orderedSectionIdsListFromStorage.get(sID), m_lastOrderedSectionList.get(savedID))) {
                        sectionsUnchanged = false;
                        break;
                    }
                }
            }

            if (!sectionsUnchanged) {
                refreshSections();
            }
        }
        if (m_accountChooserAdapter != null) {
            m_accountChooserAdapter.resume();
        }

        restoreSectionsExpandedStatus(m_sections);
        super.onResumeGuarded();

        if (!sectionsUnchanged) {
            ContractDetailsSubscription subscription = getSubscription();
            subscription.resubscribe();
        }

        restoreRecordData(m_sections);
        startListenScroll();
        applyConfigIconVisibility();

        if (m_chartAdapter != null) {
            // Re-sizes only after the first layout pass and only if the larger-charts setting
            // changed while paused.
            if (m_globalLayoutListenerCalled && m_lastLargerChartSetting != AppConfig.instance.isLargerCharts()) {
                updateChartSize();
            }
            ContractDetailsSubscription subscr = getSubscription();
            ChartSubscription chartSubscr = subscr.getParentSubscription();
            ChartTraderModel chartCtrl = chartSubscr.getChartController();
            // Order lines are reset and chart trader switched off before restoring the saved chart
            // state and redrawing.
            chartCtrl.resetOrderLines();
            chartCtrl.setChartTraderActive(false);
            Bundle savedState = subscr.getParentSubscription().getSavedState();
            m_chartAdapter.restoreState(savedState);
            m_chartAdapter.refreshView(false);
        }

        Record record = m_cdData.record();
        m_pricePanel.setOnPriceClickListener(v -> BaseUIUtil.openUrlInAppOrExternal(ContractDetailsActivity2.this, record.getPriceSourceUrl()));

        // When the feature forces the next-gen screen, it opens and this activity finishes.
        if (ConnectionController.getInstance().getAllowedFeatures().forceNextGenContractDetails()) {
            openNextGenContractDetails();
        }

        for (BaseCdSectionWrapper cdSectionWrapper : m_sections.values()) {
            cdSectionWrapper.onResume();
        }
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle b) {
        super.onSaveInstanceStateGuarded(b);
        for (BaseCdSectionWrapper cdSectionWrapper : m_sections.values()) {
            cdSectionWrapper.onSaveInstanceState(b);
        }
    }

    /**
     * After a section expands with a non-zero scroll offset, scrolls just enough to show that
     * offset below its top. It then stops programmatic scrolling again if it had been stopped
     * before the change.
     */
    @Override
    public void onStateChangeFinished(String type, BaseCdSectionWrapper container, boolean expended) {
        if (expended) {
            int scrollOffset = container.getScrollOffset();
            if (scrollOffset != 0) {
                Rect visibilityRect = new Rect();
                Rect parentVisibilityRect = new Rect();
                container.getSectionView().getGlobalVisibleRect(visibilityRect);
                m_xScroll.getGlobalVisibleRect(parentVisibilityRect);
                // When the buttons panel reports empty, its container height is added to the
                // visible bottom.
                if (m_buttonsPanel.isEmpty()) {
                    parentVisibilityRect.bottom += m_buttonsPanel.getContainer().getHeight();
                }
                // Example: section top 1500, visible bottom 1600, offset 300 gives 1500 - 1300 =
                // 200, so the view scrolls down 200. Zero or negative values mean enough is
                // already visible.
                int endScrollY = visibilityRect.top - (parentVisibilityRect.bottom - scrollOffset);
                if (endScrollY > 0) {
                    m_xScroll.scrollBy(0, endScrollY);
                }
            }
        }
        if (m_programScrollDisabled) {
            m_xScroll.stopScroll(2L);
        }
    }

    /**
     * Temporarily allows bit 2L scrolling during the expand or collapse, remembering whether it
     * was stopped.
     */
    @Override
    public void onStateChangeStarted(String type, BaseCdSectionWrapper container, boolean expended) {
        m_programScrollDisabled = m_xScroll.isScrollBitSet(2L);
        if (m_programScrollDisabled) {
            m_xScroll.allowScroll(2L);
        }
    }

    @Override
    public void onStoragePermissionsChanged(boolean granted) {
        for (BaseCdSectionWrapper cdSectionWrapper : m_sections.values()) {
            if (cdSectionWrapper instanceof RestWebAppSectionView) {
                ((RestWebAppSectionView) cdSectionWrapper).notifyVisible(granted);
            }
        }
    }

    @Override
    public void openAlraFen() {
        LOG.debug("openAlraFen()");
        openAlternativeOrderScreen(AlraFenActivity.class, null);
    }

    /**
     * Opens the CalteLor screen only for futures, passing the conid, its exchange and the
     * underlying conid.
     */
    @Override
    public void openCalteLorScreen() {
        Record orderEntry = m_cdData.record();

        ConidExchange conidExchange = orderEntry.getConidExchange();
        String underlyingConid = orderEntry.getContractDetails().getUnderlyingConid();

        String secType = orderEntry.getSecTypeCode();
        boolean isFutSec = secType.equals(SecType.FUTURES.getCode());

        if (isFutSec) {
            startActivityForResult(
                    CalteLorActivity.getStartActivityIntent(this,
                            Integer.toString(conidExchange.getConid()),
                            Arrays.asList(conidExchange.getExchangeName()),
                            underlyingConid,
                            false,
                            -1
                    ), RequestCodes.CONTRACT_SCREEN);
        }
    }

    @Override
    public void openLegsWatchList() {
        startActivity(ComboLegsQuotesActivity.createStartIntent(this, m_cdData));
    }

    /**
     * Futures get futures-options chains and every other sec type gets plain options chains.
     */
    @Override
    public void openOptionsChainScreen() {
        Record orderEntry = m_cdData.record();
        startActivityForResult(OptionChainActivity.getStartActivityIntent(this, orderEntry.getConidExchange().getConidString(),
                orderEntry.getContractDetails().getUnderlyingConid(),
                orderEntry.getSecTypeCode(),
                SecType.FUTURES.equals(SecType.fromCode(orderEntry.getSecTypeCode())) ?
                        SecType.FUTURES_OPTIONS.getCode() : SecType.OPTIONS.getCode(),
                false, Integer.MIN_VALUE), RequestCodes.CONTRACT_SCREEN);
    }

    @Override
    public void openWebAppOptionsChainScreen() {
        ContractDetailsActUtils.openOptionCombo(this, m_cdData.record(), false);
    }

    @Override
    public void openOrderEditActivity(OrderRecord3 order) {

    }

    @Override
    public Record record() {
        return m_cdData.record();
    }

    public RecordUpdatable recordListenable() {
        return m_recordListenable;
    }

    public void restoreSections(Map<String, ? extends BaseCdSectionWrapper> sections) {
        restoreSectionsExpandedStatus(sections);
        restoreRecordData(sections);
    }

    @Override
    public void rollPosition() {
        LOG.debug("rollPosition()");
        ContractDetailsActUtils.openOptionCombo(this, m_cdData.record(), true);
    }

    public boolean showButtonsPanel() {
        return canTrade();
    }

    public void showFullScreenChart() {
        showFullScreenChart(false);
    }

    /**
     * Ignored while paused. Otherwise the chart upgrade state is set to false and the full-screen
     * chart activity starts; a NameNotFoundException is logged.
     */
    public void showFullScreenChart(boolean showOrderPriceMenu) {
        ActivityStateMask state = states();
        LOG.debug("showFullScreenChart() priceSelectMode=" + showOrderPriceMenu + "; states: " + state);
        if (!state.isPaused()) {
            if (m_chartAdapter != null) {
                ChartAdapter.applyUpgradeState(false);
            }
            try {
                startActivity(FullScreenChartActivity.createIntent(
                        this,
                        showOrderPriceMenu,
                        this,
                        m_cdData));
            } catch (PackageManager.NameNotFoundException e) {
                LOG.err("showFullScreenChart error: " + e, e);
            }
        } else {
            LOG.warning("ignored showFullScreenChart: ContractDetailsActivity is paused");
        }
    }

    /**
     * Restricted contracts go straight to order edit. Others get a bottom sheet tagged
     * ORDER_SHEET, which lets onCreateGuarded, dialog 12 and updateOrderBottomSheetIfNeeded find
     * it again.
     */
    public void showOrderBottomSheet(BaseOrderRow orderRow) {
        if (!isPausedOrDestroyed()) {
            if (record().isRestrictedContract()) {
                openOrderEditActivity(orderRow.getOrderRecord(), null);
            } else {
                ContractDetailsOrderBottomSheet orderSheet = new ContractDetailsOrderBottomSheet();
                // The row is stored on the subscription before the sheet is shown, so a recreated
                // activity can re-initialise the sheet from it.
                m_subscription.setDataModel(orderRow);
                initSheetFromOrder(orderRow, orderSheet);
                orderSheet.show(getSupportFragmentManager(), "ORDER_SHEET");
            }
        }
    }

    /**
     * Feeds vertical scroll changes to the FAB animation, and only while the buttons panel reports
     * empty.
     */
    public void startListenScroll() {
        if (m_xScroll != null) {
            m_xScroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    if (oldScrollY != scrollY) {
                        if (m_buttonsPanel.isEmpty()) {
                            m_fabAnimation.onScrollChanged(false, scrollY);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void startRoRwSwitch() {

    }

    @Override
    public boolean subscribeInBind() {
        return true;
    }

    /**
     * Research needs the feature flag and bit 1 of the rating enable level. Example: level 3 gives
     * 3 & 1 = 1 (true), level 2 gives 0 (false).
     */
    public boolean supportResearch() {
        if (control().getAllowedFeatures().allowResearch()) {
            int ratingEnableLevel = m_cdData.record().getRatingEnableLevel();
            return (ratingEnableLevel & 1) > 0;
        }
        return false;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    @Override
    public void tvChartInitialized() {
    }

    @Override
    public void unbindTable(TableController tableAdapter) {
        tableAdapter.pauseUpdates();
    }

    /**
     * Applies defChartHeight to the chart adapter and requests layout. It records the
     * larger-charts setting used, and sizes the TradingView container when that chart is active.
     */
    @Override
    public void updateChartSize() {
        if (m_chartAdapter != null) {
            int chartViewWidth = m_contentView.getWidth();
            int chartViewHeight = defChartHeight(chartViewWidth);
            LOG.debug("updateChartSize() width=" + chartViewWidth + "; defChartHeight=" + chartViewHeight + "; chartAdapter=" + m_chartAdapter);
            m_chartAdapter.setSize(chartViewWidth, chartViewHeight);
            m_chartAdapter.getRootLayout().requestLayout();
            m_contentView.requestLayout();
        }
        m_lastLargerChartSetting = AppConfig.instance.isLargerCharts();
        if (showIntegratedChart()) {
            if (showTradingViewChart()) {
                View chartView = m_contentView.findViewById(R.id.trading_view_chart_webapp_frag_container);
                if (chartView != null) {
                    setupTvChart(chartView);
                }
            }
        }
    }

    /**
     * Forwards only the row whose order id matches the order the open sheet was built for.
     */
    public void updateOrderBottomSheetIfNeeded(List<? extends BaseOrderRow> orderRows) {
        ContractDetailsOrderBottomSheet orderSheet = (ContractDetailsOrderBottomSheet) getSupportFragmentManager().findFragmentByTag("ORDER_SHEET");
        if (orderSheet != null && m_subscription.getDataModel() != null) {
            for (BaseOrderRow row : orderRows) {
                if (StringUtils.equal(row.orderId(), m_subscription.getDataModel().orderId()))
                    orderSheet.updateOrder(row);
            }
        }
    }

    /**
     * Runs only once a partition container exists. When CymeRex support is lost the container is
     * emptied.
     */
    @Override
    public void updatePartitionAllocations() {
        if (m_partitionSectionsContainer != null) {
            Record record = record();

            if (supportCymeRex(record)) {
                PortfolioStore store = PortfolioStore.of(record);
                if (store != null) {
                    List<AccountPortfolio> allocations = store.getAllocations();
                    // Sections are rebuilt from scratch only when the counts differ; same-count
                    // changes are matched by id below.
                    if (m_partitionSections.size() != allocations.size()) {

                        m_partitionSectionsContainer.removeAllViews();
                        m_partitionSections.clear();
                        addPartitionSections(m_partitionSectionsContainer, allocations);
                    }

                    PartitionSection sectionToExpand = null;

                    for (PartitionSection cdSectionWrapper : m_partitionSections.values()) {
                        AccountPortfolio allocation = findPartitionAllocationById(allocations, cdSectionWrapper.getSectionId());
                        if (allocation != null) {
                            cdSectionWrapper.update(record, allocation);

                            // Expand section that corresponding to initiallyExpandedPartitionId if this ID is set
                            if (m_initiallyExpandedPartitionId != null && allocation.getAccountId().equals(m_initiallyExpandedPartitionId)) {
                                // Reset initiallyExpandedPartitionId so the section is expanded only once
                                m_initiallyExpandedPartitionId = null;
                                sectionToExpand = cdSectionWrapper;
                            }
                        } else {
                            // An id without a matching allocation is logged with both id lists to
                            // show the mismatch.
                            Logger2.warning("ContractDetailsActivity2.updatePartitionAllocations collections sizes don't match. m_partitionSections size = " + m_partitionSections.size() + " allocations size = " + allocations.size());

                            StringBuilder wrapperIdsString = new StringBuilder();
                            StringBuilder allocationIdsString = new StringBuilder();

                            wrapperIdsString.append("Wrapper ids is: ");
                            allocationIdsString.append("Allocation ids is: ");

                            for (PartitionSection wrapper : m_partitionSections.values()) {
                                wrapperIdsString.append(wrapper.getSectionId()).append(", ");
                            }

                            for (AccountPortfolio allocationId : allocations) {
                                allocationIdsString.append(allocationId.getAccountId()).append(", ");
                            }

                            Logger2.warning("ContractDetailsActivity2.updatePartitionAllocations " + wrapperIdsString);
                            Logger2.warning("ContractDetailsActivity2.updatePartitionAllocations " + allocationIdsString);
                        }
                    }

                    if (sectionToExpand != null) {
                        sectionToExpand.setExpanded(true);
                    }
                }
            } else {
                m_partitionSectionsContainer.removeAllViews();
                m_partitionSections.clear();
            }
        }
    }

    /**
     * Removes itself on the first call so chart sizing, the initial chart render and the first
     * record update run exactly once after layout.
     */
    public class GlobalLayoutHandler implements ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public void onGlobalLayout() {
            LOG.debug("onGlobalLayout");
            m_contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            updateChartSize();

            if (m_chartAdapter != null) {
                m_subscription.getParentSubscription().renderCurrentData();
            }

            m_globalLayoutListenerCalled = true;
            updateFromRecordUi();
        }
    }

    /**
     * Record listener registered through initRecordListener. It declares the partitions and market
     * data fields to request and moves updates onto the UI thread.
     */
    public class MarketDataListenable implements RecordListenable {

        @Override
        public PartitionFlags getPartitions() {
            PartitionFlags flags = new PartitionFlags(PARTITION_FLAGS);
            if (ConnectionClient.getInstance2().isPnlAllowed()) {
                flags.add("dpl");
            }
            return flags;
        }

        @Override
        public IntFlags getMktDataFlags() {
            AllowedFeatures features = ConnectionController.getInstance().getAllowedFeatures();
            // Starts from MARKET_DATA_FLAGS and adds fields for exchange codes, option exercise,
            // bond trading, supported field flags, Reuters2 and quote permissions.
            IntFlags flags = new IntFlags(MARKET_DATA_FLAGS);
            PersistentStorage storage = UserPersistentStorage.getInstance();
            if (null != storage) {
                if (storage.showExchangeCodes()) {
                    flags.addFlags(SubscriptionManager.marketTypes);
                }
            }
            if (features.allowOptionExercise()) {
                flags.add(MarketDataField.FIELD_78);
            }
            Record record = m_cdData.record();
            if (ContractDetailsData.isBondTradingEnabledFor(record.getSecTypeCode())) {
                flags.add(MarketDataField.FIELD_164);
                flags.add(MarketDataField.FIELD_163);
                flags.add(MarketDataField.FIELD_161);
                flags.add(MarketDataField.FIELD_180);
            }
            if (features.supportsField186()) {
                flags.add(MarketDataField.FIELD_186);
            }
            if (features.supportsField224()) {
                flags.add(MarketDataField.FIELD_224);
            }
            if (features.supportsField228()) {
                flags.add(MarketDataField.FIELD_228);
            }

            if (features.allowReuters2()) {
                flags.add(MarketDataField.FIELD_230);
            }
            if (features.supportsField469()) {
                flags.add(MarketDataField.FIELD_469);
            }

            flags.addFlags(QuoteInfoPermissionView.defaultFlags);

            return flags;
        }

        /**
         * May be called off the UI thread, so the update is posted through runOnUiThread using the
         * shared runnable.
         */
        @Override
        public void updateFromRecord(Record record) {
            runOnUiThread(m_mdUpdateRunnable);
        }

    }
}
