/*
 * Fragment for the regular portfolio positions table. When its view is created, it builds a
 * PortfolioTable adapter, reusing the table model of an existing subscription unless the screen's
 * largest dimension changed enough. It then wires scrolling, row clicks and a pull-to-refresh
 * controller. The adapter's collapsible section header and sort toggles delegate to that
 * controller, and viewport changes go to the adapter's UPortfolio so the requested rows follow
 * scrolling. It also supplies the page's configuration items and sends clicks on non-base-currency
 * cash positions to a convert-or-close sheet.
 */
package atws.activity.portfolio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import atws.activity.base.BaseActivity;
import atws.activity.fxconversion.ConvertOrCloseCurrencyBottomSheetFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.config.ConfigUpdateCallback;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.persistent.AppConfig;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.TableController;
import atws.shared.ui.table.TableLayoutRegistry;
import atws.shared.util.BaseUIUtil;

import app.bridge.ConnectionClient;
import app.bridge.SubscriptionKeys;
import combo.ComboLegs;
import db.ConfigDispatcher;
import db.ConfigParams;
import app.root.UiHelper;
import app.items.InstrumentItem;
import app.items.PortfolioRowItem;
import app.resources2.ResourceStrings;

import java.util.List;

import org.json.JSONException;

import portfolio.PositionRecord;

import uportfolio.UPortfolioType;

public class PortfolioFragment extends BaseRegularPortfolioFragment<PortfolioFragmentSubscription> {

    /**
     * Created in setTableAdapter; null before the view is created.
     */
    private PortfolioTable m_adapter;
    /**
     * Assigned last in onViewCreatedGuarded. The adapter's section header and sort toggle read it,
     * so they rely on it existing by the time they run.
     */
    private PullDownController m_pullDownAdapter;
    private TextView m_loadingText;

    /**
     * Pull-to-refresh controller whose starting pending state mirrors the adapter's portfolio sort
     * state, and whose load also reloads the table.
     */
    public class PullDownController extends PortfolioPullToRefresh {
        public PullDownController(OneWayScrollPaceableRecyclerView view, SwipeRefreshLayout layout) {
            super(view, layout);
            // Reads the sort state only if the adapter already exists; with no adapter the
            // controller starts not pending. The inherited pending field and setPending receive
            // the same value.
            final boolean sortRefreshed;
            if (adapterOf(PortfolioFragment.this) != null) {
                sortRefreshed = adapterOf(PortfolioFragment.this).getPortfolioModel().getSortState().isPending();
                pending = sortRefreshed;
            } else {
                sortRefreshed = false;
            }
            setPending(sortRefreshed);
        }

        @Override public Activity getHostActivity() {
            return PortfolioFragment.this.getActivity();
        }

        /**
         * Runs the base load first, then reloads the table; this needs the adapter to be set.
         */
        @Override public void loadData() {
            super.loadData();
            adapterOf(PortfolioFragment.this).reload();
        }
    }

    @Override
    public int layoutResId() {
        return R.layout.portfolio_new;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    /**
     * Passes the last visible row from the layout manager along with the first visible position.
     */
    @Override
    public void onViewportPositionChanged(int positionStart) {
        onViewportPositionChanged(false, positionStart, ((FixedColumnTableLayoutManager) getRecyclerView().getLayoutManager()).findLastVisibleRow());
    }

    /**
     * The first extra becomes the table model only when it is a PortfolioTableModel; missing or
     * other extras give a subscription with a null model.
     */
    @Override
    public PortfolioFragmentSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... extras) {
        PortfolioTableModel tableModel = null;
        if (extras != null && extras.length > 0 && extras[0] instanceof PortfolioTableModel) {
            tableModel = (PortfolioTableModel) extras[0];
        }
        return new PortfolioFragmentSubscription(tableModel, key);
    }

    /**
     * A pending scroll-to-top request forces this one update and is then cleared, so it applies
     * only once. Without an adapter nothing is sent.
     */
    private void onViewportPositionChanged(boolean force, int posStart, int itemCount) {
        if (m_scrollToTopRequested) {
            m_scrollToTopRequested = false;
            force = true;
        }
        if (m_adapter != null) {
            m_adapter.getViewportModel().setViewport(posStart, force);
        }
    }

