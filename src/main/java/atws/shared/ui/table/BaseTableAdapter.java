/*
 * Drives a ListView of table rows laid out by a ColumnLayout: rows come from getRows(), are
 * optionally sorted into cachedRows by the SortingModel and narrowed by a filter into
 * filteredRows, and getVisibleRows picks whichever applies. getView inflates a row, stores its
 * cell holders as the view tag with a LayoutVersionHolder first, and rebuilds them only when the
 * layout id or version no longer matches; refreshAll bumps that version. Header cells are inflated
 * separately and sized as a percentage of the table width plus an equal share of the leftover
 * screen width. Change notifications go through notifyChange, which refreshes at once when the row
 * count changes and otherwise paces refreshes with a Handler message, while a set view port drops
 * changes outside the shown range. Sort state lives in static maps shared by every adapter
 * instance.
 */
package atws.shared.ui.table;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import app.resources2.ResourceStrings;
import app.sort.SortingModel;
import atws.activity.base.ActivityHost;
import atws.shared.columnchooser.WebAppColumn;
import atws.shared.ui.component.PerformanceMonitor;
import atws.shared.util.AccessibilityHelper;
import atws.shared.util.BaseUIUtil;

import common.ExpandableItem;

import control.ConnectionController;

import model2.ColumnModelBase;

import resources.ColorIds;
import resources.DimenIds;
import resources.DimenRes;
import resources.DrawableIds;
import resources.LayoutIds;
import resources.ViewIds;

import text.Application2;
import text.StringUtils;

import utils.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Base adapter for table like views.
 */
public abstract class BaseTableAdapter extends BaseAdapter implements ColumnListener {

    /**
     * Taken from the host activity in the constructor; used for rows, body cells, header cells and
     * child rows alike.
     */
    public final LayoutInflater inflater;

    /**
     * Supplies the activity, UI-thread posting and header view lookup for everything below.
     */
    public final UiHost host;

    /**
     * Layout resource that getRowLayoutId returns for every row unless a subclass picks one per
     * row.
     */
    public final int rowLayoutId;

    /**
     * Its version is snapshotted into LayoutVersionHolder tags; refreshRows can increment it,
     * which makes every recycled row and the header rebuild on their next bind.
     */
    public final ColumnLayout layout;
    /**
     * Sorts rows in rebuildRowList and applySortingState and binds header cells to sorting in
     * buildHeaderCell.
     */
    public final SortingModel expandHelper;
    /**
     * Comes from createRowAdapter and may be null, in which case the constructor only warns;
     * isRowVisible, setExpandedRow, applySort and findRowFor call it with no null check.
     */
    public final RowExpander expandLogic;

    /**
     * Static, so one sort state per layoutKey is shared by all adapters; this map holds the column
     * key and savedSortAsc holds the matching Boolean under the same key.
     */
    public static final Map savedSortKeys = new HashMap<>();
    public static final Map savedSortAsc = new HashMap<>();

    /**
     * When non-null, getVisibleRows returns filteredRows, so applyFilter must have run after
     * setting it or the visible list is null.
     */
    public Predicate filter;

    /**
     * Rebuilt by applyFilter; stays null until the first filtered pass.
     */
    public List filteredRows;

    /**
     * Sorted snapshot of getRows(); when null, getSourceRows falls back to the unsorted getRows()
     * list.
     */
    public List cachedRows;

    public ListView listView;

    /**
     * Posted by notifyChange and run directly by the pacing handler when it catches up.
     */
    public Runnable updateRunnable = () ->
            refreshAndNotify();

    /**
     * When false, notifySingleRow refreshes the whole list instead of re-binding one visible row
     * view.
     */
    public static boolean singleRowUpdates = true;
    /**
     * While true, setPaceInterval ignores every call, leaving paceInterval at its last value.
     */
    public static boolean paused;
    public static Application2 notifyTimer = new Application2();
    /**
     * Both timers and the miss counter are touched only while PerformanceMonitor.enabled is true.
     */
    public static Application2 singleRowTimer = new Application2();
    public static int singleRowMisses;

    /**
     * Same refresh as updateRunnable minus the log line; posted by redraw.
     */
    public Runnable redrawRunnable = () ->
            refreshNoLog();

    /**
     * Loaded once in the constructor and applied to the header container by findRowContainer.
     */
    public Drawable background = null;

    /**
     * Minus one means no view port, and then every change refreshes; otherwise both ends are
     * inclusive, so setViewPort(10, 5) accepts indexes 10 through 15.
     */
    public int viewPortStart = -1;
    public int viewPortEnd = -1;

    /**
     * Milliseconds between paced refreshes; zero makes notifyChange refresh on every call.
     */
    public long paceInterval = 0;

    /**
     * Starts at minus one so the first notifyChange always sees a changed count and refreshes
     * without pacing.
     */
    public int lastRowCount = -1;

    /**
     * Set when a change arrives while a paced message is pending; volatile because setRowsUpdated
     * and isPacePending may touch it from other threads.
     */
    public volatile boolean onRowsUpdated;

    /**
     * Built with a callback and no explicit Looper, so it binds to the constructing thread's
     * looper; the adapter must therefore be created on a looper thread. Message what 1 is the only
     * message this class sends.
     */
    public final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Read and clear before refreshing, so a change that lands during the refresh raises
            // the flag again instead of being lost.
            boolean needUpdate = onRowsUpdated;
            onRowsUpdated = false;

            // send paced update of changed rows once the handler isn't busy
            if (needUpdate) {
                // No new message is scheduled here, so the next notifyChange finds none pending,
                // refreshes immediately and starts a fresh interval.
                updateRunnable.run();
                onRowsUpdated();
                if (ConnectionController.isExtLogEnabled()) {
                    log("Table paced update executed", true);
                }
            }

