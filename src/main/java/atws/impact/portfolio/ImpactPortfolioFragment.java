/*
 * Shows the position list in a recycler view through ImpactAdapter, a PortfolioTable subclass.
 * View creation compares the stored maximum screen height with the current one and stores the new
 * value. When the check flags a change, the model from the existing subscription is dropped and
 * the adapter is built with a null model. Row clicks pass through a bounds and exclusion check to
 * onPositionItemClick. Position clicks open the currency conversion sheet when conversion applies,
 * and otherwise fall back to the base handling. An accessibility listener re-attaches the
 * info-icon tooltip on the list title.
 */
package atws.impact.portfolio;

import app.bridge.ConnectionClient;
import bridge.OrderEntryFragment;
import app.items.InstrumentItem;
import app.items.PortfolioRowItem;
import app.portfolio.rows.ListTitleHolder;
import app.portfolio.rows.TooltipHolder;
import app.root.UiHelper;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.TradeLaunchpadActivity;
import atws.activity.portfolio.BasePortfolioTable;
import atws.activity.portfolio.BaseRegularPortfolioFragment;
import atws.activity.portfolio.PortfolioFragmentSubscription;
import atws.activity.portfolio.PortfolioPages;
import atws.activity.portfolio.PortfolioSubscriptionHost;
import atws.activity.portfolio.PortfolioTable;
import atws.activity.portfolio.PortfolioTableModel;
import atws.activity.portfolio.PortfolioView;
import atws.app.R;
import atws.impact.converter.ImpactConversionOptionsBottomSheetDialog;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.persistent.AppConfig;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.TableController;
import atws.shared.ui.table.TableLayoutRegistry;
import atws.shared.util.AccessibilityHelper;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.FaqUtils;

import com.google.android.material.appbar.AppBarLayout;

import control.ConnectionController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import portfolio.PositionRecord;

public class ImpactPortfolioFragment extends BaseRegularPortfolioFragment<PortfolioFragmentSubscription> {
    private ListTitleHolder m_listTitle;
    /**
     * Created in setTableAdapter; row clicks, adapter(), regularPortfolioAdapter() and viewport
     * updates all read this one instance.
     */
    private PortfolioTable m_adapter;
    private TextView m_loadingText;
    /**
     * Positions at or past the row count are logged and ignored; with 5 rows, a click on position
     * 5 is dropped. Excluded instruments are ignored silently.
     */
    private final BaseFixedColumnTableRowAdapter.OnRowClickListener m_listItemClick = new BaseFixedColumnTableRowAdapter.OnRowClickListener() {

        @Override
        public void onClick(int position, RecyclerView.Adapter adapter) {
            int numRows = m_adapter.getRows().size();
            if (position < numRows) {
                // Assumes every row below the row count is a PortfolioRowItem.
                PortfolioRowItem item = (PortfolioRowItem) m_adapter.getRowAt(position);
                if (InstrumentItem.isExcluded(item)) {
                    return;
                }

                PositionRecord contextData = item.getDetails();
                onPositionItemClick(position, item, contextData);
            } else {
                logger().err("ignored click on row num " + position + " since out of rows num=" + numRows);
            }
        }
    };
    private final TooltipHolder m_tappableTooltipHolder = new TooltipHolder();
    private final AccessibilityManager.AccessibilityStateChangeListener m_accessibilityStateChangeListener;

    public ImpactPortfolioFragment() {
        m_accessibilityStateChangeListener = (enabled) -> {
            setupTappableColumnTooltipForInfoIcon();
        };
    }