    public static PortfolioTable adapterOf(PortfolioFragment fragment) {
        return fragment.m_adapter;
    }

    public static PullDownController pullDownAdapterOf(PortfolioFragment fragment) {
        return fragment.m_pullDownAdapter;
    }

    /**
     * Builds the table adapter over the given model, which may be null, and attaches it to the
     * recycler view. The loading view is set before the recycler check, so a missing recycler view
     * throws after the adapter already exists.
     */
    private void setTableAdapter(PortfolioTableModel model) {
        m_adapter = new PortfolioTable(this, model) {
            // After the base re-sort, tells the pull-down controller that the sort has been
            // refreshed.
            @Override
            public void onSortingToggled(boolean ascending) {
                super.onSortingToggled(ascending);
                pullDownAdapterOf(PortfolioFragment.this).onSortRefreshed();
            }

            // The section header's title, row binding, toggle and expanded state all come from the
            // pull-down controller.
            @Override
            public BaseFixedColumnTableRowAdapter.DualSectionHolder createSectionHolder(View view, ColumnLayout layout, int layoutId) {
                return new BaseFixedColumnTableRowAdapter.CollapsibleSectionHolder(view, layout, layoutId) {
                    @Override
                    public String getTitle() {
                        return pullDownAdapterOf(PortfolioFragment.this).titleText();
                    }

                    @Override
                    public void bindRow(int layoutId) {
                        pullDownAdapterOf(PortfolioFragment.this).bindRow(layoutId);
                    }

                    @Override
                    public void toggle() {
                        pullDownAdapterOf(PortfolioFragment.this).toggle();
                    }

                    @Override
                    public boolean isExpanded() {
                        return pullDownAdapterOf(PortfolioFragment.this).isExpanded();
                    }
                };
            }

            // The table's subscription host comes from this fragment's getOrCreateSubscription for
            // the given model.
            @Override
            public PortfolioSubscriptionHost subscriptionFor(PortfolioTableModel model, BaseSubscription.SubscriptionKey key) {
                return PortfolioFragment.this.getOrCreateSubscription(model);
            }

            @Override
            public String getHeaderText() {
                return "atws_convert_currency";
            }
        };
        adapterOf(PortfolioFragment.this).setLoadingView(m_loadingText);
        OneWayScrollPaceableRecyclerView recyclerView = getRecyclerView();
        if (recyclerView == null) {
            throw new IllegalStateException("Can't set adapter to missed recycler view");
        }
        recyclerView.setAdapter(m_adapter);
    }

    @Override
    public TableController adapter() {
        return m_adapter;
    }

