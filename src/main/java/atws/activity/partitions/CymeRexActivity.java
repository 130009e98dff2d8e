/*
 * Adapts a partitioned portfolio table to a RecyclerView, where section and subsection rows can
 * expand and collapse with an animation and position, cash, leg, pie, wizard and header rows are
 * shown under them. Each PartitionRow's type is mapped to a numeric view type, and
 * onCreateViewHolder and the fixed-cell factories build the matching holder and layout for it.
 * Expand and collapse requests pass through onAnimateRefresh or onRowClick2, which update the
 * CymeRexTableModel, run a PartitionRowsAnimation on the shared recyclerView and then rebuild the
 * model's list of expandable row indices. setRecyclerView must be called before any of these
 * methods that touch recyclerView, and the constructor wires the subscription into the model
 * before the saved sort is applied.
 */
package atws.activity.partitions;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import androidx.recyclerview.widget.RecyclerView;

import atws.activity.portfolio.BasePortfolioAdapter;
import atws.activity.portfolio.PortfolioSubscriptionHost;
import atws.activity.portfolio.PortfolioView;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateHost;
import atws.shared.activity.partitions.CymeRexRowType;
import atws.shared.persistent.AppConfig;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter.CellsViewHolder;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter.DualSectionHolder;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter.HeaderRowHolder;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter.RowViewHolder;
import atws.shared.ui.table.TableLayoutRegistry;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.ExpanderRow;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.FixedColumnTableModelAdapter;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.RecordRowHolder;
import atws.shared.ui.table.RowExpander;
import atws.shared.ui.table.TableDataModel;
import atws.shared.util.BaseUIUtil;

import control.AllowedFeatures;
import control.ConnectionController;

import app.items.InstrumentItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import model2.ColumnModelBase;

import app.partitioned.PartitionRow;
import app.partitioned.PartitionRowsAnimation;

import cymerex.PartitionedRowHolder;
import cymerex.CymeRexTableModel;
import cymerex.SubsectionViewHolder;

import portfolio.PositionRecord;

import app.portfolio.rows.AccountPartitionViewHolder;
import portfoliorows.CashHeaderRowHolder;
import portfoliorows.CashRowHolder;
import portfoliorows.PortfolioCellHolder;

import app.resources2.ResourceStrings;

import tables.TableHelper;

import text.StringUtils;

import uportfolio.UPortfolioType;

import utils.LogUtils;
import utils.Logger;

/**
 * Subclasses supply the data model, the subscription and the FAQ header text through the abstract
 * methods.
 */
public abstract class CymeRexActivity extends BasePortfolioAdapter {

    public static final Logger LOG = new Logger("PPA: ");

    /**
     * Each layout constant is picked once, when the class loads, from the impact-build flag, so
     * every adapter in one process uses the same set of layouts.
     */
    public static final int SECTION_ROW_LAYOUT = AllowedFeatures.isImpactBuild() ? R.layout.impact_partition_portfolio_section_row : R.layout.partitioned_portfolio_section_row;
    public static final int SUBSECTION_ROW_LAYOUT = AllowedFeatures.isImpactBuild() ? R.layout.impact_partition_portfolio_subsection_row : R.layout.partitioned_portfolio_subsection_row;
    public static final int POSITION_ROW_LAYOUT = AllowedFeatures.isImpactBuild() ? R.layout.impact_partitioned_portfolio_row : R.layout.partitioned_portfolio_position_row_new;
    public static final int CASH_ROW_LAYOUT = AllowedFeatures.isImpactBuild() ? R.layout.impact_partition_portfolio_cash_row : R.layout.partitioned_portfolio_cash_row;
    public static final int HEADER_ROW_LAYOUT = AllowedFeatures.isImpactBuild() ? R.layout.impact_partitioned_portfolio_header_row : R.layout.partitioned_portfolio_header_row;

    /**
     * Shared by the animation, click and expandable-row code, which read it without a null check,
     * so it has to be set through setRecyclerView first.
     */
    public OneWayScrollPaceableRecyclerView recyclerView;

    public abstract CymeRexTableModel createDataModel(int viewportRows, CymeRexActivity adapter);

    public abstract String getFaqHeader();

    public abstract PortfolioSubscriptionHost createSubscription(CymeRexTableModel model, BaseSubscription.SubscriptionKey key);

