/*
 * Base RecyclerView adapter for portfolio position tables. It turns sort requests from column
 * headers into portfolio filter updates on a queued-subscription model, picking server or local
 * sort keys by the subscription manager's server-sorting flag, and it restores the sort saved in
 * AppConfig. It can also add a footer row (view type 5) that shows a clarification banner for the
 * portfolio's positions, a brand label and a disclaimer link. Expanded rows are sent to the
 * hosting portfolio view as position clicks. Subclasses turn the footer on by overriding
 * supportsFooter.
 */
package atws.activity.portfolio;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;
import atws.shared.activity.base.ActivityHost;
import atws.shared.columnchooser.WebAppColumn;
import atws.shared.persistent.AppConfig;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.FixedColumnRowLayout;
import atws.shared.ui.table.FixedColumnTableModelAdapter;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TableDataModel;
import atws.shared.ui.table.UiHost;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.FaqUtils;

import app.theme.ClarificationUiLogic;

import column.WebColumnOptionData;

import combo.ComboLegs;

import control.AllowedFeatures;
import control.ConnectionController;

import crypto.ContractClarificationOrigin;

import app.items.InstrumentItem;

import java.util.List;

import model2.ColumnModelBase;

import portfolio.PositionRecord;

import app.resources2.ResourceStrings;

import app.portfolio.rows.SymbolHeaderRow;

import text.StringUtils;

import uportfolio.PortfolioFilter;
import uportfolio.UPortfolio;
import uportfolio.UPortfolioType;

import utils.Logger2;

public abstract class BasePortfolioAdapter extends FixedColumnTableModelAdapter {

    /**
     * Host that supplies the finish guard shown during slow sorts; it stays null until
     * setPresenter is called.
     */
    public PortfolioSubscriptionHost presenter;
    /**
     * Selects which UPortfolio the viewport model and the footer banner read, through
     * UPortfolio.forType.
     */
    public final UPortfolioType portfolioType;
    /**
     * Fixed at construction from supportsFooter; together with hasTrailingRow it decides whether
     * getItemCount adds the footer row.
     */
    public final boolean hasFooter;

    /**
     * Gates the FAQ icon click: the client filter must accept the tested object and customData
     * must be non-empty.
     */
    public static boolean isFaqApplicable(String customData, Object aBoolean) {
        return FaqUtils.clientAmFilter.test(aBoolean) && !StringUtils.isEmpty(customData);
    }

    public static void showFaqDialog(String customData, int resId, View v) {
        FaqUtils.openFaqWithResId(customData, resId);
    }

    /**
     * supportsFooter is called from here, so an override runs before the subclass's own field
     * initializers and must not depend on them.
     */
    public BasePortfolioAdapter(UiHost parent, UPortfolioType portfolioType, TableDataModel model, int headerLayoutId, int rowLayoutId, int expandedLayoutId, ColumnLayout layout) {
        super(parent, model, headerLayoutId, rowLayoutId, expandedLayoutId, layout);
        this.portfolioType = portfolioType;
        this.hasFooter = supportsFooter();
    }

    /**
     * Static accessor that the inner footer holder uses to reach the enclosing adapter's portfolio
     * type.
     */
    public static UPortfolioType portfolioTypeOf(BasePortfolioAdapter adapter) {
        return adapter.portfolioType;
    }

    /**
     * Every position counts as having a trailing row here, so the footer depends only on hasFooter
     * unless a subclass narrows this.
     */
    @Override
    public boolean hasTrailingRow(int i) {
        return true;
    }

    /**
     * Maps to view type 19 when a footer is enabled and the given item view type equals itemCount
     * minus 2; for example, with itemCount 12 an item view type of 10 becomes 19. onBindViewHolder
     * leaves type-19 holders unbound, and every other case defers to the superclass.
     */
    @Override
    public Integer getSpecialViewType(int itemViewType, int itemCount, int position) {
        if (hasFooter && hasTrailingRow(position) && itemViewType == itemCount - 2) {
            return 19;
        }
        return super.getSpecialViewType(itemViewType, itemCount, position);
    }

    @Override
    public int getScrollCellGroupId() {
        return R.id.row_scrollable;
    }

