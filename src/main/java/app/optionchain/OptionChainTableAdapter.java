/*
 * Shows an option chain page as three scroll-linked ListViews: a left side, a center strike column
 * and a right side, all reading one shared rows list copied from the OptionChainPage model. Rows
 * are fetched lazily: scrolling or restoring a position stamps a debounced request, and after 200
 * ms the rows around the visible window that are still NOT_REQUESTED are sent to the host in
 * contiguous strike ranges. Nothing is attached or notified until the entry animation ends;
 * onAnimationEnded sets ready and runs the one pending action stored by runWhenReady. Lists report
 * when they go idle, and once all three are idle they are realigned to the center list's position.
 */
package app.optionchain;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import atws.app.R;
import atws.shared.activity.combo.OptionChainRow;
import atws.shared.columnchooser.ColumnChooserCell;
import atws.shared.columnchooser.ColumnDescriptor;
import atws.shared.columnchooser.RowTouchListener;
import atws.shared.columnchooser.WebAppColumn;
import atws.shared.ui.SwipeFlipper;
import atws.shared.ui.SyncEventRelativeLayout;
import atws.shared.ui.component.HScroll;
import atws.shared.ui.table.TableLayoutRegistry;
import atws.shared.ui.table.BaseTableAdapter;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.ObjectFilter;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import app.combo.ui.ComboEditorView;
import app.combo.ui.IndexMapper;
import app.combo.ui.OptionChainPage;
import app.combo.ui.OptionChainUi;

import control.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import allocation.AllocationStateStore;

import app.resources2.ResourceStrings;

import instrument.Right;

import text.PerfTracer;
import text.StringUtils;

import utils.Logger2;

/**
 * The instance registers itself as the container's sync source so fromLayout can find it again
 * from the layout.
 */
public class OptionChainTableAdapter implements OptionChainUi {
    /**
     * Percentage of the shorter screen side given to the center strike column.
     */
    public static final int strikeColumnWeight = ResourceStrings.getInteger(R.integer.strike_column_weight);
    public static final String ivLabel = ResourceStrings.getString(R.string.IV);
    public static PerfTracer perfTracer = new PerfTracer();
    public final OptionChainPage model;                // model
    /**
     * Maps theme attribute ids to resolved color ints; only the twelve ids loaded by
     * loadAttrColors can be looked up.
     */
    public final HashMap attrColors = new HashMap();

    /**
     * Stays false until onAnimationEnded; before then adapters are not attached and change
     * notifications are dropped.
     */
    public boolean ready = false;               // optionChainTableView animation state
    /**
     * At most one action waits for readiness; a later runWhenReady call replaces an earlier one.
     */
    public Runnable pendingAction;             //optionChainTableView animation state
    public View container;
    public final TextView ivLastText;

    /**
     * This same list object is handed to all three adapters, so it is refilled in place and never
     * replaced.
     */
    public ArrayList rows;           // rows
    /**
     * Measured from the first row in rebuildRows and forced onto every row view so the three lists
     * stay aligned row for row.
     */
    public int rowHeight;     // rows
    /**
     * Stamp of the newest scheduled visible request; delayed runnables compare against it to drop
     * superseded requests.
     */
    public long lastRequestTime;      // rows

    public ComboEditorView host;         // host
    public final ListView mainListView;  // host
    /**
     * Kept in order left, main, right; scrollReady and adapters use the same indexes.
     */
    public final ArrayList listViews;    // host
    public final ArrayList adapters;     // host
    /**
     * Idle flag per list, set by scroll state changes and cleared together once all three have
     * gone idle.
     */
    public final boolean[] scrollReady;  // host