    @Override
    public PortfolioFragmentSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... constructorArgs) {
        // The first constructor argument must be a PortfolioTableModel; any other type fails the
        // cast.
        PortfolioTableModel model = (PortfolioTableModel) constructorArgs[0];
        return new PortfolioFragmentSubscription(model, subscriptionKey);
    }

    private void setTableAdapter(PortfolioTableModel model) {
        m_adapter = new ImpactAdapter(this, model);
        // m_loadingText is looked up in onViewCreatedGuarded before this method is called there.
        m_adapter.setLoadingView(m_loadingText);
        getRecyclerView().setAdapter(m_adapter);
    }

    /**
     * Inner class, so it can reach the fragment's subscription lookup, its setter and its layout
     * inflater.
     */
    public class ImpactAdapter extends PortfolioTable {
        public ImpactAdapter(PortfolioView portfolioView, PortfolioTableModel portfolioRootModel) {
            super(portfolioView, portfolioRootModel);
        }

        @Override
        public boolean supportsFooter() {
            // The footer exists only while the portfolio widget is shown.
            return PortfolioPages.showPortfolioWidget();
        }

        @Override
        public PortfolioSubscriptionHost subscriptionFor(PortfolioTableModel model,
                BaseSubscription.SubscriptionKey newSubscriptionKey) {
            // Reuses or creates the subscription for this model and records it on the fragment
            // before returning it to the table.
            PortfolioFragmentSubscription subscription = getOrCreateSubscription(model);
            setSubscription(subscription);
            return subscription;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // web widget row
            if (viewType == 19) {
                // Inflated without attaching to the parent, which only supplies layout params;
                // RecyclerView attaches the row itself.
                return new WebWidgetViewHolder(
                        getLayoutInflater().inflate(atws.app.R.layout.portfolio_web_widget_container, parent, false));
            } else {
                return super.onCreateViewHolder(parent, viewType);
            }
        }

        @Override
        public String getHeaderText() {
            return FaqUtils.getFxConvTag();
        }

        @Override
        public boolean isSelectable(int position) {
            // Row 0 is never selectable; every later position is.
            return position > 0;
        }
    }

    private void setupTappableColumnTooltipForInfoIcon() {
        m_tappableTooltipHolder.setup(m_listTitle.getView(), getBaseActivity());
    }

    @Override
    public BasePortfolioTable regularPortfolioAdapter() {
        return m_adapter;
    }

    @Override
    public TableController adapter() {
        return m_adapter;
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        return new ArrayList<>();
    }

    @Override
    public int layoutResId() {
        return R.layout.impact_portfolio_no_chart;
    }

    @Override
    public String loggerName() {
        return "ImpactPortfolioFragment";
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Paired with removal in onDestroyGuarded, so accessibility changes reach this fragment
        // only between create and destroy.
        AccessibilityHelper.addStateChangeListener(getContext(), m_accessibilityStateChangeListener);
    }

    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();
        AccessibilityHelper.removeStateChangeListener(getContext(), m_accessibilityStateChangeListener);
    }

    @Override
    public void onPositionClickAction(PositionRecord positionRecord) {
        final ConnectionController ctrl = ConnectionController.getInstance();
        // All three must hold: conversion is enabled, the record has special status and it lacks
        // tag T.
        if (ctrl.getSubscriptionManager().isConversionEnabled() && positionRecord.isSpecialStatus() && !positionRecord.hasTagT()) {
            // Show currency conversion options bottom sheet dialog
            final ImpactConversionOptionsBottomSheetDialog bsdf = ImpactConversionOptionsBottomSheetDialog.newInstance(positionRecord.getTradingClass());
            bsdf.show(getChildFragmentManager(), "");
        } else {
            super.onPositionClickAction(positionRecord);
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Refresh the information when we return from the Background
        setupTappableColumnTooltipForInfoIcon();
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // A missing app bar is logged and setup continues.
        final AppBarLayout appBar = view.findViewById(R.id.appBarLayout);
        if (appBar != null) {
            UiHelper.disableAppBarDrag(appBar);
            appBar.setOutlineProvider(null);
        } else {
            logger().err("ImpactPortfolioFragment.onViewCreatedGuarded appBarLayout was not found");
        }

        // Must be found before setTableAdapter, which hands it to the adapter as its loading view.
        m_loadingText = view.findViewById(R.id.loading_text);
        initRecyclerView();
        final int maxH = AppConfig.instance.getPortfolioScreenMaxHeight();
        final int screenH = UiHelper.maxScreenDimension();
        // Compares the stored height with the current screen before the stored value is
        // overwritten, so the check sees the previous value.
        final boolean widhStateChanged = BaseUIUtil.isGreaterThanPercent(maxH, screenH);
        // Stored right after the comparison, so the next view creation compares against this
        // screen's height.
        AppConfig.instance.setPortfolioScreenMaxHeight(screenH);
        m_listTitle = new ListTitleHolder((ViewStub) view.findViewById(R.id.portfolio_list_title));
        final PortfolioFragmentSubscription portfolioSubscription = locateSubscription();
        // Null when no subscription is found, so the adapter then starts without a model.
        PortfolioTableModel tableModel = portfolioSubscription == null ? null : (PortfolioTableModel) portfolioSubscription.getPortfolioSubscription();
        // Only when the height check flags a change and a subscription exists are the current
        // order entry cleared and the reused model discarded.
        if (widhStateChanged && portfolioSubscription != null) {
            OrderEntryFragment.setCurrent(null);
            tableModel = null;
        }

        // While the connection is not ready, the portfolio table layout is loaded from the
        // registry.
        if (!ConnectionClient.getInstance().isReady()) {
            TableLayoutRegistry.getPortfolioLayout().load();
        }
        setTableAdapter(tableModel);
        OneWayScrollPaceableRecyclerView rv = getRecyclerView();
        if (rv != null) {
            rv.allowHorizontalScroll(false);
            // Both scroll listeners and the row click listener are attached only when the recycler
            // view exists.
            rv.addOnScrollListener(new RegularScrollListener());
            rv.setOnRowClickListener(m_listItemClick);
            // Each scroll change lets a launchpad host shrink or expand its floating button; other
            // hosts are ignored.
            rv.setOnScrollChangeListener((rv1, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                FragmentActivity activity = getActivity();
                if (activity instanceof TradeLaunchpadActivity) {
                    ((TradeLaunchpadActivity) activity).shrinkExpandFab(rv1);
                }
            });
            AccessibilityHelper.setDefaultAccessibilityDelegate(rv);
        } else {
            logger().warning(".onViewCreatedGuarded recyclerView is not initialized");
        }
    }

    @Override
    public void onViewportPositionChanged(int firstViewPortPosition) {
        FixedColumnTableLayoutManager lm = (FixedColumnTableLayoutManager) getRecyclerView().getLayoutManager();
        // Reports the move as not caused by a list scroll; the layout manager must be a
        // FixedColumnTableLayoutManager or the cast fails.
        onViewportPositionChanged(false, firstViewPortPosition, lm.getLeftFixedColumnWidth());
    }

    private void onViewportPositionChanged(boolean listScrolled, int firstViewPortPosition, int leftFixedColumnWidth) {
        // Passes the first visible position and the scroll flag to the adapter's viewport model.
        m_adapter.getViewportModel().setViewport(firstViewPortPosition, listScrolled);
    }
}