    /**
     * Handles a header sort request and reports whether the model accepted it. Symbol columns sort
     * by INSTRUMENT, the unrealized P&L column by UNREALIZED_PL, and web-app columns by the filter
     * decoded from their sort key. Symbol or P&L columns on a model that is not a
     * PortfolioQueuedSubscription, web columns with an empty key, and any other column log a
     * warning and return false. A web column on such a model returns false without a warning.
     */
    @Override
    public boolean matches(TableColumn tableColumn, Boolean ascending, boolean a, boolean b) {
        // The flag passed to handleUpdate is true only when ascending is non-null and false: null
        // gives false, true gives false, false gives true.
        boolean isAscending = ascending != null && !ascending;

        if (tableColumn instanceof PortfolioSymbolTable || tableColumn instanceof SymbolHeaderRow) {
            final TableDataModel model = getModel();
            if (model instanceof PortfolioQueuedSubscription) {
                return ((PortfolioQueuedSubscription) model).handleUpdate(PortfolioFilter.INSTRUMENT, isAscending, a, b);
            }
        } else if (tableColumn instanceof UnrealizedPnlColumn) {
            final TableDataModel model = getModel();
            if (model instanceof PortfolioQueuedSubscription) {
                return ((PortfolioQueuedSubscription) model).handleUpdate(PortfolioFilter.UNREALIZED_PL, isAscending, a, b);
            }
        } else if (tableColumn instanceof WebAppColumn) {
            final WebAppColumn column = (WebAppColumn) tableColumn;
            // An empty key means this column cannot sort, and control drops to the warning below.
            final String serverEncoded = columnSortKey(column);
            if (StringUtils.isNotEmpty(serverEncoded)) {
                boolean slowSorting = hasSlowSortingOption(column);
                PortfolioFilter type = PortfolioFilter.fromKey(serverEncoded);
                boolean sortRequested = false;
                final TableDataModel model = getModel();
                if (model instanceof PortfolioQueuedSubscription) {
                    sortRequested = ((PortfolioQueuedSubscription) model).handleUpdate(type, isAscending, a, b);
                }
                // Slow columns show the presenter's finish guard only when the sort was accepted,
                // which requires setPresenter to have been called first. The message is
                // REFRESHING_SORT when b is true and WAIT otherwise.
                if (sortRequested && slowSorting) {
                    ActivityHost.ActivityHandler configuration = getPresenter().getFinishGuard();
                    configuration.setMessage(ResourceStrings.getString(b ? R.string.REFRESHING_SORT : R.string.WAIT));
                    configuration.show();
                }
                return sortRequested;
            }
        }

        if (tableColumn == null) {
            Logger2.warn("Portfolio.onSort called with null column");
        } else {
            Logger2.warn("Portfolio doesn't support sorting by column with id=" + tableColumn.getKey() + " & Column Name=" + tableColumn.getTitle());
        }
        return false;
    }

    public RecyclerView.ViewHolder createRowViewHolder(ViewGroup parent, int viewType, int layoutId) {
        return createRowViewHolderWithFaq(parent, viewType, layoutId, false, null, 0);
    }

    /**
     * Inflates the row without attaching it to the parent. It wires the header FAQ icon to open
     * the FAQ for resId when isFaqApplicable passes, then builds a row binder and wraps it before
     * creating the holder. The lambdas capture customData and resId, so each holder keeps the
     * values it was created with.
     */
    public RecyclerView.ViewHolder createRowViewHolderWithFaq(ViewGroup parent, int viewType, int layoutId, boolean setAutoHeight, String customData, int resId) {
        ColumnLayout columnLayout = getTableModelFor(viewType);
        View rowView = inflater.inflate(layoutId, parent, false);

        FaqUtils.setClickListenerIf(
                rowView.findViewById(R.id.header_faq_icon),
                o -> isFaqApplicable(customData, o),
                v -> showFaqDialog(customData, resId, v)
        );

        BaseFixedColumnTableRowAdapter.RowBinder binder = createRowBinder(true, rowView, columnLayout, viewType);

        return createRowHolder(viewType, rowView, wrapRowBinder(rowView, binder, setAutoHeight));
    }

    /**
     * Only view type 5 is a footer, and onCreateViewHolder sends nothing else here; any other type
     * throws.
     */
    public RecyclerView.ViewHolder createFooterViewHolder(ViewGroup parent, int viewType) {
        if (viewType != 5) {
            throw new IllegalStateException("Footer view holder not supported with type " + viewType);
        }
        return wrapFooterView(inflater.inflate(R.layout.portfolio_recyclerview_empty_footer, parent, false));
    }

    /**
     * Subclasses can override this to supply another footer holder; by default the standard
     * portfolio footer is used.
     */
    public RecyclerView.ViewHolder wrapFooterView(View footerView) {
        return new PortfolioFooterHolder(footerView);
    }