            return true;
        }
    });

    /**
     * Throttle state for the cell-inflation log in inflateCells; only advanced while extended
     * logging is on.
     */
    public long lastLogTime = System.currentTimeMillis();
    public int inflatedCellCount = 0;

    /**
     * Wraps a plain activity in a UiHost; the ActivityHost overload below wraps a fragment host
     * the same way.
     */
    public BaseTableAdapter(Activity activity, int rowLayoutId, ColumnLayout layout) {
        this(new UiHost.ActivityUiHost(activity), rowLayoutId, layout);
    }

    public BaseTableAdapter(ActivityHost activityHost, int rowLayoutId, ColumnLayout layout) {
        this(new UiHost.FragmentUiHost(activityHost), rowLayoutId, layout);
    }

    public BaseTableAdapter(UiHost host, int rowLayoutId, ColumnLayout layout) {
        super();
        this.host = host;
        this.rowLayoutId = rowLayoutId;
        this.layout = layout;
        Activity activity = host.activity();
        // The inflater comes from the host activity, so views inherit that activity's theme.
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Overrides of createRowAdapter and createExpandHelper run inside this constructor, before
        // a subclass's own field initializers, so they must not depend on subclass fields.
        expandLogic = createRowAdapter();
        if (expandLogic == null) {
            Logger2.warning("m_expandLogic == null is deprecated! Please use TableExpandLogic.NULL instead of null.");
        }

        // createSortModel passes this half-built adapter to SortingModel.
        expandHelper = createExpandHelper(activity);
        background = AppCompatResources.getDrawable(host.activity(), DrawableIds.table_row_background);
    }

    /**
     * Rebuilds filteredRows from the source rows and returns true only when the visible count
     * changed or no filtered list existed yet; a new filter that keeps five rows out of five
     * different ones returns false. With no filter it does nothing and returns false.
     */
    public boolean applyFilter() {
        boolean filterChanged = false;

        if (filter != null) {
            List rows = new ArrayList();
            for (ColumnModelBase item : (List<ColumnModelBase>) getSourceRows()) {
                if (filter.test(item)) {
                    rows.add(item);
                }
            }

            filterChanged = filteredRows == null || filteredRows.size() != rows.size();
            filteredRows = rows;
        }

        return filterChanged;
    }

    @Override
    public int getItemViewType(int position) {
        // BaseAdapter reports one view type unless getViewTypeCount is overridden, so any non-zero
        // getRowViewType value needs that override too.
        ColumnModelBase item = getItem(position);
        return getRowViewType(item);
    }

    public int getRowViewType(ColumnModelBase item) {
        return 0;
    }

    /**
     * Linear scan of the visible rows; returns the first accepted index or minus one, like
     * findRow.
     */
    public int findPosition(ObjectFilter filter) {
        int result = -1;
        for (int i = 0; i < getVisibleRows().size(); i++) {
            ColumnModelBase row = (ColumnModelBase) getVisibleRows().get(i);
            if (filter.accept(row)) {
                result = i;
                break;
            }
        }
        return result;
    }

    public Activity activity() {
        return host.activity();
    }

    @Override
    public int getCount() {
        return getVisibleRows().size();
    }

    @Override
    public ColumnModelBase getItem(int position) {
        return ((ColumnModelBase) getVisibleRows().get(position));
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever rows are inserted, removed or
        // re-sorted.
        return position;
    }

    /**
     * Same test as isRowExpanded: asks the expander whether that position is expanded.
     */
    public boolean isRowVisible(int positionInList) {
        return expandLogic.expand(positionInList, getVisibleRows());
    }

    /**
     * Reuses convertView and its tagged holders when the layout id, version and row type still
     * match; otherwise it rebuilds the cells, then sets the row and expanded-content visibility
     * and binds every holder to the row model.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ColumnModelBase rowModel = getItem(position);

        // Both checks are computed before the try block so the catch handler can log them.
        boolean layoutVerNotMatched = convertView != null && isLayoutMismatch(rowModel, convertView);
        boolean rowTypeNotMatched = convertView != null && isRowTypeMismatch(rowModel, convertView);
        ArrayList holders = convertView == null ? null : (ArrayList) convertView.getTag();

        try {
            View rowView = convertView;
            ArrayList rowHolders = holders;

            // create and add new cell views
            if (convertView == null || layoutVerNotMatched || rowTypeNotMatched) {
                // A version change with the same row type keeps the row view and clears only its
                // cells container; any other case inflates a new row view.
                if (layoutVerNotMatched && !rowTypeNotMatched) {
                    ViewGroup container = (ViewGroup) convertView.findViewById(ViewIds.cells_container);
                    if (container != null) {
                        container.removeAllViews();
                    }
                } else {
                    rowView = inflater.inflate(getRowLayoutId(rowModel), parent, false);
                }

                // The new holder list replaces the tag, so the next recycle check compares against
                // the layout as it is now.
                rowHolders = createRowHolders(rowView, rowModel);
                rowView.setTag(rowHolders);

                if (ConnectionController.isExtLogEnabled()) {
                    log("Table row inflated", true);
                }
            }

            // When accepts is true, row_content is hidden and expanded_content shown, and
            // onRowInflated runs on every bind, not only after inflation.
            boolean rowAccepted = accepts(rowModel);
            View row = rowView.findViewById(ViewIds.row_content);
            if (row != null) {
                row.setVisibility(rowAccepted ? View.GONE : View.VISIBLE);
            }

            View expandedView = rowView.findViewById(ViewIds.expanded_content);
            if (expandedView != null) {
                if (rowAccepted) {
                    expandedView.setVisibility(View.VISIBLE);
                    onRowInflated(expandedView);
                } else {
                    expandedView.setVisibility(View.GONE);
                }
            }

            // The child-rows indicator is only managed when a real expander is in use.
            if (RowExpander.isRealExpander(expandLogic)) {
                updateRowVisibility(rowModel, rowView);
            }

            bindHolders(rowView, rowModel, rowHolders, position);

            return rowView;
        } catch (NullPointerException e) {
            Logger2.err("bz80887 error: position=" + position + "; row=" + rowModel);
            Logger2.err(" layoutVerNotMatched=" + layoutVerNotMatched
                    + "; rowTypeNotMatched=" + rowTypeNotMatched
                    + "; convertView=" + convertView);
            if (convertView != null && holders != null) {
                Logger2.err(" inHolders=" + holders);
                Logger2.err(" rowLayout=" + getRowLayout(rowModel));
                Logger2.err(" holders=" + ((ArrayList) convertView.getTag()));
            }
            throw e;
        }
    }

    /**
     * Hook for per-row layouts; each row's LayoutVersionHolder is compared against the layout
     * returned here.
     */
    public ColumnLayout getRowLayout(ColumnModelBase rowModel) {
        return layout;
    }

    public int getRowLayoutId(ColumnModelBase rowModel) {
        return rowLayoutId;
    }

    /**
     * Returns filteredRows whenever a filter is set, even if applyFilter has not filled it yet.
     */
    public List getVisibleRows() {
        return filter != null ? filteredRows : getSourceRows();
    }

    /**
     * Result is applyFilter's count-changed flag; the refresh itself always goes through
     * notifyChange.
     */
    public boolean refreshFilter() {
        boolean result = applyFilter();
        notifyChange();
        return result;
    }

    public void onRowInflated(View expandedView) {

    }

    /**
     * Forces a rebuild regardless of shouldRefreshOnChange and bumps the layout version, so every
     * recycled row gets new cells on its next bind.
     */
    public void refreshAll() {
        refreshRows(true, true);
        notifyChange();
    }

    /**
     * Posted to the UI thread so the expander reads the visible rows on the thread that draws
     * them.
     */
    public void setExpandedRow(final String key, final int value) {
        runOnUi(new Runnable() {
            public void run() {
                expandLogic.setExpanded(getVisibleRows(), key, value);
            }
        });
    }

    public void applySort(ExpandableItem args) {
        expandLogic.applyExpanderUpdate(args, getVisibleRows(), host);
    }

    /**
     * The list is not stored; a real expander only collapses its current row against it, and then
     * the list is told to redraw.
     */
    public void setRows(List rows) {
        if (RowExpander.isRealExpander(expandLogic)) {
            expandLogic.collapseCurrent(rows);
            notifyDataSetChanged();
        }
    }

    public SortingModel getExpandHelper() {
        return expandHelper;
    }

    /**
     * Returns the layout's active columns, not data rows.
     */
    public List getLayoutRows() {
        return layout.getActiveColumns();
    }

    @Override
    public boolean accepts(ColumnModelBase rowModel) {
        return rowModel.getSize();
    }

    public ColumnLayout getLayout() {
        return layout;
    }

    /**
     * Raw, unsorted row source; rebuildRowList and applySortingState sort it into cachedRows.
     */
    public abstract List getRows();

    /**
     * Shows the child_rows_indicator only when the row's getFilter() is true; the row needs no
     * such view.
     */
    public void updateRowVisibility(ColumnModelBase rowModel, View row) {
        View separator = row.findViewById(ViewIds.child_rows_indicator);
        if (separator != null) {
            separator.setVisibility(rowModel.getFilter() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A null convertView looks the header container up through the host instead of inside a row;
     * the background is reapplied on each call.
     */
    public final ViewGroup findRowContainer(View convertView) {
        ViewGroup ret = (ViewGroup) (convertView == null ? findHeaderView(ViewIds.header_container) : convertView.findViewById(ViewIds.header_container));
        if (ret != null) {
            ret.setBackground(background);
        }
        return ret;
    }

    /**
     * Returns the equal share of screen width left over after the min-width columns take their
     * percentage of the table width. Table 1000, screen 1080, padding 40, weights 40 and 50 with
     * no column padding: maxWidth 960, shares 384 and 480, so (1040 - 864) / 2 = 88. Zero when no
     * column has a min width or nothing is left.
     */
    public int computeCellWidth(List columns, ViewGroup columnContainer) {
        int padding = horizontalPadding(columnContainer);
        int maxWidth = getTableWidth(host.activity()) - padding;
        int screenWidth = BaseUIUtil.getScreenWidth(host.activity()) - padding;
        // Paddings of every active column are subtracted, not only those of min-width columns.
        for (Object column1 : columns) {
            TableColumn column = (TableColumn) column1;
            maxWidth -= column.getPadding();
        }

        int fixedWidthColumnsLength = 0;
        int columnsWithFixedWidth = 0;
        for (Object column : columns) {
            TableColumn col = (TableColumn) column;
            if (col.hasMinWidth()) {
                columnsWithFixedWidth++;
                fixedWidthColumnsLength += ((col.getWeight() * maxWidth) / 100);
            }
        }
        //equally split space between columns with fixed width
        return columnsWithFixedWidth > 0 && screenWidth > fixedWidthColumnsLength ? ((screenWidth - fixedWidthColumnsLength) / columnsWithFixedWidth) : 0;
    }

    public static int horizontalPadding(ViewGroup columnContainer) {
        return columnContainer.getPaddingRight() + columnContainer.getPaddingLeft();
    }

    /**
     * Index 0 always holds the LayoutVersionHolder that isLayoutMismatch reads; cells follow, then
     * the expand cell and the child-rows holder when present, hence two spare slots.
     */
    public final ArrayList createRowHolders(View convertView, ColumnModelBase rowModel) {
        ColumnLayout rowLayout = getRowLayout(rowModel);
        ArrayList holders = new ArrayList(rowLayout.getActiveColumns().size() + 2);
        holders.add(new LayoutVersionHolder(rowLayout));

        try {
            inflateCells(convertView, rowModel, rowLayout, holders);

            if (rowModel.isRowEnabled() && RowExpander.isRealExpander(expandLogic)) {
                ColumnCell expandCell = expandLogic.createCellForRow(convertView, rowModel);
                if (expandCell != null) {
                    holders.add(expandCell);

                    // extraChildRows supplies a layout resource id for the child-rows block; zero
                    // means no block is built.
                    if (ConnectionController.getInstance().getSubscriptionManager().isExpandEnabled()) {
                        int additionalRows = extraChildRows();
                        if (additionalRows != 0) {
                            ColumnCell childRowsHolder = createChildRowsHolder(convertView, rowLayout, additionalRows);
                            if (childRowsHolder != null) {
                                holders.add(childRowsHolder);
                            }
                        }
                    }
                }
            }
        } catch (NullPointerException e) {
            Logger2.logStackTrace(e);
            holders = new ArrayList();
        }
        return holders;
    }

    /**
     * Each holder gets the position and row; any holder that supplies a row view also has the
     * header built into that view.
     */
    public void bindHolders(View convertView, ColumnModelBase rowModel, ArrayList holders, int position) {
        for (Object holder1 : holders) {
            ColumnCell holder = (ColumnCell) holder1;
            holder.update(position, rowModel);

            View rowView = holder.createRowView(convertView, rowModel);
            if (rowView != null) {
                buildHeaderRow(rowView, rowModel);
            }
        }
    }

    /**
     * An empty or missing tag counts as a mismatch; otherwise the tag's first entry must be a
     * LayoutVersionHolder, and both the layout id and its version must match.
     */
    public final boolean isLayoutMismatch(ColumnModelBase rowModel, View convertView) {
        ArrayList holders = (ArrayList) convertView.getTag();

        if (holders == null || holders.isEmpty()) {
            return true;
        }

        LayoutVersionHolder versionHolder = (LayoutVersionHolder) holders.get(0);
        ColumnLayout layout = getRowLayout(rowModel);

        String layoutId = layout.getId();
        if (!StringUtils.areEqual(layoutId, LayoutVersionHolder.getLayoutIdOf(versionHolder))) {
            log("layoutVerNotMatched: layout are different: rowLayout=" + layoutId
                    + "; LayoutVersionHolder=" + versionHolder, true);
            return true;
        }

        int version = layout.getVersion();
        if (version != LayoutVersionHolder.getVersionOf(versionHolder)) {
            log("layoutVerNotMatched: same layout but different versions rowLayout.version="
                    + version + "; LayoutVersionHolder=" + versionHolder, true);
            return true;
        }

        return false;
    }

    /**
     * Hook: returning true makes getView inflate a fresh row view instead of reusing convertView.
     */
    public boolean isRowTypeMismatch(ColumnModelBase rowModel, View convertView) {
        return false;
    }

    /**
     * Min-width columns get their own inflated cell view in cells_container, sized by weight;
     * other columns bind against the row view itself, whose width is set to the screen width. The
     * container is found and cleared on the first min-width column only.
     */
    public void inflateCells(View convertView, ColumnModelBase rowModel, ColumnLayout rowLayout, List cells) {
        List columns = rowLayout.getActiveColumns();
        int screenWidth = BaseTableAdapter.this.getTableWidth(host.activity());
        int extraWidth = 0;
        ViewGroup columnContainer = null;
        boolean isWebTrader = WebAppColumn.isWebAppLayout(columns);
        for (Object column1 : columns) {
            TableColumn column = (TableColumn) column1;
            ColumnCell cell;
            if (column.hasMinWidth()) {
                if (columnContainer == null) {
                    columnContainer = (ViewGroup) convertView.findViewById(ViewIds.cells_container);
                    if (columnContainer == null) {
                        // With no cells_container the column is skipped and gets no holder, and
                        // the lookup is retried on the next min-width column.
                        continue;
                    }

                    columnContainer.removeAllViews();
                    extraWidth = computeCellWidth(columns, columnContainer);
                    // From here the weight base excludes the container padding: a 1000 table width
                    // with 40 padding leaves 960, so a weight of 25 gives 240 plus the extra
                    // share.
                    screenWidth -= horizontalPadding(columnContainer);
                }

                int layoutId = column.getMinWidth();
                View cellView = inflater.inflate(layoutId, columnContainer, false);
                if (ConnectionController.isExtLogEnabled()) {
                    inflatedCellCount++;

                    long now = System.currentTimeMillis();
                    long timeSinceLastLog = now - lastLogTime;
                    // Logs the inflation count at most once per second, and only while
                    // isExtLogEnabled() is true.
                    if (timeSinceLastLog > 1000) {
                        log("inflated " + inflatedCellCount + " cells in " + timeSinceLastLog + "ms", true);
                        lastLogTime = now;
                        inflatedCellCount = 0;
                    }
                }

                columnContainer.addView(cellView);
                cell = createCellHolder(column, cellView, isWebTrader);
                // Fixed-width cells are told the total usable width, not just their own.
                if (cell instanceof FixedWidthColumn) {
                    ((FixedWidthColumn) cell).setFixedLayoutWidth(screenWidth);
                }
                cellView.setId(1862861109);
                BaseUIUtil.setAutomationTag(cellView, null, column.getKey() + ".cell");
                //fill cell width according to its weight in percents
                int rowLength = (column.getWeight() * screenWidth) / 100;
                cellView.getLayoutParams().width = rowLength + extraWidth;
            } else {
                cell = createCellHolder(column, convertView, isWebTrader);

                View rowView = cell.createRowView(convertView, rowModel);
                if (rowView != null) {
                    rowView.getLayoutParams().width = BaseUIUtil.getScreenWidth(host.activity());
                }
            }

            // Reapplied after every column, so the row ends up at screen width whichever branch
            // ran.
            BaseUIUtil.applyRowWidth(convertView, BaseUIUtil.getScreenWidth(host.activity()));

            if (extraWidth > 0 && cell instanceof WidthAdjustable) {
                ((WidthAdjustable) cell).setExtraWidth(extraWidth);
            }

            cells.add(cell);
        }
    }

    /**
     * Hook to swap in custom cell holders; inflateCells and ChildRow both build their cells
     * through it.
     */
    public ColumnCell createCellHolder(TableColumn column, View convertView, boolean isWebTrader) {
        return column.createHolder(convertView, isWebTrader);
    }

    /**
     * The third argument is a layout resource id to inflate; returns null and logs when the row
     * has no child_rows_container.
     */
    public final ColumnCell createChildRowsHolder(View convertView, ColumnLayout columnLayout, int layoutId) {
        ViewGroup childRowContainer = (ViewGroup) convertView.findViewById(ViewIds.child_rows_container);
        if (childRowContainer == null) {
            Logger2.err("no child_rows_container found");
            return null;
        }

        return new ChildRowsHolder(childRowContainer, columnLayout, layoutId);
    }

    /**
     * Layout resource id for a child-rows block under expanded rows; zero disables it.
     */
    public int extraChildRows() {
        return 0;
    }

    public void rebuildRowList() {
        // Sorting happens only here and in applySortingState; other reads see the last snapshot
        // until this runs again.
        cachedRows = expandHelper.sort(getRows());
    }

    /**
     * Either the sorted snapshot or, when cleared, the live unsorted rows.
     */
    public final List getSourceRows() {
        return cachedRows == null ? getRows() : cachedRows;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    /**
     * End is start plus length, and isInViewPort treats it as inclusive.
     */
    public void setViewPort(int start, int length) {
        viewPortStart = start;
        viewPortEnd = start + length;

        if (ConnectionController.isExtLogEnabled()) {
            log("View port set:" + viewPortStart + "-" + viewPortEnd, false);
        }
    }

    /**
     * If a paced refresh is already pending and the interval changes, it is rescheduled to fire
     * the new interval from now.
     */
    public void setPaceInterval(long interval) {
        if (paused) {
            return;
        }

        if (interval != paceInterval && handler.hasMessages(1)) {
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, interval);
        }
        paceInterval = interval;

        if (ConnectionController.isExtLogEnabled()) {
            log("Pace set to:" + interval, false);
        }
    }

    /**
     * A view port exists once setViewPort has stored a start other than minus one.
     */
    public boolean hasViewPort() {
        return viewPortStart != -1;
    }

    /**
     * Adds a 10-pixel-high spacer filling the width the header cells leave empty: screen 1080,
     * padding 40, cells totalling 900 and no extra give a 140-wide spacer. Nothing is added when
     * the cells are wider than the screen. The cast assumes a RelativeLayout container.
     */
    public void addTrailingSpacer(ViewGroup columnContainer, int maxWidth) {
        if (columnContainer == null) {
            return;
        }

        int childCount = columnContainer.getChildCount();
        int screenWidth = BaseUIUtil.getScreenWidth(host.activity()) - horizontalPadding(columnContainer);

        if (maxWidth <= screenWidth) {
            int emptySpaceWidth = screenWidth - maxWidth + getSpacerExtra();
            if (emptySpaceWidth > 0) {
                View spacer = new View(columnContainer.getContext());
                columnContainer.addView(spacer);
                RelativeLayout.LayoutParams spacerParams = (RelativeLayout.LayoutParams) spacer.getLayoutParams();
                spacerParams.width = emptySpaceWidth;
                spacerParams.height = 10;
                spacerParams.addRule(RelativeLayout.END_OF, childCount + 1862861107);
            }
        }
    }

    /**
     * Hook adding width to the trailing spacer; may make it positive even when cells fill the
     * screen exactly.
     */
    public int getSpacerExtra() {
        return 0;
    }

    /**
     * Does not refilter; call applyFilter or refreshFilter before the rows are read.
     */
    public void setFilter(Predicate f) {
        filter = f;
    }

    public List getFilteredRows() {
        return filteredRows;
    }

    /**
     * Rebuilds header cells for the min-width columns only, in column order, keeping or creating a
     * first cell, then pads the remaining width with a trailing spacer. Returns at once when the
     * table width is not positive; a null layout means the adapter's own.
     */
    public final void buildHeader(View container, ColumnLayout theLayout) {
        int availableSpace = getTableWidth(host.activity());
        if (availableSpace <= 0) {
            return;
        }

        if (theLayout == null) {
            theLayout = layout;
        }

        List columns = theLayout.getActiveColumns();

        ViewGroup columnContainer = null;
        int extraWidth = 0;
        View firstCell = null;
        int totalWidth = 0;
        int padding = ResourceStrings.getDimension(DimenRes.header_cell_padding);
        int columnIndex = 0;

        Map headerViewsCache = new HashMap();
        for (Object column1 : columns) {
            TableColumn column = (TableColumn) column1;
            if (column.hasMinWidth()) {
                if (columnContainer == null) {
                    columnContainer = findRowContainer(container);
                    columnContainer.setPaddingRelative(columnContainer.getPaddingStart(), 0, columnContainer.getPaddingEnd(), 0);
                    // keep the first cell, it is re-added after the container is cleared
                    firstCell = columnContainer.findViewById(ViewIds.first_cell);
                    columnContainer.removeAllViews();
                    extraWidth = computeCellWidth(columns, columnContainer);
                    availableSpace -= horizontalPadding(columnContainer);
                    if (firstCell != null) {
                        columnContainer.addView(firstCell);
                        firstCell.setPaddingRelative(firstCell.getPaddingStart(),
                                padding, firstCell.getPaddingEnd(), padding);
                    }
                }

                // Only when the container had no first cell does column zero get a spacer cell;
                // the header_first_cell layout must carry the first_cell id or the next lines
                // fail.
                if (firstCell == null && columnIndex == 0) {
                    addSpacerCell(columnContainer);
                    firstCell = columnContainer.findViewById(ViewIds.first_cell);
                    firstCell.setPaddingRelative(firstCell.getPaddingStart(), padding, firstCell.getPaddingEnd(), padding);
                }

                View cellView = buildHeaderCell(column);
                // The column's default gravity value is used as the id of the text view inside the
                // cell.
                TextView cellText = (TextView) cellView.findViewById(column.getDefaultGravityValue());
                if (cellText != null) {
                    headerViewsCache.put(column, cellText);
                }

                // Consecutive ids let layoutCell place each cell after the one with the previous
                // id.
                cellView.setId(1862861109 + columnIndex);

                columnContainer.addView(cellView);
                // Weight 25 of 960 available, extra share 88 and column padding 8 gives 240 + 88 +
                // 8 = 336.
                int maxWidth = ((column.getWeight() * availableSpace) / 100) + extraWidth + column.getPadding();
                totalWidth += maxWidth;
                layoutCell(columnContainer, cellView, maxWidth);
                column.applyTo(cellText);
                columnIndex++;
            }
        }

        addTrailingSpacer(columnContainer, totalWidth);

        boolean needUpdateTableSize = getLayout().isTradingLayout();
        if (needUpdateTableSize) {
            // Only trading layouts get their header text sizes adjusted afterwards.
            BaseFixedColumnTableRowAdapter.adjustHeaderTextSize(headerViewsCache, host);
        }
    }

    /**
     * Must run after addView: the cell was inflated with no parent, so its layout params come from
     * the container. Text cells align to the first cell's baseline; the container's only child
     * starts at the parent start, later ones sit after the view whose id is one lower.
     */
    private static void layoutCell(ViewGroup columnContainer, View cellView, int maxWidth) {
        RelativeLayout.LayoutParams params; // layout cell
        params = (RelativeLayout.LayoutParams) cellView.getLayoutParams();
        params.width = maxWidth;

        if (cellView instanceof TextView) {
            int topMargin = ResourceStrings.getDimension(DimenRes.header_cell_top_padding);
            params.addRule(RelativeLayout.ALIGN_BASELINE, ViewIds.first_cell);
            cellView.setPaddingRelative(cellView.getPaddingStart(), topMargin, cellView.getPaddingEnd(), ResourceStrings.getDimension(DimenRes.header_cell_padding));
        }
        if (columnContainer.getChildCount() == 1) {
            params.addRule(RelativeLayout.ALIGN_PARENT_START, -1);
        } else {
            params.addRule(RelativeLayout.END_OF, cellView.getId() - 1);
        }
    }

    /**
     * Inflates the header first-cell background, centred vertically at the start of the container.
     */
    private void addSpacerCell(ViewGroup columnContainer) {
        View firstCellBackground = inflater.inflate(LayoutIds.header_first_cell, columnContainer, false);
        columnContainer.addView(firstCellBackground);
        RelativeLayout.LayoutParams firstCellParams = (RelativeLayout.LayoutParams) firstCellBackground.getLayoutParams();
        firstCellParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        firstCellParams.addRule(RelativeLayout.ALIGN_PARENT_START, -1);
    }

    /**
     * Inflated with no parent, so layout attributes on the cell's root are not applied until
     * layoutCell sets them; a missing text view is logged and the bare cell still returned.
     */
    public View buildHeaderCell(TableColumn column) {
        int layoutIndex = column.getDefaultIndex();
        View cellView = inflater.inflate(layoutIndex, null, false);
        TextView cellText = (TextView) cellView.findViewById(column.getDefaultGravityValue());
        if (cellText == null) {
            Logger2.err("no headerCell for column " + column.getKey() + " found");
        } else {
            expandHelper.bindHeader(cellText, column);
            AccessibilityHelper.setButtonAccessibilityDelegate(cellText);
        }
        return cellView;
    }

    /**
     * Hook for the width that header and cell percentages are taken from.
     */
    public int getTableWidth(Context context) {
        return BaseUIUtil.getTableWidth(context);
    }

    public void runOnUi(Runnable r) {
        host.runOnUiThread(r);
    }

    /**
     * Any column change triggers a full rebuild and refresh, and the method always answers true.
     */
    @Override
    public boolean matches(TableColumn col, Boolean condition, boolean effective, boolean list) {
        refreshAll();
        return true;
    }

    public static ListView getListView(BaseTableAdapter adapter) {
        return adapter.listView;
    }

    /**
     * Static accessors let other classes read or set the pacing flag, view port and inflater of a
     * given adapter.
     */
    public static void setRowsUpdated(BaseTableAdapter adter, boolean state) {
        adter.onRowsUpdated = state;
    }

    public static boolean isVisibleRow(BaseTableAdapter abstractTableAdapter, int row) {
        return abstractTableAdapter.isInViewPort(row);
    }

    public static boolean isPacePending(BaseTableAdapter abstractTableAdapter) {
        return abstractTableAdapter.onRowsUpdated;
    }

    public static LayoutInflater getInflater(BaseTableAdapter abstractTableAdapter) {
        return abstractTableAdapter.inflater;
    }

    /**
     * Hook run just before every notifyDataSetChanged, paced or not.
     */
    public void onBeforeRefresh() {
    }

    private void refreshAndNotify() {
        onBeforeRefresh();
        notifyDataSetChanged();

        if (ConnectionController.isExtLogEnabled()) {
            log("Update", false);
        }
    }

    private void refreshNoLog() {
        onBeforeRefresh();
        notifyDataSetChanged();
    }

    private static void log(String message, boolean important) {
        Logger2.log("BaseTableAdapter:" + message, important);
    }

    /**
     * Redraws without rebuilding rows, filters or layout versions.
     */
    public void redraw() {
        BaseUIUtil.onRedrawRequested();
        runOnUi(redrawRunnable);
    }

    /**
     * Makes getSourceRows fall back to unsorted getRows() until the next rebuildRowList.
     */
    public void clearCachedRows() {
        cachedRows = null;
    }

    /**
     * Returns whether rows were rebuilt; with shouldRefreshOnChange false, only a true second
     * argument forces the sort, filter and optional version bump.
     */
    public boolean refreshRows(boolean bumpLayoutVersion, boolean bypassFilter) {
        boolean needRefresh = shouldRefreshOnChange() || bypassFilter;
        if (needRefresh) {
            rebuildRowList();
            applyFilter();
            if (bumpLayoutVersion) {
                getLayout().incrementVersion();
            }
        }
        return needRefresh;
    }

    public boolean shouldRefreshOnChange() {
        return true;
    }

    /**
     * Columns widths are nominated in % of the given width.
     */

    public void layoutHeaderWidths(int maxWidth) {
        // Sizes the non-min-width header views as a percentage of maxWidth. A SpanProvider column
        // with span 3 absorbs the next two single-value columns: weights 20, 10, 10 at 1000 give
        // it 200, then 300, then 400, and the absorbed views get width 0.
        if (maxWidth <= 0) {
            return;
        }
        List cols = layout.getActiveColumns();
        int extraCols = 0;
        ViewGroup.LayoutParams params = null;
        for (Object col1 : cols) {
            TableColumn col = (TableColumn) col1;
            if (col.hasMinWidth()) {
                continue;
            }

            int idx = col.getHeaderId();
            if (idx < 0) {
                continue;
            }
            int cellWidth = (col.getWeight() * maxWidth) / 100;
            String title = col.currentValue();
            TextView v = (TextView) findHeaderView(idx);
            if (v == null) {
                log("unable to find header for " + title, false);
                continue;
            }

            v.setText(title.toUpperCase());
            // Multi-value headers and fixed-column text views only receive a minimum width, and
            // only when resizable; they neither start nor consume a span.
            if (col.hasMultipleValues() || v instanceof FixedColumnTextView) {
                if (col.isResizable()) {
                    v.setMinimumWidth((col.getWeight() * maxWidth) / 100);
                }
            } else {
                ViewGroup.LayoutParams vParams = v.getLayoutParams();
                if (params != null && extraCols > 0) {
                    vParams.width = 0;
                    params.width += cellWidth;
                    if (--extraCols < 1) {
                        params = null;
                    }
                } else {
                    vParams.width = cellWidth;
                    if (col instanceof TableColumn.SpanProvider) {
                        extraCols = ((TableColumn.SpanProvider) col).getSpan() - 1;
                        params = vParams;
                    }
                }
            }

            v.setGravity(col.getGravity());
        }
    }

    /**
     * Sort state is keyed by layout type key, plus an underscore and the page name when one is
     * given; null when there is no layout.
     */
    private String layoutKey(String pageName) {
        ColumnLayout layout = getLayout();
        if (layout == null) {
            return null;
        }
        String key = layout.getType().getKey();
        return StringUtils.isNotEmpty(pageName) ? key + "_" + pageName : key;
    }

    public View findHeaderView(int key) {
        return host.findViewById(key);
    }

    /**
     * Passing no row model makes buildHeaderRow lay out widths against the screen and use the
     * adapter's layout.
     */
    public void rebuildHeader(View container) {
        buildHeaderRow(container, null);
    }

    /**
     * !IMPORTANT! rowModel may be null
     */
    public void buildHeaderRow(View convertView, ColumnModelBase rowModel) {
        ColumnLayout theLayout = layout;
        ViewGroup container = findRowContainer(convertView);
        if (container != null) {
            LayoutVersionHolder versionHolder = (LayoutVersionHolder) container.getTag();
            if (versionHolder != null && LayoutVersionHolder.getVersionOf(versionHolder) == theLayout.getVersion()) {
                return;
            }

            container.setTag(new LayoutVersionHolder(theLayout));
            // Tables with a non-fixed header collapse the container height to zero here.
            if (!isHeaderFixedHeight()) {
                ViewGroup.LayoutParams params = container.getLayoutParams();
                params.height = 0;
                container.setLayoutParams(params);
            }
        }

        ColumnLayout rowLayout = null;
        if (rowModel == null) {
            layoutHeaderWidths(BaseUIUtil.getScreenWidth(host.activity()));
        } else {
            rowLayout = getRowLayout(rowModel);
        }

        buildHeader(convertView, rowLayout);
    }

    /**
     * Returns: true if headers are of fixed height.
     */
    public boolean isHeaderFixedHeight() {
        return true;
    }

    /**
     * The columns changed: the header is built again.
     */
    @Override
    public void onSortStateChanged() {
        refreshHeader();
    }

    /**
     * With a null view, findRowContainer finds the header container through the host.
     */
    public void refreshHeader() {
        rebuildHeader(null);
    }

    /**
     * Delegates to the expander, which picks its current row out of the given list.
     */
    public ColumnModelBase findRowFor(List visibleRows) {
        return expandLogic.getCurrentRow(visibleRows);
    }

    /** The paced catch-up refresh has shown the rows that changed meanwhile. */
    public void onRowsUpdated() {
    }

    /**
     * Refreshes at once when the row count changed or pacing is off. Otherwise the first change
     * refreshes and starts a timer, and later changes before it fires only raise a flag: with 500
     * ms pacing, ten updates in that window give two refreshes. A count change does not cancel a
     * pending paced message.
     */
    public void notifyChange() {
        int rowCount = getCount();
        if (rowCount != lastRowCount) {
            if (ConnectionController.isExtLogEnabled()) {
                log("rows num changed - notify without pace"
                        + " (" + lastRowCount + "->" + rowCount + ")", true);
            }
            runOnUi(updateRunnable);
        } else {
            if (paceInterval == 0) {
                // not paced update. execute immediately
                runOnUi(updateRunnable);
            } else {
                if (!handler.hasMessages(1)) {
                    runOnUi(updateRunnable);
                    onRowsUpdated = false;

                    handler.sendEmptyMessageDelayed(1, paceInterval);

                    if (ConnectionController.isExtLogEnabled()) {
                        log("Table executed pacer started", true);
                    }
                } else {
                    onRowsUpdated = true;
                }
            }
        }
        lastRowCount = rowCount;
    }

    /**
     * Re-binds a single row in place when it is on screen, falls back to notifyRowFallback when it
     * is not among the visible rows, and does nothing for a visible-list row scrolled out of
     * sight. With no list view attached it always falls back.
     */
    public void notifySingleRow(final ColumnModelBase row) {
        if (PerformanceMonitor.enabled) notifyTimer.start();

        if (listView != null) {
            runOnUi(new Runnable() {
                public void run() {
                    if (PerformanceMonitor.enabled) singleRowTimer.start();

                    // indexOf uses equals, so the row object must match an element of the visible
                    // list.
                    int idx = getVisibleRows().indexOf(row);
                    if (idx >= 0) {
                        final int first = listView.getFirstVisiblePosition();
                        if (idx >= first && idx <= listView.getLastVisiblePosition()) {
                            if (!singleRowUpdates) {
                                notifyChange();
                            } else {
                                // Calling getView with the current child view re-binds that view
                                // without inflating, unless its layout version changed.
                                View v = listView.getChildAt(idx - first);
                                if (v != null) {
                                    // A pending_layout tag marks a view the list has not laid out
                                    // yet, so the whole list is refreshed instead.
                                    if (v.getTag(ColorIds.pending_layout) == null) {
                                        getView(idx, v, listView);
                                    } else {
                                        Logger2.warning("list-adapter not in sync, notifySingleRow ignored");
                                        notifyChange();
                                    }
                                }
                            }
                        } else if (PerformanceMonitor.enabled) {
                            singleRowMisses++;
                        }
                    } else {
                        notifyRowFallback(row);
                    }

                    if (PerformanceMonitor.enabled) singleRowTimer.stop();
                }
            });
        } else {
            notifyRowFallback(row);
        }

        if (PerformanceMonitor.enabled) notifyTimer.stop();
    }

    /**
     * With a view port, refreshes only when the row's index is inside it; a row missing from the
     * visible list has index minus one and is ignored when the port starts at zero or above.
     */
    public void notifyRowFallback(final ColumnModelBase row) {
        if (hasViewPort()) {
            runOnUi(new Runnable() {
                public void run() {
                    int idx = getVisibleRows().indexOf(row);
                    if (isInViewPort(idx)) {
                        notifyChange();
                    }
                }
            });
        } else {
            notifyChange();
        }
    }

    /**
     * One notifyChange at most, on the first index inside the view port; an empty array or no view
     * port refreshes straight away.
     */
    public void notifyRowsChanged(final int[] indexes) {
        if (viewPortStart != -1 && indexes.length != 0) {
            runOnUi(new Runnable() {
                public void run() {
                    for (int index : indexes) {
                        if (isInViewPort(index)) {
                            notifyChange();
                            break;
                        }
                    }
                }
            });
        } else {
            notifyChange();
        }
    }

    /**
     * Without a view port the refresh is immediate and on the caller's thread.
     */
    public void notifyRowChanged(final int index) {
        if (viewPortStart == -1) {
            notifyChange();
            return;
        }
        runOnUi(new Runnable() {
            public void run() {
                if (isInViewPort(index)) {
                    notifyChange();
                }
            }
        });
    }

    /**
     * Inclusive at both ends.
     */
    public final boolean isInViewPort(int idx) {
        return idx <= viewPortEnd && idx >= viewPortStart;
    }

    public boolean isRowExpanded(int rowPosition) {
        return expandLogic.expand(rowPosition, getVisibleRows());
    }

    /**
     * Nothing is saved when no layout key can be made; a null ascending is stored as is.
     */
    public void saveSorting(String tableName, String column, Boolean ascending) {
        String key = layoutKey(tableName);
        if (StringUtils.isEmpty(key)) {
            Logger2.err("Failed to save sorting since layout is unknown.");
            return;
        }
        savedSortKeys.put(key, column);
        savedSortAsc.put(key, ascending);
    }

    /** Forgets the saved sort state of every table (a new login). */
    public static void clearSavedSorting() {
        savedSortKeys.clear();
        savedSortAsc.clear();
    }

    /**
     * With no saved entry both values are null, which sets a null sort column and leaves
     * cachedRows unsorted as before.
     */
    public void restoreSorting(String tableName) {
        String key = layoutKey(tableName);

        if (StringUtils.isEmpty(key)) return;

        String sortColumn = (String) savedSortKeys.get(key);
        Boolean ascending = (Boolean) savedSortAsc.get(key);
        applySortingState(sortColumn, ascending);
    }

    /**
     * Rows are only re-sorted and refiltered when a column is given; the layout's findColumn
     * resolves the key.
     */
    public void applySortingState(String column, Boolean ascending) {
        TableColumn sortColumn = layout.findColumn(column);
        expandHelper.setSortColumn(sortColumn, ascending, false);

        if (column != null) {
            List rows = getRows();
            cachedRows = expandHelper.sortByDefault(rows);
            applyFilter();
        }
    }

    /**
     * Called from the constructor; override createSortModel to supply a different sorting model.
     */
    public SortingModel createExpandHelper(Context context) {
        return createSortModel(context);
    }

    /** The sorting model of the table (its expand helper). */
    public SortingModel createSortModel(Context context) {
        return new SortingModel(context, this);
    }

    /** Whether the table's rows may be sorted now. */
    public boolean isSortApplicable() {
        return true;
    }

    /** Stores the table's sort state and applies it to the rows. */
    public void updateSortState(String tableName, String column, Boolean ascending) {
        saveSorting(tableName, column, ascending);
        applySortingState(column, ascending);
    }

    /** Drops a pending paced refresh and forgets the row count, so the next change refreshes at once. */
    public void reset() {
        handler.removeMessages(1);
        onRowsUpdated = false;
        lastRowCount = -1;
    }

    /**
     * Subclasses return a real expander here to enable expand cells and child rows.
     */
    public RowExpander defaultExpandLogic() {
        return RowExpander.NONE;
    }

    /** The expander of the table's rows, made once while the table is built: defaultExpandLogic() unless a table makes its own. */
    public RowExpander createRowAdapter() {
        return defaultExpandLogic();
    }

    /** The expander when it keeps its expanded row by key (a RowAdapter); null otherwise. */
    public RowAdapter getRowAdapter() {
        return expandLogic instanceof RowAdapter ? (RowAdapter) expandLogic : null;
    }

    /** The rows shown, in order. */
    public List getItems() {
        return getVisibleRows();
    }

    /** Index among getItems() of the first row the filter accepts; -1 when none does. */
    public int findRow(ObjectFilter filter) {
        List items = getItems();
        for (int i = 0; i < items.size(); i++) {
            if (filter.accept(items.get(i))) {
                return i;
            }
        }
        return -1;
    }

    public RowExpander getExpandLogic() {
        return expandLogic;
    }

    /**
     * Null unless a real expander is in use.
     */
    public ColumnModelBase getExpandedRow() {
        return RowExpander.isRealExpander(expandLogic) ? expandLogic.getCurrentRow(getVisibleRows()) : null;
    }

    /**
     * Advances the first multi-value column to its next value and rebuilds the header; rows are
     * not touched.
     */
    public void collapseExpanded() {
        List cols = layout.getActiveColumns();
        for (Object col1 : cols) {
            TableColumn col = (TableColumn) col1;
            if (col.hasMultipleValues()) {
                col.selectNext();
                refreshHeader();
                break;
            }
        }
    }

    /**
     * Snapshot of a layout's id and version taken when created; stored first in each row's holder
     * list and as the header container's tag, so later comparisons detect layout changes.
     */
    public static class LayoutVersionHolder extends ColumnCell {

        public final String layoutId;       // layout id
        public final int version;  // layout version
        public static String getLayoutIdOf(LayoutVersionHolder h) {
            return h.getLayoutId();
        }
        public static int getVersionOf(LayoutVersionHolder h) {
            return h.getVersion();
        }
        public LayoutVersionHolder(ColumnLayout layout) {
            super(null);
            layoutId = layout.getId();
            version = layout.getVersion();
        }

        @Override
        public void bind(ColumnModelBase row) {
        }

        public final String getLayoutId() {
            return layoutId;
        }

        public final int getVersion() {
            return version;
        }

        @Override
        public String toString() {
            return "LayoutVersionHolder{" +
                    "layoutId='" + layoutId + '\'' +
                    ", version=" + version +
                    '}';
        }
    }

    /**
     * Inner class so it can use the adapter's inflater, inflateCells, getRowLayoutId and
     * onRowClicked.
     */
    public class ChildRowsHolder extends ColumnCell {

        public final View view;
        public final ViewGroup childContainer;
        public final List childRows = new ArrayList();
        public final ColumnLayout rowLayout;

        /**
         * Each child row builds its cells with the parent row's layout and, when clicked, paints
         * the highlight colour and reports its item.
         */
        public class ChildRow extends ColumnCell {

            public final List childRows = new ArrayList();
            public final ColumnModelBase item;
            public final int highlightColor;

            public ChildRow(View rowView, final ColumnModelBase item) {
                super(rowView);
                this.item = item;
                highlightColor = BaseUIUtil.getThemeColor(rowView, DimenIds.row_highlight_color);
                inflateCells(rowView, item, rowLayout, childRows);
                rowView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        view.setBackgroundColor(highlightColor);
                        onRowClicked(item);
                    }
                });
            }

            @Override
            public void update(int position, ColumnModelBase row) {
                for (Object cell : childRows) {
                    ((ColumnCell) cell).update(position, row);
                }
            }

            @Override
            public void bind(ColumnModelBase row) {
            }
        }

        /**
         * Inflating with attach set to true returns the container passed in, so view is
         * childContainer from the argument and the child_rows list is looked up inside it.
         */
        public ChildRowsHolder(ViewGroup childContainer, ColumnLayout rowLayout, int layoutId) {
            super(null);
            this.rowLayout = rowLayout;
            childContainer.removeAllViews();
            view = inflater.inflate(layoutId, childContainer, true);
            this.childContainer = (ViewGroup) view.findViewById(ViewIds.child_rows);
        }

        /**
         * Rows whose getFilter() is false leave the block untouched. Otherwise the views are
         * rebuilt only when the child count, the holder count and the container's child count
         * disagree: three of each just re-binds the three rows.
         */
        @Override
        public void bind(ColumnModelBase row) {
            if (row.getFilter()) {
                List newRows = row.getChildRows();
                int unselectedLeToBeAddedSize = newRows.size();
                int existingRows = childRows.size();
                int totalRows = childContainer.getChildCount();

                if (unselectedLeToBeAddedSize != existingRows || existingRows != totalRows) {
                    rebuildChildRows(newRows);
                }

                // update child row cells
                for (int i = 0; i < unselectedLeToBeAddedSize; i++) {
                    ColumnModelBase childRow = (ColumnModelBase) newRows.get(i);
                    ((ChildRow) childRows.get(i)).update(i, childRow);
                }
            }
        }

        /**
         * An empty list hides the whole block; otherwise each child gets its own row layout and a
         * fresh ChildRow holder.
         */
        public final void rebuildChildRows(List newRows) {
            childRows.clear();
            childContainer.removeAllViews();

            if (newRows.isEmpty()) {
                view.setVisibility(View.GONE);
            } else {
                for (Object newRow : newRows) {
                    ColumnModelBase child = (ColumnModelBase) newRow;
                    int layoutId = getRowLayoutId(child);
                    View row = inflater.inflate(layoutId, childContainer, false);
                    childContainer.addView(row);
                    ChildRow holder = new ChildRow(row, child);
                    childRows.add(holder);
                }
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hook called when a child row is clicked, after its highlight is applied.
     */
    public void onRowClicked(ColumnModelBase i) {
    }

}