    /**
     * Reuses the subscription the view already holds and only creates one when that is null. It
     * then sets it as the presenter and gives it to the model before applySavedSort, so sorting
     * runs with the subscription in place.
     */
    public CymeRexActivity(PortfolioView sub, CymeRexTableModel presenter) {
        super(sub, AppConfig.INSTANCE.isFxPortfolio() ? UPortfolioType.COMMON_FOREX : UPortfolioType.COMMON, presenter, POSITION_ROW_LAYOUT, -1, AllowedFeatures.isImpactBuild() ? R.layout.impact_table_header_row : R.layout.table_header_row, TableLayoutRegistry.getCymeRexLayout());
        PortfolioSubscriptionHost mainSubscription = sub.getBasePortfolioSubscription();
        if (mainSubscription == null) {
            mainSubscription = createSubscription(getModel4(), sub.createSubscriptionKey());
        }

        setPresenter(mainSubscription);
        getModel4().setSubscription(mainSubscription);
        applySavedSort();
    }

    /**
     * Returns the view's current animation only when it is a PartitionRowsAnimation, and null when
     * there is none or it is of another kind.
     */
    public static PartitionRowsAnimation getRowAnimation(View view) {
        Animation animation = view.getAnimation();
        if (animation instanceof PartitionRowsAnimation) {
            return (PartitionRowsAnimation) animation;
        }
        return null;
    }

    /**
     * True only while a partition animation is attached and has not ended, so a finished animation
     * left on the view does not block clicks.
     */
    public static boolean isAnimating(View view) {
        PartitionRowsAnimation animation = getRowAnimation(view);
        boolean isRunning = animation != null && !animation.hasEnded();
        return isRunning;
    }

    public void cleanup() {
        Application2.release();
    }

    public void setRecyclerView(OneWayScrollPaceableRecyclerView rv) {
        recyclerView = rv;
    }

    /**
     * Binds the cell to the row first and then returns it as a one-element list, which is the form
     * createFixedCells hands back.
     */
    public final List wrapWithRow(View row, int viewType, ColumnCell holder) {
        bindCell(row, viewType, holder);
        List rows = new ArrayList();
        rows.add(holder);
        return rows;
    }