    /**
     * Finds the header column for a saved sort type. When the server-sorting flag reads true, the
     * filter is converted to its server sort type and looked up by that key. Otherwise only
     * INSTRUMENT and UNREALIZED_PL map to the columns with those ids, and any other type yields
     * null.
     */
    public final TableColumn columnForSortType(PortfolioFilter type) {
        final String serverSortingFlag = ConnectionController.getInstance().getSubscriptionManager().getServerSortingFlag();
        if (Logger2.getBoolean(serverSortingFlag, false)) {
            String id = PortfolioFilter.toServerSortType(type).getKey();
            return getTableModel().findColumn(id);
        } else {
            TableColumn column = null;
            String id = type.getKey();
            if (PortfolioFilter.INSTRUMENT.getKey().equals(id)) {
                column = getTableModel().findColumn("INSTRUMENT");
            } else if (PortfolioFilter.UNREALIZED_PL.getKey().equals(id)) {
                column = getTableModel().findColumn("UNREALIZED_PL");
            }
            return column;
        }
    }

    /**
     * Restores the sort kept in AppConfig. AppConfig stores a descending flag, so ascending is its
     * negation. If no column matches the saved type, the current sort is left unchanged.
     */
    public void applySavedSort() {
        final TableColumn column = columnForSortType(AppConfig.instance.getPortfolioSortType());
        if (column != null) {
            boolean isAsc = !AppConfig.instance.isPortfolioSortDescending();
            boolean isAbs = AppConfig.instance.isPortfolioSortAbs();
            sortModel.setSortColumn(column, isAsc, isAbs);
        }
    }

    /**
     * Re-sorts with the sort model's current settings; the fragment's adapter extends this to
     * notify its pull-down controller.
     */
    public void onSortingToggled(boolean ascending) {
        sortModel.resort();
    }


    /**
     * Reads the same server-sorting flag as columnForSortType, so header sorts and restored sorts
     * use one key scheme: the server key when the flag reads true, the local key otherwise.
     */
    public String columnSortKey(WebAppColumn tableColumn) {
        String serverSortingFlag = ConnectionController.getInstance().getSubscriptionManager().getServerSortingFlag();
        return Logger2.getBoolean(serverSortingFlag, false) ? tableColumn.serverSortKey() : tableColumn.localSortKey();
    }