    public OptionChainTableAdapter(final ComboEditorView host, final OptionChainPage model, ListView leftScroll, ListView mainScroll,
                                   ListView rightScroll, final SwipeFlipper flipper, SyncEventRelativeLayout container) {
        OptionChainTableAdapter tab = this;
        container.setSyncSource(this);
        // Colors are resolved before any adapter is built, because the adapters map colors through
        // getAttrValue.
        loadAttrColors(host.getActivity());

        this.container = container;
        ivLastText = (TextView) container.findViewById(R.id.header_ivLast);
        rows = new ArrayList();
        final IndexMapper colorMapper = new IndexMapper() {
            @Override
            public int map(int attributeId) {
                return getAttrValue(attributeId);
            }
        };

        DisplayMetrics dm = BaseUIUtil.getDisplayMetricsFor(host.getActivity());
        // Uses the shorter of the two pixel dimensions, so the center width does not change with
        // orientation; for example 1080 × 2280 with a weight of 30 gives 324.
        int screenDp = Math.min(dm.heightPixels, dm.widthPixels);
        final int strikeWidth = screenDp * strikeColumnWeight / 100;
        View parent = (View) mainScroll.getParent();
        parent.getLayoutParams().width = strikeWidth; // set CENTER column width
        // Each side gets half of what the center leaves, e.g. (1080 - 324) / 2 = 378 pixels.
        final int maxScrollViewWidth = (BaseUIUtil.getScreenWidth(host.getActivity()) - strikeWidth) / 2;

        final SideCellAdapter leftTabAdapter;
        final FixedCellAdapter callTabAdapter;
        final SideCellAdapter rightTabAdapter;

        // The left and right adapters differ only in their side flag; all three share the rows
        // list and color mapper.
        leftTabAdapter = new SideCellAdapter(host.getActivity(), R.layout.option_chain_cell_container, true, tab, rows, colorMapper, maxScrollViewWidth);
        callTabAdapter = new FixedCellAdapter(host.getActivity(), R.layout.option_chain_cell_container, rows, colorMapper, strikeWidth);
        rightTabAdapter = new SideCellAdapter(host.getActivity(), R.layout.option_chain_cell_container, false, tab, rows, colorMapper, maxScrollViewWidth);

        this.host = host;
        this.model = model;
        this.mainListView = mainScroll;

        this.listViews = new ArrayList();
        this.listViews.add(leftScroll);
        this.listViews.add(mainScroll);
        this.listViews.add(rightScroll);

        this.adapters = new ArrayList();
        this.adapters.add(leftTabAdapter);
        this.adapters.add(callTabAdapter);
        this.adapters.add(rightTabAdapter);

        //set everything ready for binding
        scrollReady = new boolean[]{false, false, false};
        // Only the side lists are linked here; the center list gets its model listener when
        // startScrollListening runs.
        leftScroll.setOnScrollListener(new ScrollSyncListener());
        rightScroll.setOnScrollListener(new ScrollSyncListener());
        // Must follow the adapter and list setup, since measuring the row height asks the left
        // adapter for a view.
        rebuildRows();
        model.setUi(this);

        ((HScroll) container.findViewById(R.id.left_scroll)).setHScrollListener(new HScroll.ScrollEdgeListener() {
            @Override
            public void onScrollEdge(boolean atEdge) {
                // Leaving the edge of the left horizontal scroll flips to the previous page, or to
                // the next one in right-to-left layouts.
                if (!atEdge) {
                    if (BaseUIUtil.isRtl()) {
                        flipper.showNext();
                    } else {
                        flipper.showPrevious();
                    }
                }
            }
        });

        ((HScroll) container.findViewById(R.id.right_scroll)).setHScrollListener(new HScroll.ScrollEdgeListener() {

            @Override
            public void onScrollEdge(boolean atEdge) {
                // Reaching the edge of the right horizontal scroll flips to the next page, or to
                // the previous one in right-to-left layouts.
                if (atEdge) {
                    if (BaseUIUtil.isRtl()) {
                        flipper.showPrevious();
                    } else {
                        flipper.showNext();
                    }
                }
            }
        });
    }

    /**
     * Returns null when there are no rows, so callers must check before use.
     */
    public final OptionChainRow getLastRow() {
        OptionChainRow lastRow = null;
        if (!rows.isEmpty()) {
            lastRow = (OptionChainRow) rows.get(rows.size() - 1);
        }
        return lastRow;
    }

    /**
     * The center table has a single strike column.
     */
    public static ColumnLayout buildColumns() {
        List cols = new ArrayList();
        cols.add(StrikeColumn.create());
        return new ColumnLayout(cols);
    }

    public static ColumnLayout getColumns() {
        return buildColumns();
    }