    /**
     * Rebuilds the model's list of indices for section or subsection rows that directly precede a
     * non-section row. For example, types [SECTION, POSITION, SECTION, SUBSECTION, CASH] give [0,
     * 3]: index 2 is skipped because a SUBSECTION follows it, and the last row never counts
     * because nothing follows it.
     */
    public void refreshExpandableRows() {
        // indices of section/subsection rows that are directly followed by a non-section row
        List<Integer> expandableRows = new ArrayList<>();
        List<PartitionRow> rows = getDisplayedRows();
        for (int i = 0; i < rows.size(); i++) {
            PartitionRow row = rows.get(i);
            if (row.getRowType() == CymeRexRowType.SUBSECTION || row.getRowType() == CymeRexRowType.SECTION) {
                if (i < rows.size() - 1) {
                    PartitionRow nextRow = rows.get(i + 1);
                    if (nextRow.getRowType() != CymeRexRowType.SECTION && nextRow.getRowType() != CymeRexRowType.SUBSECTION) {
                        expandableRows.add(i);
                    }
                }
            }
        }
        // needRefresh ends up true only when the stored list exists, has the same size and is
        // equal element by element. That case returns early without touching the layout.
        boolean needRefresh = false;
        List currentRows = getModel4().getRows();
        if (currentRows != null && expandableRows.size() == currentRows.size()) {
            needRefresh = true;
        }
        if (currentRows == null || expandableRows.size() != currentRows.size()) {
            needRefresh = false;
        } else {
            for (int i = 0; i < currentRows.size(); i++) {
                if (!Objects.equals(currentRows.get(i), expandableRows.get(i))) {
                    needRefresh = false;
                    break;
                }
            }
        }

        // the stored rows already match: nothing to update
        if (needRefresh) {
            return;
        }

        // The layout is invalidated only when the list really changed, and only if the recycler
        // view uses the fixed-column layout manager.
        getModel4().setRows(expandableRows);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof FixedColumnTableLayoutManager) {
            ((FixedColumnTableLayoutManager) layoutManager).invalidateLayout();
        }
    }

    @Override
    public int getDefaultPadding() {
        // Impact builds use the general gap for padding, and other builds keep the inherited
        // value.
        return AllowedFeatures.isImpactBuild() ? getGapSize() : super.getDefaultPadding();
    }

    @Override
    public int getRowViewType(ColumnModelBase row) {
        return getPartitionRowViewType((PartitionRow) row);
    }

    @Override
    public void onAnimateRefresh(final boolean expand, final int index, final Runnable onFinish) {
        LogUtils.log("PPA animateExpand(expand=" + expand + "; index=" + index + ")", true);
        int count = getItemCount();
        if (index < 0 || index >= count) {
            LogUtils.err("animateExpand(index=" + index + ") invalid index. rowsCount=" + count);
            return;
        }
        PartitionRow row = (PartitionRow) getSortedRow(index);
        boolean debug = ConnectionController.isExtLogEnabled();
        if (debug) {
            LogUtils.debug(" got row: " + row);
        }
        String rowId = row.getRowId();
        CymeRexTableModel model = getModel4();
        PartitionRowsAnimation animation = getRowAnimation(recyclerView);
        // If a partition animation is still running, whether for this row or another, it is
        // cancelled and the whole request is posted again through the model. The retried call then
        // finds no running animation and goes ahead, so two animations never overlap on the
        // recycler view.
        if (animation != null && !animation.hasEnded()) {
            String animationRowId = animation.getName();
            if (StringUtils.equals(animationRowId, rowId)) {
                if (debug) {
                    LogUtils.debug(" animation already running for this row. canceling");
                }
            } else {
                LogUtils.err("animation is running for another row. animationRowId=" + animationRowId + ", requested=" + rowId);
            }

            animation.cancel();

            model.postRunnable2(new Runnable() {
                @Override
                public void run() {
                    LogUtils.debug("restarting animateExpand(index=" + index + ")");
                    onAnimateRefresh(expand, index, onFinish);
                }
            });
            return;
        } else {
            if (debug) {
                LogUtils.debug(" no animation already running - fine");
            }
        }

        // The row is toggled before the animation is built, so updateRow sees the new expanded
        // state. The false flag separates this path from the click path, which passes true.
        model.toggleRowAt(index);
        animation = new PartitionRowsAnimation(rowId, recyclerView);
        model.updateRow(index, row, animation, false);
        // Finish callbacks run in the order they were added: the caller's onFinish first, then the
        // rebuild of the expandable-row indices.
        animation.addFinishCallback(onFinish);
        animation.addFinishCallback(new Runnable() {
            @Override
            public void run() {
                refreshExpandableRows();
            }
        });
        // When the update produced no rows to animate, the callbacks run at once, so onFinish and
        // the refresh still happen.
        if (animation.hasRows()) {
            recyclerView.startAnimation(animation);
        } else {
            animation.runFinishCallbacks();
        }
    }

    @Override
    public ColumnLayout getTableModelFor(int viewType) {
        // View type 14 (cash rows) gets the cash column layout. Types 11 and 12 (pie and wizard
        // rows) get no column layout at all.
        if (viewType == 14) {
            return TableLayoutRegistry.getCashLayout(true);
        }
        else if (viewType == 12 || viewType == 11) {
            return null;
        } else {
            return super.getTableModelFor(viewType);
        }
    }

    @Override
    public TableDataModel createDataModel(FixedColumnTableModelAdapter adapter) {
        // Sizes the model from the subscription's viewport row count and passes this adapter
        // through the subclass factory.
        PortfolioView sub = getPortfolioSubscription();
        int maxRows = sub.getViewportRowsCount();
        return createDataModel(maxRows, (CymeRexActivity) adapter);
    }

    @Override
    public int getExtraPadding() {
        return AllowedFeatures.isImpactBuild() ? getGapSize() : super.getExtraPadding();
    }

    @Override
    public RowExpander createExpandLogic() {
        return new PartitionedRowAdapter();
    }

    @Override
    public int getScreenWidth() {
        // Removes a gap on both sides. If the gap were 16 px and the inherited width 1080, the
        // result would be 1048. Outside impact builds the gap is 0, so the width is unchanged.
        int gap = getGapSize() * 2;
        return super.getScreenWidth() - gap;
    }

    @Override
    public RowViewHolder createFixedRow(View row, HeaderRowHolder header, CellsViewHolder cell, int viewType) {
        // Only impact builds get a dedicated holder for cash rows. Every other combination uses a
        // plain RowViewHolder.
        if (viewType == 14 && AllowedFeatures.isImpactBuild()) {
            return new CashRowHolder(this, row, header, cell);
        }
        return new RowViewHolder(row, header, cell);
    }

    @Override
    public RowViewHolder createRowHolder(int viewType, View row, HeaderRowHolder header) {
        // In impact builds the cash header row (type 15) gets its own holder with no cell holder.
        if (AllowedFeatures.isImpactBuild() && viewType == 15) {
            return new CashHeaderRowHolder(this, row, header, null);
        }
        return new RowViewHolder(row, header, null);
    }

    @Override
    public List createFixedCells(boolean header, View row, ColumnLayout layout, int viewType) {
        // Section rows (9) get an account-partition or partitioned holder depending on the build,
        // and subsection rows (10) get the holder from createCellHolder. Each is bound and wrapped
        // into a one-element list.
        switch (viewType) {
            case 9:
                return wrapWithRow(row, viewType, AllowedFeatures.isImpactBuild() ? new AccountPartitionViewHolder(row) : new PartitionedRowHolder(row));
            case 10:
                ColumnCell subsectionHolder = createCellHolder(row);
                return wrapWithRow(row, viewType, subsectionHolder);
            default:
                return super.createFixedCells(header, row, layout, viewType);
        }
    }

    /**
     * Builds a holder for a section or subsection row. It looks up the column layout for the type,
     * inflates without attaching to the parent (RecyclerView attaches the view itself), creates
     * the fixed cells as header cells and builds a DualSectionHolder sized to the cell width, then
     * combines them in an ExpandableRowHolder.
     */
    public ExpandableRowHolder createSectionViewHolder(ViewGroup parent, int type, int layoutId) {
        ColumnLayout layout = getTableModelFor(type);
        View row = inflater.inflate(layoutId, parent, false);

        List fixedCells = createFixedCells(true, row, layout, type);
        int cellWidth = getCellWidth();
        DualSectionHolder sectionHolder = createRowHelper(layout, row, cellWidth);
        HeaderRowHolder holder = createRowHolder(row, fixedCells, false);
        return createExpandableHolder(row, sectionHolder, holder);
    }

    public DualSectionHolder createRowHelper(ColumnLayout layout, View row, int cellWidth) {
        return new DualSectionHolder(row, layout, cellWidth);
    }

    @Override
    public void destroy() {
        super.destroy();
        // The model is destroyed after the base adapter has finished its own teardown.
        getModel4().destroy();
    }

    @Override
    public TableHelper createTableHelper(Context context) {
        return new TableHelper(context, this, false);
    }

    public ColumnCell createCellHolder(View row) {
        ColumnCell subsectionHolder = AllowedFeatures.isImpactBuild() ? new PortfolioCellHolder(row) : new SubsectionViewHolder(row);
        return subsectionHolder;
    }

    /**
     * Maps each partition view type from getPartitionRowViewType to its row layout. Cash rows (14)
     * in impact builds go through the fixed-row path with the cash column layout. Header rows 15
     * and 18 share one layout, but only 15 carries an FAQ header and string. Unknown types fall
     * back to the base adapter.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        switch (type) {
            case 9:
                return createSectionViewHolder(parent, type, SECTION_ROW_LAYOUT);
            case 10:
                return createSectionViewHolder(parent, type, SUBSECTION_ROW_LAYOUT);
            case 11:
                return createRowViewHolder(parent, type, R.layout.partitioned_portfolio_pie_row);
            case 12:
                return createRowViewHolder(parent, type, R.layout.partitioned_portfolio_wizard_row);
            case 13:
                return createRowViewHolder(parent, type, R.layout.expander_leg_row);
            case 14:
                return AllowedFeatures.isImpactBuild() ? createFixedRowHolder(inflateLayout(CASH_ROW_LAYOUT, parent), getTableModelFor(type), type) : createRowViewHolder(parent, type, CASH_ROW_LAYOUT);
            case 15:
                return createRowViewHolderWithFaq(parent, type, HEADER_ROW_LAYOUT, true, getFaqHeader(), R.string.CONVERT_CURRENCY_FAQ_HEADER);
            case 18:
                return createRowViewHolderWithFaq(parent, type, HEADER_ROW_LAYOUT, true, null, 0);
            default:
                return super.onCreateViewHolder(parent, type);
        }
    }

    public void scheduleViewportSync(final boolean forced) {
        // Posts the sync to the UI thread, so it is safe to call from other threads. The sync is
        // skipped if the view has been detached by the time the task runs.
        runOnUi(() -> syncViewport(forced));
    }

    @Override
    public boolean hasHeaderRow() {
        return false;
    }

    @Override
    public int getCellWidth() {
        // Each cell loses two gaps, matching the narrower screen width used in impact builds.
        return super.getCellWidth() - getGapSize() * 2;
    }

    public PortfolioView getPortfolioSubscription() {
        return (PortfolioView) getActivityModel();
    }

    /**
     * Position rows map to 3 in impact builds and to 4 otherwise. Every other known type has a
     * fixed number, and onCreateViewHolder, getTableModelFor and createFixedCells switch on the
     * same numbers, so changing one means changing them all.
     */
    public int getPartitionRowViewType(PartitionRow row) {
        CymeRexRowType type = row.getRowType();
        switch (type) {
            case POSITION:
                return AllowedFeatures.isImpactBuild() ? 3 : 4;
            case SECTION:
                return 9;
            case SUBSECTION:
                return 10;
            case PIE:
                return 11;
            case WIZARD:
                return 12;
            case LEG:
                return 13;
            case CASH:
                return 14;
            case CASH_HEADER_ROW:
                return 15;
            case METALS_HEADER_ROW:
                return 18;
            default:
                return super.getRowViewType(row);
        }
    }

    public final void syncViewport(final boolean forced) {
        if (isViewAttached()) {
            PortfolioView sub = getPortfolioSubscription();
            sub.viewportSynch(forced);
        }
    }

    public ExpandableRowHolder createExpandableHolder(View row, DualSectionHolder sectionHolder, HeaderRowHolder holder) {
        return new ExpandableRowHolder(row, holder, sectionHolder);
    }

    /**
     * Ignores the click while a partition animation runs on the recycler view, or while the model
     * reports that it has rows.
     */
    public void onRowClick2(int which) {
        if (isAnimating(recyclerView)) {
            LogUtils.debug(" click on row index=" + which + " ignoring since haveRunningAnimation");
            return;
        }
        if (getModel4().hasRows()) {
            LogUtils.debug(" click on row index=" + which + " ignoring since animating");
            return;
        }

        PartitionRow row = (PartitionRow) getSortedRow(which);
        LogUtils.logEvent(" click on row(index=" + which + "): " + row);
        // Excluded instruments are not expanded and not forwarded as position clicks.
        if (InstrumentItem.isExcluded(row)) {
            return;
        }
        String id = row.getRowId();
        PartitionRowsAnimation animation = new PartitionRowsAnimation(id, recyclerView);
        // Unlike onAnimateRefresh, this path does not toggle the row first and passes true to
        // updateRow. As there, the expandable-row indices are rebuilt when the animation finishes.
        getModel4().updateRow(which, row, animation, true);
        animation.addFinishCallback(new Runnable() {
            @Override
            public void run() {
                refreshExpandableRows();
            }
        });
        // A row that carries a position record is also reported to the subscription as a position
        // click, before the animation starts.
        PositionRecord rec = row.getPositionRecord();
        if (rec != null) {
            getPortfolioSubscription().onPositionItemClick(which, row, rec);
        }
        if (animation.hasRows()) {
            recyclerView.startAnimation(animation);
        } else {
            animation.runFinishCallbacks();
        }
    }

    public int getGapSize() {
        // Returns 0 outside impact builds, so every width and padding calculation that subtracts
        // or adds the gap leaves the inherited values unchanged there.
        return AllowedFeatures.isImpactBuild() ? ResourceStrings.getDimensionPixels(R.dimen.general_gap) : 0;
    }

    @Override
    public List getExtraRows() {
        // The extra rows the base adapter asks for are the expandable-row indices kept up to date
        // by refreshExpandableRows.
        return getModel4().getRows();
    }

    public CymeRexTableModel getModel4() {
        return getModel();
    }

    /** The model of the adapter is always the partitioned portfolio's. */
    @Override
    public CymeRexTableModel getModel() {
        return (CymeRexTableModel) super.getModel();
    }

    /**
     * Holder for section and subsection rows. It adds a DualSectionHolder that shows the expanded
     * part only when the row has children.
     */
    public class ExpandableRowHolder extends RowViewHolder {

        public final DualSectionHolder expandHelper;

        public ExpandableRowHolder(View itemView, HeaderRowHolder headerHolder, DualSectionHolder expandHelper) {
            super(itemView, headerHolder, null);
            this.expandHelper = expandHelper;
        }

        @Override
        public void bind(ColumnModelBase row1, int index) {
            bindRow((PartitionRow) row1, index);
        }

        /**
         * A section counts as expanded only when its title is not blank and it has children. A
         * subsection counts when its subsection info has children. Every other row type counts as
         * not expanded.
         */
        public final boolean isExpanded(final PartitionRow row) {
            CymeRexRowType type = row.getRowType();
            boolean res = false;
            if (CymeRexRowType.SECTION == type) {
                PartitionRow.RowInfo info = row.getRowInfo();
                if (LogUtils.isNotBlank(info.getTitle()) && info.hasChildren()) {
                    res = true;
                }
            } else if (CymeRexRowType.SUBSECTION == type) {
                res = row.getSubsectionInfo().hasChildren();
            }
            return res;
        }

        /**
         * The helper is unbound when the row is not expanded, so a recycled holder does not keep
         * the expanded content of the row it showed before.
         */
        public void bindRow(PartitionRow row, int index) {
            super.bind(row, index);
            if (isExpanded(row)) {
                expandHelper.bind(index);
            } else {
                expandHelper.unbind();
            }
        }
    }

    /**
     * Supplies the cell holders and callbacks for rows in the expanded area, keeping the model's
     * filter and the adapter's change notifications in step with expansion.
     */
    public class PartitionedRowAdapter extends RowExpander {

        /**
         * Only position rows get a record holder. Every other row type gets null.
         */
        public ColumnCell createPositionHolder(View cellView, PartitionRow basePartitionRow) {
            if (basePartitionRow.getRowType() == CymeRexRowType.POSITION) {
                return new RecordRowHolder(cellView);
            }
            return null;
        }

        public void onRowSelected(PartitionRow expanderRow) {
            showDetail((PartitionRow) expanderRow);
        }

        @Override
        public ColumnCell createCell(View cellView, int column) {
            // Column 4 gets a record holder that shows the legs label only when the row's expander
            // record has legs. The label is looked up in the cell's parent once, when the cell is
            // created, so cellView must already have a parent at that point.
            if (column == 4) {
                View legsLabel = ((ViewGroup) cellView.getParent()).findViewById(R.id.legs_label);
                return new RecordRowHolder(cellView) {
                    @Override
                    public void bind(ColumnModelBase row) {
                        super.bind(row);
                        boolean hasLegs = false;
                        ExpanderRow row1 = (ExpanderRow) row.getExpander();
                        if (row1 != null) {
                            hasLegs = row1.getRecord().getLegs().hasLegs();
                        }
                        BaseUIUtil.setVisibleOrGone(legsLabel, hasLegs);
                    }
                };
            } else if (column == 14 && !AllowedFeatures.isImpactBuild()) {
                return new PartitionedRowHolder(activity(), cellView);
            }

            return null;
        }

        @Override
        public ColumnCell createCellForRow(View cellView, ColumnModelBase row1) {
            return createPositionHolder(cellView, (PartitionRow) row1);
        }

        @Override
        public boolean expand(int index, List fixedCellHandlers) {
            // After the base expansion, the model filter is set to the current key name. The base
            // result is returned unchanged.
            boolean res = super.expand(index, fixedCellHandlers);
            getModel4().setFilter(getCurrentKeyName());
            return res;
        }

        @Override
        public void onRowUpdated(ColumnModelBase row) {
            // Any update to a row is handled like a selection and opens that row's detail.
            onRowSelected((PartitionRow) row);
        }

        @Override
        public StateHost getSubscription() {
            return getPresenter().getSubscriptionState();
        }

        @Override
        public void onExpansionChanged() {
            // Any change in expansion is reported to the adapter through notifyChange.
            notifyChange();
        }
    }
}