    /**
     * True as soon as any option in the column's metadata has type SLOW_SORTING; a null column, or
     * one with no options, gives false.
     */
    public boolean hasSlowSortingOption(WebAppColumn column) {
        if (column != null) {
            for (WebColumnOptionData option : (List<WebColumnOptionData>) column.getMetaData().getOptions()) {
                if (option.getType() == WebColumnOptionData.Type.SLOW_SORTING) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * viewType is available to subclasses that build different holders per type; the default
     * builds one kind for all.
     */
    public BaseFixedColumnTableRowAdapter.RowViewHolder createRowHolder(int viewType, View rowView, BaseFixedColumnTableRowAdapter.HeaderRowHolder binder) {
        return new BaseFixedColumnTableRowAdapter.RowViewHolder(rowView, binder, null);
    }

    /**
     * Opens details for the row's position through the host, which must be a PortfolioView. Rows
     * without a position are ignored, and other hosts only log an error.
     */
    public void openLegDetails(InstrumentItem baseInstrumentItem) {
        final PositionRecord position = baseInstrumentItem.getDetails();
        if (position != null) {
            final UiHost context = getHostProvider();
            if (context instanceof PortfolioView) {
                ((PortfolioView) context).onPositionClickAction(position);
            } else {
                Logger2.err("Failed to open contract details for leg. Context is not instance of IBasePortfolioTableContext");
            }
        }
    }

    public void setPresenter(PortfolioSubscriptionHost host) {
        presenter = host;
    }

    public PortfolioSubscriptionHost getPresenter() {
        return presenter;
    }

    /** The pull-down (pull to refresh the sort) controller of the fragment that hosts this table; null when it has none. */
    public PortfolioPullToRefresh getRefreshHandler() {
        UiHost host = getHostProvider();
        if (host instanceof PortfolioFragment) {
            return PortfolioFragment.pullDownAdapterOf((PortfolioFragment) host);
        }
        // Any other host type, or a null host, gives null.
        return host instanceof atws.activity.partitions.CymeRexFragment ? atws.activity.partitions.CymeRexFragment.pullDownAdapterOf((atws.activity.partitions.CymeRexFragment) host) : null;
    }

    /** The portfolio of the table's type, whose requested rows follow the table's viewport. */
    public UPortfolio getViewportModel() {
        return UPortfolio.forType(portfolioType);
    }

    /**
     * Expanding a row opens its leg details; the row item must be an InstrumentItem or the cast
     * fails.
     */
    @Override
    public void onRowExpanded(ColumnModelBase rowItem) {
        openLegDetails((InstrumentItem) rowItem);
    }

    /**
     * Adds one footer slot after the data rows when hasFooter is set and hasTrailingRow accepts
     * the row count; for example, a superclass count of 7 becomes 8 with a footer.
     */
    @Override
    public int getItemCount() {
        return super.getItemCount() + (hasFooter && hasTrailingRow(getRows().size()) ? 1 : 0);
    }

    /**
     * Returns false by default, so there is no footer; subclasses return true to add one. It is
     * read once, in the constructor.
     */
    public boolean supportsFooter() {
        return false;
    }

    /**
     * Footer holders bind themselves, type-19 holders are left as they are, and every other type
     * binds through the superclass.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == 5) {
            ((BaseFooterHolder) holder).bindFooter();
        } else if (holder.getItemViewType() == 19) {
            return;
        } else {
             super.onBindViewHolder(holder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 5) {
            return createFooterViewHolder(parent, viewType);
        } else {
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    /**
     * Attachable holders are notified before the superclass handles the attach.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof BasePortfolioFragment.AttachableHolder) {
            ((BasePortfolioFragment.AttachableHolder) holder).onAttached();
        }
        super.onViewAttachedToWindow(holder);
    }

    /**
     * With combo legs enabled, leg rows use the portfolio leg layouts for both the fixed and the
     * scrollable part; otherwise the superclass layouts are used.
     */
    @Override
    public int getLegFixedRowLayout() {
        return ComboLegs.isEnabled() ? R.layout.leg_row_layout_fixed : super.getLegFixedRowLayout();
    }

    @Override
    public int getLegScrollableRowLayout() {
        return ComboLegs.isEnabled() ? R.layout.leg_row_layout_scrollable : super.getLegScrollableRowLayout();
    }

    /**
     * Footer holders bind from adapter state rather than from a row, so bindFooter takes no
     * position.
     */
    public abstract class BaseFooterHolder extends RecyclerView.ViewHolder {
        public BaseFooterHolder(View itemView) {
            super(itemView);
        }

        public abstract void bindFooter();
    }

    public class PortfolioFooterHolder extends BaseFooterHolder {
        public final ClarificationUiLogic clarificationBanner;
        public final View brandLabel;
        public final TextView disclaimerLink;
        public final View m_fabPlaceholder;

        public PortfolioFooterHolder(View itemView) {
            this(itemView, true);
        }

        /**
         * The root view must be a FixedColumnRowLayout, because it is cast to make the footer
         * unselectable. With enabled false no banner is created, and bindFooter skips it.
         */
        public PortfolioFooterHolder(View itemView, boolean enabled) {
            super(itemView);
            m_fabPlaceholder = itemView.findViewById(R.id.fab_placeholder);
            ((FixedColumnRowLayout) itemView).setSelectable(false);
            clarificationBanner = enabled ? new ClarificationUiLogic(itemView, -1) : null;
            brandLabel = itemView.findViewById(R.id.brandLabel);
            disclaimerLink = (TextView) itemView.findViewById(R.id.disclaimer_link);
        }

        /**
         * Refreshes the footer on each bind. The banner gets the contract ids of the non-null
         * positions of this adapter's portfolio type. When there is no portfolio or no positions,
         * showAll is not called.
         */
        @Override
        public void bindFooter() {
            BaseUIUtil.showOrHide(m_fabPlaceholder, BaseUIUtil.isFabPlaceholderNeeded());
            if (clarificationBanner != null) {
                final UPortfolio portfolio = UPortfolio.forType(portfolioTypeOf(BasePortfolioAdapter.this));
                if (portfolio != null) {
                    final List<PositionRecord> positions = portfolio.getPositions();
                    if (!positions.isEmpty()) {
                        // each position's clarification, by its contract's conid
                        clarificationBanner.showAll(positions.stream().filter(java.util.Objects::nonNull).map(PositionRecord::getConid).collect(java.util.stream.Collectors.toList()), ContractClarificationOrigin.POSITION);
                    }
                }
            }
            // The brand label shows only in impact builds that are not debug builds.
            BaseUIUtil.showOrHide(brandLabel, AllowedFeatures.isImpactBuild() && !ConnectionController.isDebugBuild());
            BaseUIUtil.setupDisclaimerLink(disclaimerLink, null);
        }
    }
}