    /**
     * With an attached activity, builds the positions page items; the callback points the column
     * layout, reset and portfolio type changes at this fragment's layout and the adapter's model.
     * Without an activity the superclass list is returned.
     */
    @Override
    public List<PageConfigContext> configItemsList() {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            return PortfolioPages.POSITIONS.configItemsList(activity, new PortfolioPages.ConfigCallback() {
                @Override public ColumnLayout columnLayout() {
                    return PortfolioFragment.this.getColumnLayout();
                }

                @Override public void onReset() {
                    adapterOf(PortfolioFragment.this).getPortfolioModel().reset();
                }

                @Override public void onPortfolioTypeSelected(UPortfolioType type) {
                    adapterOf(PortfolioFragment.this).getPortfolioModel().setPortfolioType(type);
                }
            });
        }
        return super.configItemsList();
    }

    @Override
    public boolean configItemsPresent() {
        return true;
    }

    /**
     * Order matters here: the loading text and recycler view must exist before setTableAdapter,
     * and the pull-down controller is built last because its constructor reads the adapter's sort
     * state.
     */
    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        m_loadingText = (TextView) view.findViewById(R.id.loading_text);
        initRecyclerView();
        // The largest screen dimension is compared with the value stored last time, and the new
        // value is then saved. When BaseUIUtil.isGreaterThanPercent reports a change and a
        // subscription exists, the current subscription key is cleared and its model dropped, so
        // the table starts without the cached model.
        int oldHeight = AppConfig.instance.getPortfolioScreenMaxHeight();
        int maxHeight = UiHelper.maxScreenDimension();
        boolean landscapeChanged = BaseUIUtil.isGreaterThanPercent(oldHeight, maxHeight);
        AppConfig.instance.setPortfolioScreenMaxHeight(maxHeight);
        PortfolioFragmentSubscription presenterHost = (PortfolioFragmentSubscription) locateSubscription();
        PortfolioTableModel p = presenterHost == null ? null : (PortfolioTableModel) presenterHost.getPortfolioSubscription();
        if (landscapeChanged && presenterHost != null) {
            SubscriptionKeys.setCurrent(null);
            p = null;
        }
        // Before the connection is ready, the P&L columns of the portfolio layout are reset.
        if (!ConnectionClient.getInstance2().isReady()) {
            TableLayoutRegistry.getPortfolioLayout().resetPnlColumns();
        }
        setTableAdapter(p);
        OneWayScrollPaceableRecyclerView recyclerView = getRecyclerView();
        if (recyclerView != null) {
            recyclerView.addOnScrollListener(new BaseRegularPortfolioFragment.RegularScrollListener());
            recyclerView.setOnRowClickListener(m_listItemClick);
        } else {
            logger().err(".onViewCreatedGuarded can't init recycler view. View is absent");
        }
        m_pullDownAdapter = new PullDownController(recyclerView, getSwipeRefresh());
    }

    /**
     * Clicks at or beyond the row count are logged and dropped; for example, index 5 with 5 rows
     * is dropped. Excluded items are ignored. Other rows must be PortfolioRowItems and go to
     * onPositionItemClick with their position.
     */
    private final BaseFixedColumnTableRowAdapter.OnRowClickListener m_listItemClick = new BaseFixedColumnTableRowAdapter.OnRowClickListener() {
        @Override
        public void onClick(int rowIndex, RecyclerView.Adapter adapter) {
            int itemCount = adapterOf(PortfolioFragment.this).getRows().size();
            if (rowIndex < itemCount) {
                PortfolioRowItem item = (PortfolioRowItem) adapterOf(PortfolioFragment.this).getRowAt(rowIndex);
                if (InstrumentItem.isExcluded(item)) {
                    return;
                }
                PositionRecord position = item.getDetails();
                PortfolioFragment.this.onPositionItemClick(rowIndex, item, position);
            } else {
                PortfolioFragment.this.logger().err(".m_listItemClick.onRowClick ignored click on row num " + rowIndex + " since out of rows num=" + itemCount);
            }
        }
    };

    @Override
    public BasePortfolioTable regularPortfolioAdapter() {
        return m_adapter;
    }

    /**
     * Cash positions that are not in the base currency open the convert-or-close flow with the
     * fixed string below; all other positions use the default action.
     */
    @Override
    public void onPositionClickAction(PositionRecord position) {
        if (position.isCashPosition() && !position.isBaseCurrency()) {
            ConvertOrCloseCurrencyBottomSheetFragment.convertCurrencyOrShowDialog(getChildFragmentManager(), requireActivity(), "cls1pch", position);
        } else {
            super.onPositionClickAction(position);
        }
    }

    /**
     * Adds a combo-positions switch only when combo legs are enabled. The toggle flips the saved
     * flag, dispatches the new value under key "c", and runs the callback right after dispatch
     * without waiting for onUpdated, which does nothing.
     */
    public void setupComboPositionsConfigItem(BaseActivity activity, List<PageConfigContext> itemsList, Runnable callback) {
        if (ComboLegs.isEnabled()) {
            Runnable comboToggle = () -> {
                AppConfig.instance.setComboPositionsEnabled(!AppConfig.instance.isComboPositionsEnabled());
                ConfigParams extra = new ConfigParams();
                extra.putBoolean("c", AppConfig.instance.isComboPositionsEnabled());
                ConfigDispatcher.dispatch(extra, new ConfigUpdateCallback(extra, "setupComboPosEnable") {
                    @Override
                    public Activity activity() {
                        return activity;
                    }

                    @Override
                    public void onUpdated() {
                    }
                });
                callback.run();
            };
            // The switch starts at the currently saved value.
            itemsList.add(new PageConfigContext(ResourceStrings.getString(R.string.GROUP_COMBO_LEGS), PageConfigContext.PageConfigType.SWITCH, comboToggle, Boolean.valueOf(AppConfig.instance.isComboPositionsEnabled()), "DisplayComboPositions"));
        }
    }
}