    public final void syncListPosition(AbsListView v, boolean scrollState) {
        // A view that is not one of the three lists leaves the flags unchanged, but the all-idle
        // check still runs.
        int index = listViews.indexOf(v);
        if (index != -1) {
            scrollReady[index] = scrollState;
        }
        if (scrollReady[0] && // left
                scrollReady[1] && // main
                scrollReady[2] // right
                ) {
            // reset all to false
            scrollReady[2] = scrollReady[1] = scrollReady[0] = false;
            Iterator it = listViews.iterator();
            while (it.hasNext()) {
                ListView next = (ListView) it.next();
                int elementTop = mainListView.getChildAt(0).getTop();
                // Every list, the center one included, is set to the center list's first visible
                // row and its top offset, which keeps partly scrolled rows lined up.
                next.setSelectionFromTop(mainListView.getFirstVisiblePosition(), elementTop);
            }
        }
    }

    public void notifyRowsChanged() {
        for (BaseTableAdapter adapter : (ArrayList<BaseTableAdapter>) adapters) {
            // Before the animation ends nothing is notified; onAnimationEnded later refreshes all
            // adapters at once.
            if (ready) {
                adapter.notifyChange();
            }
        }
        OptionChainDebug.logIfEnabled("notifyChange");
    }

    public void requestRowQuote(int position, boolean isRight, boolean shouldAdd) {
        // isRight chooses which side's leg of the row is used; the same flag becomes the Right
        // passed to the host.
        AllocationStateStore leg = ((OptionChainRow) rows.get(position)).getSide(isRight);
        // An empty contract id means the leg's contract has not arrived, so the user only gets a
        // toast.
        if (StringUtils.isNotEmpty(leg.getConIdEx())) {
            if (host.validateOrder(leg, Right.of(isRight), model.getExpiry(), shouldAdd)) {
                // The whole table is redrawn only when the host accepts the leg.
                notifyDataSetChanged();
            }
        } else {
            //There's no contract yet
            Context context = container.getContext();
            if (context != null) {
                Toast.makeText(context, R.string.WAIT_FOR_CONTRACTS, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public int getAttrValue(int colorId) {
        // Unboxes the stored color, so an id not resolved by loadAttrColors fails with a
        // NullPointerException.
        return (Integer) attrColors.get(colorId);
    }

    public static int getRowHeight(OptionChainTableAdapter outer) {
        return outer.rowHeight;
    }

    public final void resolveAttr(Context context, TypedValue tv, int colorId) {
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(colorId, tv, true);
        // tv.data is copied into the map at once, which lets callers reuse one TypedValue for
        // every attribute.
        attrColors.put(colorId, tv.data);
    }

    /**
     * Scrolls the lists to the selected row (or strike) and requests the visible contracts.
     */
    public void restoreScroll() {
        if (rows.size() > 0) {
            // A stored row index takes precedence; the selected strike is looked up only when
            // there is none.
            int position = model.getSelectedRowIndex();
            if (position == -1) {
                String strike = model.getSelectedStrike();
                if (StringUtils.isNotEmpty(strike)) {
                    position = indexOfSymbol(strike);
                }
            }
            OptionChainUi ui = model.getUi();
            if (ui != null) {
                // Scroll listeners are attached here, so scrolling updates the model's selected
                // row from now on.
                ui.startScrollListening();
            } else {
                Logger2.warning("NO UI - can not startScrollListening on " + model);
            }
            if (position != -1) {
                for (ListView listView : (ArrayList<ListView>) listViews) {
                    // Centers the target row: with a list 800 pixels high and rows 80 high, 10
                    // rows fit, so row 25 is placed with row 20 at the top.
                    listView.setSelectionFromTop(position - listView.getHeight() / rowHeight / 2, 0);
                }
                // Posted so the request runs after the lists apply the new selection, and the
                // visible range is read from the new positions.
                mainListView.post(new Runnable() {
                    @Override
                    public void run() {
                        OptionChainTableAdapter.this.scheduleVisibleRequest();
                    }
                });
            } else {
                scheduleVisibleRequest();
            }
        }
    }


    @Override
    public void initHeaders() {
        for (BaseTableAdapter adapter : (ArrayList<BaseTableAdapter>) adapters) {
            adapter.refreshHeader();
        }
    }

    public static long getLastRequestTime(OptionChainTableAdapter outer) {
        return outer.lastRequestTime;
    }

    public static TextView getIvLastText(OptionChainTableAdapter outer) {
        return outer.ivLastText;
    }

    public static String getIvLabel() {
        return ivLabel;
    }

    @Override
    public void startScrollListening() {
        // The center list drives the model and requests; the side lists only report idle state for
        // realignment.
        mainListView.setOnScrollListener(new ModelScrollListener(model));
        ((ListView) listViews.get(0)).setOnScrollListener(new ScrollSyncListener());
        ((ListView) listViews.get(2)).setOnScrollListener(new ScrollSyncListener());
    }

    @Override
    public void stopScrollListening() {
        // Clears every list's listener, so scrolling stops updating the model or aligning lists
        // until startScrollListening runs again.
        for (Object listView : listViews) {
            ListView next = (ListView) listView;
            next.setOnScrollListener(null);
        }
    }

    @Override
    public void scheduleVisibleRequest() {
        // With no rows nothing is scheduled and lastRequestTime keeps its old value.
        if (!rows.isEmpty()) {
            final long requestTime = System.currentTimeMillis();
            // Each call takes a new stamp, so during rapid scrolling only the runnable from the
            // newest call sends a request.
            lastRequestTime = requestTime;
            mainListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // only the latest scheduled request is sent
                    if (getLastRequestTime(OptionChainTableAdapter.this) == requestTime) {
                        requestVisibleContractsAction(OptionChainTableAdapter.this);
                    }
                }
            }, 200L);
        }
    }

    public static void requestVisibleContractsAction(OptionChainTableAdapter tab) {
        tab.requestVisibleContracts();
    }


    public final void requestVisibleContracts() {
        // Two extra rows on each side of the visible window are fetched ahead of time.
        int buffer = 2;
        int firstVisibleItem = mainListView.getFirstVisiblePosition() - buffer;
        int lastVisibleItem = mainListView.getLastVisiblePosition() + buffer;
        // An empty list returns before the window is clamped to the adapter's count.
        if (mainListView.getCount() == 0) {
            return;
        }

        int startReqPosition = -1;
        int endReqPosition = -1;
        if (firstVisibleItem < 0) {
            firstVisibleItem = 0;
        }
        int listLength = mainListView.getAdapter().getCount();
        if (lastVisibleItem >= listLength) {
            lastVisibleItem = listLength - 1;
        }
        int syncedRowsLength = rows.size();
        // Consecutive unrequested rows are merged into chunks; for a window 3..11 where rows 3, 4
        // and 8 are already requested, requestRange(5, 7) and requestRange(9, 11) are sent.
        for (int i = firstVisibleItem; i <= lastVisibleItem && i < syncedRowsLength; i++) {
            OptionChainRow row = (OptionChainRow) rows.get(i);
            if (row.getRequestState() == OptionChainRow.STATE.NOT_REQUESTED) {
                // might be a chunk
                endReqPosition = i;
                if (startReqPosition == -1) {
                    startReqPosition = i;
                }
                // Marked before the range is sent, so later passes over the same rows do not
                // request them twice.
                row.setState(OptionChainRow.STATE.REQUESTED);
            } else if (startReqPosition != -1) { // already requested: send the pending chunk before it
                requestRange(startReqPosition, endReqPosition);
                startReqPosition = -1;
                endReqPosition = -1;
            }
        }
        if (startReqPosition != -1) {
            requestRange(startReqPosition, endReqPosition);
        }
    }

    @Override
    public void ensureReady() {
        // Forces the ready state when the animation callback has not arrived, which also attaches
        // the adapters and runs any pending action.
        if (!ready) {
            onAnimationEnded();
        }
    }

    @Override
    public void resetPendingRequests() {
        for (OptionChainRow row : (ArrayList<OptionChainRow>) rows) {
            // Rows still REQUESTED without a reply go back to NOT_REQUESTED so the next visible
            // request sends them again; received rows keep their data.
            if (row.getRequestState() != OptionChainRow.STATE.RECEIVED) {
                row.setState(OptionChainRow.STATE.NOT_REQUESTED);
            }
        }
    }

    @Override
    public void onRowsChanged() {
        // Waits for readiness; the order matters because restoreScroll divides by the row height
        // that rebuildRows measures.
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                rebuildRowsAction(OptionChainTableAdapter.this);
                OptionChainTableAdapter.this.notifyRowsChanged();
                OptionChainTableAdapter.this.restoreScroll();
            }
        });
    }


    public static void rebuildRowsAction(OptionChainTableAdapter tab) {
        tab.rebuildRows();
    }

    @Override
    public void onDetached() { }


    /** The cells show the rows' current data again. */
    public void refresh() {
        // Same effect as notifyDataSetChanged: ignored until the animation has ended.
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        Iterator it = adapters.iterator();
        while (it.hasNext()) {
            BaseTableAdapter adapter = (BaseTableAdapter) it.next();
            if (ready) {
                adapter.notifyDataSetChanged();
            }
        }
        OptionChainDebug.logIfEnabled("notifyDataSetChanged");
    }

    @Override
    public void onVisibilityChanged(boolean enabled) {
    }

    // START optionChainTableView animation state methods ///////////////////////

    /**
     * When table animation ends...
     */
    public void onAnimationEnded() {
        // Adapters are attached only to lists that have none, so calling this again does not reset
        // the lists.
        for (int index = 0; index < 3; index++) {
            ListView listView = (ListView) listViews.get(index);
            if (listView.getAdapter() == null) {
                listView.setAdapter((ListAdapter) adapters.get(index));
            }
        }
        ready = true;
        Runnable action = pendingAction;
        // The pending action is cleared before it runs, so it runs once even if it schedules
        // further work.
        pendingAction = null;
        if (action != null) {
            action.run();
        }
        // Repaints once after readiness, covering any notifications dropped while ready was false.
        notifyDataSetChanged();
        OptionChainDebug.logIfEnabled("animationEnded");
    }

    public final void runWhenReady(Runnable action) {
        // When already ready the action runs at once, and any older stored action is dropped.
        if (ready) {
            pendingAction = null;
            action.run();
        } else {
            pendingAction = action;
        }
    }

    public void resetRequestStates() {
        // Unlike resetPendingRequests this also resets received rows, so every row is requested
        // again when it becomes visible.
        Iterator rowIterator = rows.iterator();
        OptionChainRow row;
        while (rowIterator.hasNext()) {
            row = (OptionChainRow) rowIterator.next();
            row.setState(OptionChainRow.STATE.NOT_REQUESTED);
        }
    }

    // END optionChainTableView animation state methods ///////////////////////

    // START rows methods ///////////////////////

    /**
     * Reloads the rows from the model, keeping a trailing footer row, and measures the row height.
     */
    public final void rebuildRows() {
        OptionChainRow lastRow;
        // A footer row at the end of the old list is kept and re-added after the model's rows,
        // since the model's rows do not include it.
        if (rows.isEmpty() || !(lastRow = getLastRow()).isFooter()) {
            lastRow = null;
        }
        rows.clear();
        List modelRows = model.getRows();
        // Refills the shared list in place so all three adapters see the new rows without being
        // rebuilt.
        rows.addAll(modelRows);
        if (lastRow != null) {
            rows.add(lastRow);
        }
        if (!rows.isEmpty()) {
            // Builds a throwaway view for row 0 from the left adapter; measure(0, 0) passes
            // unspecified specs, so the view takes its natural height.
            View view = ((BaseTableAdapter) adapters.get(0)).getView(0, null, (ViewGroup) listViews.get(0));
            view.measure(0, 0);
            rowHeight = view.getMeasuredHeight();
        }
    }

    public final void requestRange(int start, int end) {
        String expiry;
        OptionChainRow firstRow = (OptionChainRow) rows.get(start);
        // A single row sends its strike alone; a chunk sends the first and last strikes joined by
        // a dash, for example "100-110".
        if (start == end) {
            expiry = firstRow.getStrike();
        } else {
            OptionChainRow lastRow = (OptionChainRow) rows.get(end);
            expiry = firstRow.getStrike() + "-" + lastRow.getStrike();
        }
        List<String> expiryList = new ArrayList<>();
        expiryList.add(expiry);
        // The range string is passed to the host as a one-element list together with this page's
        // model.
        host.updateLegs(model, expiryList);
    }

    public View getContainer() {
        return container;
    }

    @Override
    public String toString() {
        return "OptionChainTableAdapterTab[m_expiry=" + model.getExpiry() + "]";
    }

    @Override
    public void updateFromRecord(final Record stockRec) {
        Activity activity = host.getActivity();
        if (activity != null) {
            // Posted to the UI thread because the record update may arrive on another thread; with
            // no activity the text is left unchanged.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String ivLastText = stockRec.impliedVolatility();
                    if (ivLastText != null) {
                        // Shows the implied volatility after the IV label, or clears the text when
                        // the record has none.
                        getIvLastText(OptionChainTableAdapter.this).setText(OptionChainTableAdapter.getIvLabel() + ": " + ivLastText);
                    } else {
                        getIvLastText(OptionChainTableAdapter.this).setText("");
                    }
                }
            });
        }
    }

    /**
     * Returns the first row whose strike equals the given string, or -1 if none matches.
     */
    public final int indexOfSymbol(final String symbol) {
        return indexOf(new ObjectFilter() {
            public boolean matches(OptionChainRow row) {
                return StringUtils.areEqual(symbol, row.getStrike());
            }

            @Override
            public boolean accept(Object object) {
                return matches((OptionChainRow) object);
            }
        });
    }

    /**
     * Linear scan over the shared rows in display order; only the first match counts.
     */
    public int indexOf(ObjectFilter filter) {
        for (int i = 0; i < rows.size(); i++) {
            if (filter.accept(rows.get(i))) {
                return i;
            }
        }
        return -1;
    }

    // START display methods ///////////////////////

    public final void loadAttrColors(Context activity) {
        // One TypedValue is reused for all twelve attributes because resolveAttr copies each value
        // out right away.
        TypedValue tv = new TypedValue();
        Context context = activity;
        resolveAttr(context, tv, R.attr.buy_blue_5);
        resolveAttr(context, tv, R.attr.common_red_5);
        resolveAttr(context, tv, R.attr.buy_sell_color);
        resolveAttr(context, tv, R.attr.primary_text);
        resolveAttr(context, tv, R.attr.secondary_text);
        resolveAttr(context, tv, R.attr.buy_blue_100);
        resolveAttr(context, tv, R.attr.buy_blue_25);
        resolveAttr(context, tv, R.attr.common_red_100);
        resolveAttr(context, tv, R.attr.common_red_25);
        resolveAttr(context, tv, R.attr.combo_builder_negative_button_color);
        resolveAttr(context, tv, R.attr.table_header_bg);
        resolveAttr(context, tv, R.attr.in_the_money);
    }
    // END display methods ///////////////////////

    // START fixed Table Adapter ///////////////////////

    public class SideCellAdapter extends BaseTableAdapter {
        /**
         * Holds the color mapper passed in as colorMapper; it is handed to cells as their mapper.
         */
        public final IndexMapper widthProvider;
        /**
         * The side's width budget, half of what the center column leaves.
         */
        public final int maxWidth;
        /**
         * True for the right-hand list; chooses the header scroll, the column descriptor side and
         * the leg side for quote requests.
         */
        public final boolean rightSide;
        public List rows;
        /**
         * Only trading layouts get a column descriptor; otherwise it stays null.
         */
        public final ColumnDescriptor columnChooser;
        public final OptionChainTableAdapter table;

        public SideCellAdapter(Activity activity, int rowResourceId, boolean rightSide, OptionChainTableAdapter table, List rows, IndexMapper colorMapper, int maxWidth) {
            super(activity, rowResourceId, TableLayoutRegistry.getOptionChainLayout());
            this.table = table;
            this.rows = rows;
            this.rightSide = rightSide;
            this.widthProvider = colorMapper;
            this.maxWidth = maxWidth;
            this.columnChooser = getLayout().isTradingLayout() ? new ColumnDescriptor().forSide(rightSide) : null;
        }

        @Override
        public ColumnCell createCellHolder(TableColumn column, View v, boolean firstLayout) {
            // Option chain columns build their own cell; if that cell is an OptionChainCell,
            // touches on the row are handed to it with this adapter's side.
            if (column instanceof OptionChainColumn) {
                final ColumnCell cell = ((OptionChainColumn) column).createHolder(v, rightSide, widthProvider);
                // A touch on a side cell hands its row to the cell (the bid cell asks for the quote).
                if (cell instanceof OptionChainCell) {
                    v.setOnTouchListener(new RowTouchListener() {
                        @Override
                        public void onRowTouch(ListView list, int viewPosition) {
                            ((OptionChainCell) cell).onRowQuoteRequest(list, viewPosition, rightSide);
                        }
                    });
                }
                return cell;
            }
            ColumnCell base = super.createCellHolder(column, v, firstLayout);
            // Column chooser cells get the color mapper and descriptor, and a touch asks for that
            // side's leg, adding it when the column is an add column.
            if (base instanceof ColumnChooserCell) {
                ColumnChooserCell wc = (ColumnChooserCell) base;
                wc.setColorMapper(widthProvider);
                wc.setDescriptor(columnChooser);
                // Assumes column chooser cells always come from WebAppColumn entries.
                final WebAppColumn webAppColumn = (WebAppColumn) column;
                v.setOnTouchListener(new RowTouchListener() {
                    @Override
                    public void onRowTouch(ListView list, int viewPosition) {
                        ListAdapter adapter = list.getAdapter();
                        // The touch is acted on only when the touched list is backed by a side
                        // adapter.
                        if (adapter instanceof SideCellAdapter) {
                            boolean shouldAdd = webAppColumn.isAddColumn();
                            requestRowQuote(viewPosition, rightSide, shouldAdd);
                        }
                    }
                });
            }
            return base;
        }

        @Override
        public int computeCellWidth(List list, ViewGroup viewGroup) {
            int horizontalPadding = horizontalPadding(viewGroup);
            // Starts from the table width minus the row padding, then subtracts each column's own
            // padding.
            int colWidth = getTableWidth(viewGroup.getContext()) - horizontalPadding;
            int available = maxWidth - horizontalPadding;
            Iterator it = list.iterator();
            while (it.hasNext()) {
                colWidth -= ((TableColumn) it.next()).getPadding();
            }
            int usedWidth = 0;
            int weight = 0;
            Iterator it2 = list.iterator();
            while (it2.hasNext()) {
                // Each column's share is its weight as a percentage of the remaining width, summed
                // over all columns.
                usedWidth += ((TableColumn) it2.next()).getWeight() * colWidth / 100;
                weight++;
            }
            // Surplus width within the side budget is split evenly: with 960 usable, two 20-weight
            // columns use 384, and a budget of 400 gives each (400 - 384) / 2 = 8 extra.
            if (available > usedWidth) {
                return (available - usedWidth) / weight;
            }
            return 0;
        }

        public OptionChainTableAdapter getTable() {
            return table;
        }

        @Override
        public void refreshHeader() {
            int hscrollId;
            if (rightSide) {
                hscrollId = R.id.right_scroll;
            } else {
                hscrollId = R.id.left_scroll;
            }
            // Each side rebuilds its header inside its own horizontal scroll from the shared
            // container.
            super.rebuildHeader(table.getContainer().findViewById(hscrollId));
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (OptionChainDebug.enabled) {
                perfTracer.start();
            }
            view = super.getView(position, view, parent);
            // Forces the measured row height so this list's rows line up with the other two lists.
            view.getLayoutParams().height = OptionChainTableAdapter.getRowHeight(OptionChainTableAdapter.this);
            if (OptionChainDebug.enabled) {
                perfTracer.stop();
            }
            return view;
        }

        @Override
        public List getRows() {
            return rows;
        }

        @Override
        public void addTrailingSpacer(ViewGroup row, int rowWidth) {
            if (row != null) {
                int childCount = row.getChildCount();
                // The id the spacer is positioned against is derived from the row's child count
                // before the spacer is added.
                int spacerId = childCount + 1862861107;
                int horizontalPadding = horizontalPadding(row);
                int availableWidth = maxWidth - horizontalPadding;
                // Rows already wider than the side budget get no spacer.
                if (rowWidth > availableWidth) {
                    return;
                }
                // Fills the remaining budget plus the base adapter's extra, so short rows still
                // reach the side's full width.
                int spacerWidth = (availableWidth - rowWidth) + getSpacerExtra();
                if (spacerWidth > 0) {
                    View spacer = new View(row.getContext());
                    row.addView(spacer);
                    RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) spacer.getLayoutParams();
                    relativeLayoutParams.width = spacerWidth;
                    relativeLayoutParams.height = 10;
                    relativeLayoutParams.addRule(17, spacerId);
                }
            }
        }
    }

    /**
     * Adapter for the center strike column; it shares the rows and color mapper with the side
     * adapters but has no header or touch handling.
     */
    public class FixedCellAdapter extends BaseTableAdapter {
        public final IndexMapper widthProvider;
        public final int maxWidth;
        public List rows;

        public FixedCellAdapter(Activity activity, int rowResourceId, List rows, IndexMapper colorMapper, int maxWidth) {
            super(activity, rowResourceId, OptionChainTableAdapter.getColumns());
            this.rows = rows;
            this.widthProvider = colorMapper;
            this.maxWidth = maxWidth;
        }

        @Override
        public ColumnCell createCellHolder(TableColumn column, View v, boolean firstLayout) {
            // The cast holds because this adapter's columns come only from getColumns, which holds
            // one strike column.
            return ((StrikeColumn) column).createHolder(v, widthProvider);
        }

        @Override
        public int computeCellWidth(List list, ViewGroup viewGroup) {
            int horizontalPadding = horizontalPadding(viewGroup);
            int availableWidth = getTableWidth(viewGroup.getContext()) - horizontalPadding;
            // Uses the strike column width as its budget; otherwise the same surplus calculation
            // as the side adapter.
            int maxAvailableWidth = maxWidth - horizontalPadding;
            Iterator columnIterator = list.iterator();
            while (columnIterator.hasNext()) {
                availableWidth -= ((TableColumn) columnIterator.next()).getPadding();
            }
            Iterator columnIterator2 = list.iterator();
            int usedWidth = 0;
            int columnCount = 0;
            while (columnIterator2.hasNext()) {
                usedWidth += ((TableColumn) columnIterator2.next()).getWeight() * availableWidth / 100;
                columnCount++;
            }
            if (maxAvailableWidth > usedWidth) {
                return (maxAvailableWidth - usedWidth) / columnCount;
            }
            return 0;
        }

        @Override
        public void refreshHeader() {
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (OptionChainDebug.enabled) {
                perfTracer.start();
            }
            view = super.getView(position, view, parent);
            // Same forced height as the side lists, keeping strikes aligned with their side cells.
            view.getLayoutParams().height = OptionChainTableAdapter.getRowHeight(OptionChainTableAdapter.this);
            if (OptionChainDebug.enabled) {
                perfTracer.stop();
            }
            return view;
        }

        @Override
        public List getRows() {
            return rows;
        }
    }

    public final class ModelScrollListener implements AbsListView.OnScrollListener {
        public final OptionChainPage model;

        public ModelScrollListener(OptionChainPage model) {
            this.model = model;
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Records the top visible row as the selection so restoreScroll can return to it after
            // rows change.
            model.setSelectedRowIndex(firstVisibleItem);
            OptionChainUi ui = model.getUi();
            if (ui != null) {
                // Every scroll step re-stamps the debounced request, so contracts are requested
                // only once scrolling pauses for 200 ms.
                ui.scheduleVisibleRequest();
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int state) {
            OptionChainUi ui = model.getUi();
            if (ui != null) {
                ui.scheduleVisibleRequest();
            }
            // State 0 is the list's idle scroll state; only then does the center list count as
            // ready for realignment.
            OptionChainTableAdapter.handleScrollState(OptionChainTableAdapter.this, view, state == 0);
        }
    }

    public static void handleScrollState(OptionChainTableAdapter
                                                  outer, AbsListView v, boolean state) {
        outer.syncListPosition(v, state);
    }

    public final class ScrollSyncListener implements AbsListView.OnScrollListener {
        public ScrollSyncListener() {
        }

        @Override
        public void onScroll(AbsListView view, int firstItem, int visibleCount, int totalCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int state) {
            // Side lists only take part in the idle handshake; their scroll positions are never
            // written to the model.
            syncListPosition(view, state == 0);
        }
    }

    public static OptionChainTableAdapter fromLayout
            (SyncEventRelativeLayout container) {
        // A null container gives null; otherwise the cast relies on the constructor having
        // registered this adapter as the sync source.
        if (container == null) {
            return null;
        }
        return (OptionChainTableAdapter)
                container.getSyncSource();
    }
}
