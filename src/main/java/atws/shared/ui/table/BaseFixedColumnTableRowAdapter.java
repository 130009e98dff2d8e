/*
 * Feeds a RecyclerView with table rows that are split into a fixed part and a horizontally
 * scrolling part, plus an optional header row and optional trailing row. Rows live in an unsorted
 * list; when a sort is active, sortedRows holds the SortingModel's ordering, and every lookup goes
 * through getDisplayedRows. Cell views are inflated per TableColumn by addCells, with widths taken
 * as a percentage share of the screen width. Data changes go through scheduleUpdate, which may
 * pace repeated refreshes with a Handler. The sort key and direction chosen per layout are kept in
 * static maps that all instances share.
 */
package atws.shared.ui.table;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import atws.shared.columnchooser.WebAppColumn;
import atws.shared.ui.component.ProfilingFlags;
import atws.shared.util.AccessibilityHelper;
import atws.shared.util.BaseUIUtil;

import common.ExpandableItem;

import control.ConnectionController;

import model2.ColumnModelBase;

import app.resources2.ResourceStrings;

import resources.DimenRes;
import resources.LayoutIds;
import resources.ViewIds;

import app.sort.SortingModel;

import app.tagging.FieldTags;

import text.Application2;
import text.StringUtils;

import utils.LogWorker;
import utils.Logger2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Subclasses provide the scroll cell group id and may override the hooks that have empty or
 * constant defaults (view types, layouts, padding, header or trailing row, expander) to change
 * which rows and cells are built.
 */
public abstract class BaseFixedColumnTableRowAdapter extends RecyclerView.Adapter implements ColumnListener {

	/**
	 * Base for the view ids given to inflated cells; header cell i gets this value plus i, which
	 * applyCellWidth relies on to place each cell after the previous one.
	 */
	public static int ROW_ID_BASE = 1862861109;
	public static long PACE_DELAY_DEFAULT = 400;
	/**
	 * When paceDelay equals this value, showDetail queues a whole-list refresh instead of
	 * rebinding one row.
	 */
	public static long PACE_DELAY_MAX = 5 * 1000;
	public static int paintCounter;
	public static int extraCounter;
	/**
	 * Saved sort column key per layout key (see getLayoutKey), shared by all adapters in the
	 * process; sortAscByLayout holds the matching direction.
	 */
	public static final Map sortKeyByLayout = new HashMap();
	public static final Map sortAscByLayout = new HashMap();
	public static Application2 paintTimerBefore = new Application2();
	public static Application2 paintTimerAfter = new Application2();
	public OnRowClickListener rowClickListener;
	public boolean changePending;
	public List sortedRows;
	/**
	 * Set when an update arrives while a paced message is queued; the Handler reads and clears it
	 * to decide whether to refresh when the delay ends.
	 */
	public volatile boolean pacePending;
	/**
	 * Listeners run after each paced update; addUpdateListener keeps at most one entry per
	 * listener.
	 */
	public final List pendingRunnables = new ArrayList();
	public final Runnable immediateUpdate = () -> refreshNow();
	public final Runnable pacedUpdate = () -> runPacedUpdate();
	/**
	 * Zero turns pacing off, so scheduleUpdate refreshes on every call.
	 */
	public long paceDelay = 0; // by default disabled
	/**
	 * Starts at -1 so the first scheduleUpdate always sees a changed row count and refreshes
	 * without pacing.
	 */
	public int lastRowCount = -1;
	public final Handler pacer;
	public long lastLogTime = System.currentTimeMillis();
	public int inflatedCount = 0;
	/**
	 * Screen width that column shares are not taken from; it is computed once in the constructor.
	 */
	public int reservedWidth;
	public final View.OnClickListener headerClickListener = view -> onHeaderClick(view);
	public boolean needsRebind;
	public final List rows;
	public final UiHost host;
	public final int rowLayoutId;
	public final int headerLayoutId;
	public final int pinnedLayoutId;
	public final ColumnLayout tableModel;
	public final LayoutInflater inflater;
	public final RowExpander expandLogic;
	public final SortingModel sortModel;

	public BaseFixedColumnTableRowAdapter(UiHost activityHost, int rowLayout, int headerLayout, int pinnedLayoutId2, ColumnLayout table) {
		// Handler(Callback) binds to the constructing thread's Looper, so the adapter must be
		// created on a thread that has one, normally the UI thread. Message 1 is the pacing timer.
		pacer = new Handler( new Handler.Callback() {
			/**
			 * @return true if the message should not be processed by
			 * the rest of the chain.
			 */
			@Override
			public boolean handleMessage( Message msg) {
				// The flag is cleared before the update runs, so a change that arrives during the
				// update marks a new pending refresh instead of being lost.
				final boolean pending = pacePending;
				pacePending = false;
				if (pending) {
					pacedUpdate.run();
					if (ConnectionController.isExtLogEnabled()) {
						logDebug( "Table paced update executed", true);
					}
				}
				// Returning true stops any further handling of message 1.
				return true;
			}
		});
		// This calls overridable getExtraPadding and getDefaultPadding before a subclass
		// constructor has run, so overrides must not depend on subclass fields.
		reservedWidth = computeReservedWidth();
		setHasStableIds(false);
		needsRebind = true;
		rows = new ArrayList(12);
		host = activityHost;
		rowLayoutId = rowLayout;
		headerLayoutId = headerLayout;
		pinnedLayoutId = pinnedLayoutId2;
		tableModel = table;
		Activity activity = activityHost.activity();
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Many methods call expandLogic without a null check; RowExpander.NONE is the default that
		// stands for no expanding.
		expandLogic = createExpandLogic();
		if (expandLogic == null) {
			Logger2.warn("m_expandLogic == null is deprecated! Please use TableExpandLogic.NULL instead of null.");
		}
		sortModel = createSortModel(activity);
	}

	public SortingModel createSortModel(Context context) {
		return new SortingModel(context, this);
	}

	/**
	 * Sizes and anchors one header cell inside a RelativeLayout row. Text cells get the header's
	 * top and bottom padding from resources and keep their own start and end padding.
	 */
	public static void applyCellWidth( ViewGroup row, View thisCellView, int cellWidth) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) thisCellView.getLayoutParams();
		params.width = cellWidth;
		if((thisCellView instanceof TextView)) {
			// text cells are aligned to the baseline of the title
			params.addRule( RelativeLayout.ALIGN_BASELINE, ViewIds.titleId);
			final int horTitlePadding = thisCellView.getPaddingStart();
			final int topTitlePadding = ResourceStrings.getDimenPx( DimenRes.headerPaddingTop);
			final int horTitlePadding2 = thisCellView.getPaddingEnd();
			final int bottomTitlePadding = ResourceStrings.getDimenPx( DimenRes.headerPaddingBottom);
			thisCellView.setPaddingRelative( horTitlePadding, topTitlePadding, horTitlePadding2, bottomTitlePadding);
		}
		// A row whose only child is this cell puts it at the start. Otherwise the cell is anchored
		// after the view whose id is one less, which works only because inflateHeaderColumns gives
		// header cells consecutive ids.
		if ( row.getChildCount() == 1) {// align to start: for title
			params.addRule( RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
		} else {// by default set to end of previous view
			params.addRule( RelativeLayout.END_OF, thisCellView.getId() - 1);
		}
	}

	/**
	 * Applies a sort restored from the static maps. The rows are sorted again only when a key was
	 * saved; with a null key the current sortedRows is kept.
	 */
	private void applySavedSort( String sortKey, Boolean sort) {
		final TableColumn sortColumn = tableModel.findColumn( sortKey);
		sortModel.setSortColumn( sortColumn, sort, false);
		if (sortKey != null) {
			List rows = getRows();
			sortedRows = sortModel.sort( rows);
		}
	}

	/**
	 * onDataChanged runs first so subclasses can rebuild their data before RecyclerView rebinds.
	 */
	private void refreshNow() {
		onDataChanged();
		notifyDataSetChanged();
		if ( ConnectionController.isExtLogEnabled()) {
			logDebug("Update", false);
		}
	}

	/**
	 * Makes header texts look alike when their fitted sizes differ. Nothing changes for an empty
	 * or single-entry map, or without an Activity. Each TextView's fitted size comes from its
	 * layout width minus its left and right padding.
	 */
	public static void adjustHeaderTextSize(Map map, UiHost host) {
		Context context = host.activity();
		if ( StringUtils.isEmpty(map) || map.size() == 1 || context == null) {
			return;
		}
		TypedValue tv = new TypedValue();
		context.getResources().getValue( DimenRes.fontScale, tv, true);
		Map fontMap = new HashMap();
		float desiredSize = 0;
		for (TextView m : (Collection<TextView>) map.values()) {
			int padding = m.getLayoutParams().width;
			final int width = View.MeasureSpec.getSize( View.MeasureSpec.makeMeasureSpec( padding, View.MeasureSpec.EXACTLY)) - m.getPaddingLeft() - m.getPaddingRight();
			final float fitSize = BaseUIUtil.fitTextViewSizeScaled( m, m.getText(), width, tv.getFloat(), 1);

			// desiredSize ends as the largest fitted size among the cells.
			if (desiredSize == 0 || fitSize > desiredSize) {
				desiredSize = fitSize;
			}
			// fontMap counts how many cells fit each size; one distinct size means the headers
			// already match.
			Integer count = (Integer) fontMap.get( fitSize);
			if (count == null) {
				fontMap.put( fitSize, 1);
			} else {
				fontMap.put( fitSize, count = count + 1);
			}
		}
		if ( fontMap.size() == 1) {
			// no need to adjust if all fonts are same
			return;
		}

		double totalSize = 0;
		for (Float size : (Set<Float>) fontMap.keySet()) {
			Integer chanceCount = (Integer) fontMap.get( size);
			totalSize += size * chanceCount.intValue();
		}
		// The count-weighted sum divided by the number of cells is the mean fitted size. Example:
		// fits of 12, 12 and 16 px give a mean of 13.33; 1.15 times that is 15.33, which is below
		// the maximum of 16, so 15.33 px becomes the maximum.
		double averageSize = totalSize / map.size();
		float orgSize = Math.min( (float) (1.15 * averageSize), desiredSize);

		// density independent sizes
		float minDensityIndependentTextSize = (float) (averageSize / BaseUIUtil.getScale());
		// Both bounds are divided by the display scale before use: the mean becomes the minimum
		// for adjustable views, and the capped size is the size set on every header.
		float maxDensityIndependentTextSize = orgSize / BaseUIUtil.getScale();
		for( TextView m : (Collection<TextView>) map.values()) {
			if ( m instanceof AdjustableTextView) {
				AdjustableTextView adjustableTextView = (AdjustableTextView) m;
				adjustableTextView.minTextSizeDip( minDensityIndependentTextSize);
			}
			m.setTextSize( maxDensityIndependentTextSize);
		}

		if (Logger2.isDebugEnabled()) {
			Logger2.debug( "WebAppColumn.adjustColumnsHeaderMinTextSize FontMap:" + fontMap);
			Logger2.debug( String.format("WebAppColumn.adjustColumnsHeaderMinTextSize: NONE density MIN size=%s, orig MAX=%s, adjusted MAX=%s",
								minDensityIndependentTextSize, desiredSize / BaseUIUtil.getScale(), maxDensityIndependentTextSize));
		}

		// The columns re-apply their own styling to their cells after the text size change.
		for (TableColumn column : (Set<TableColumn>) map.keySet()) {
			TextView cell = (TextView) map.get(column);
			column.applyTo( cell);
		}
	}

	/**
	 * This is the unpaced and end-of-pace refresh: rebinding plus the registered update listeners,
	 * whereas immediateUpdate only rebinds.
	 */
	private void runPacedUpdate() {
		immediateUpdate.run();
		runListeners();
	}

	/**
	 * Event upon click on sortable column header.
	 */
	private void onHeaderClick( View v) {
		refreshAllCells();
	}

	private static void logDebug( String msg, boolean dump) {
		Logger2.log( "BaseFixedColumnTableRowAdapter:" + msg, dump);
	}

	/**
	 * Clears saved sorts for every layout, because the maps are static.
	 */
	public static void clearSortCache() {
		sortKeyByLayout.clear();
		sortAscByLayout.clear();
	}

	public static void resetPaintTimers() {
		paintTimerBefore.reset();
		paintTimerAfter.reset();
		paintCounter = 0;
	}

	public HeaderRowHolder createRowHolder( View view, List cells, boolean isMain) {
		return new HeaderRowHolder( view, cells, isMain);
	}

	/**
	 * Each column with several values moves to its next one, and then the whole table rebinds.
	 */
	public void refreshAllCells() {
		final List selections = tableModel.getActiveColumns();
		final Iterator iterator = selections.iterator();
		while( iterator.hasNext()) {
			final TableColumn o = (TableColumn) iterator.next();
			if ( o.hasMultipleValues()) {
				o.selectNext();
			}
		}
		onColumnsChanged();
	}

	/**
	 * view type of the last item when a trailing row is shown.
	 */
	public Integer getSpecialViewType( int position, int count, int size) {
		return position == count - 1 ? 5 : null;
	}

	public final int getPinnedLayoutId() {
		return pinnedLayoutId;
	}

	public void reloadSortedRows() {
		final List rows = getRows();
		List sortedRows = sortModel.sort( rows);
		this.sortedRows = sortedRows;
	}

	public int computeReservedWidth() {
		return getExtraPadding() + getDefaultPadding();
	}

	@Override
	public boolean matches( TableColumn columnModelBase, Boolean ascending, boolean sameColumn, boolean refreshSort) {
		onChangesRequested();
		return true;
	}

	public int getDefaultPadding() {
		return ResourceStrings.getDimenPx( DimenRes.defaultPadding);
	}

	public ColumnModelBase getRowAt( int position) {
		return (ColumnModelBase) getRows().get(position);
	}

	/**
	 * Default view type for data rows; onCreateViewHolder builds a split fixed and scrolling row
	 * for types 3 and 4.
	 */
	public int getRowViewType( ColumnModelBase row) {
		return 3;
	}

	public ColumnLayout getTableModelFor( int viewType) {
		return tableModel;
	}

	public int getRowLayoutId( int viewType) {
		return rowLayoutId;
	}

	/** The layout of the fixed part of a combo leg row: a regular row unless a subclass shows legs its own way. */
	public int getLegFixedRowLayout() {
		return rowLayoutId;
	}

	/** The layout of the scrolled part of a combo leg row: a regular row unless a subclass shows legs its own way. */
	public int getLegScrollableRowLayout() {
		return rowLayoutId;
	}

	public int getExtraPadding() {
		return 0; //no extra padding by default
	}

	/**
	 * Builds a holder for a row layout that has both a fixed part and a scrolling part. Default
	 * and extra columns go into the fixed part, and display columns go into the scroll cell group.
	 * The fixed holder is made with isMain false, so it never writes a title.
	 */
	public RowViewHolder createFixedRowHolder( View row, ColumnLayout tableModel, int viewId) {
		View fixedRow = row.findViewById( ViewIds.fixedRowId);
		List headerCells = createHeaderCells( row, fixedRow, tableModel, viewId);
		HeaderRowHolder first = createRowHolder( fixedRow, headerCells, false);
		View scrollRow = row.findViewById( ViewIds.scrollRowId);
		List pinnedCells = createPinnedCells(scrollRow, tableModel, viewId);
		CellsViewHolder second = new CellsViewHolder( scrollRow, pinnedCells);
		return createFixedRow( row, first, second, viewId);
	}

	/**
	 * Builds one binder over all cells of a row that is bound as one piece: the cells of its fixed
	 * part and those of its scrolling part; a row without a fixed part is fixed as a whole.
	 */
	public RowBinder createRowBinder( boolean isMain, View rowView, ColumnLayout tableModel, int viewType) {
		View fixedRow = rowView.findViewById( ViewIds.fixedRowId);
		// A row layout without a fixed part is used whole as the fixed part, and the scrolling
		// cells are added only when a scroll part exists.
		if ( fixedRow == null) {
			fixedRow = rowView;
		}
		List cells = createHeaderCells( rowView, fixedRow, tableModel, viewType);
		View scrollRow = rowView.findViewById( ViewIds.scrollRowId);
		if ( scrollRow != null) {
			cells.addAll( createPinnedCells( scrollRow, tableModel, viewType));
		}
		return new RowBinder( fixedRow, cells, isMain);
	}

	/**
	 * With autoHeight the row takes the height of its content (e.g. a header whose text wraps).
	 */
	public RowBinder wrapRowBinder( View rowView, RowBinder binder, boolean autoHeight) {
		ViewGroup.LayoutParams params = rowView.getLayoutParams();
		if ( autoHeight && params != null) {
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			rowView.setLayoutParams( params);
		}
		return binder;
	}

	public abstract int getScrollCellGroupId();

	/**
	 * Null before the sort model is created, because ColumnSection reads it while holders are
	 * being built.
	 */
	public final String getSortKeyValue() {
		return sortModel != null? sortModel.getSortKey() : null;
	}

	/**
	 * Returns null and logs both lists when the position is past the displayed rows, for example
	 * after the rows shrank but before the rebind.
	 */
	public ColumnModelBase getSortedRow( int position) {
		List rows = getDisplayedRows();
		final int size = rows.size();
		if ( position < size) {
			return (ColumnModelBase) rows.get( position);
		}
		Logger2.error("sorted rows index mismatch: position=" + position + " size=" + size);
		Logger2.error("sorted rows =" + sortedRows);
		Logger2.error("rows =" + this.rows);
		Logger2.error("sortModel =" + sortModel);
		return null;
	}

	/**
	 * The sorted list when a sort is active, otherwise the unsorted rows; positions from
	 * RecyclerView index this list.
	 */
	public List getDisplayedRows() {
		List rows = sortedRows;
		return rows != null ? rows : getRows();
	}

	/**
	 * The index is into the displayed (possibly sorted) order, and -1 means no row matched.
	 */
	public int findRowIndex( ObjectFilter rowFilter) {
		final List rows = getDisplayedRows();
		for( int i = 0; i < rows.size(); i++) {
			if ( rowFilter.accept( (ColumnModelBase) rows.get(i))) {
				return i;
			}
		}
		return -1;
	}

	public final View inflateHeaderCell( TableColumn column, ViewGroup newRow) {
		final int headerId = column.getDefaultIndex();
		// The header layout is the resource returned by getDefaultIndex; its text cell is found by
		// the column's header cell id and bound to the sort model for click and sort indicators.
		View headerView = inflater.inflate( headerId, newRow, false);
		TextView cellView = (TextView) headerView.findViewById( column.getHeaderCellId());
		if(cellView == null) {
			Logger2.error("no headerCell for column " + column.getKey() + " found");
		} else {
			sortModel.bindHeader( cellView, column);
		}
		AccessibilityHelper.appendNotSortableDescription( cellView, column);
		return headerView;
	}

	public View inflateLayout( int layoutId, ViewGroup parent) {
		System.currentTimeMillis();
		return inflater.inflate( layoutId, parent, false);
	}

	public RowExpander createExpandLogic() {
		return RowExpander.NONE;
	}

	/**
	 * The key combines the table type and list type, so each list keeps its own sort. An empty
	 * key, which happens when there is no table model, leaves the sort unchanged.
	 */
	public void restoreSort( String listType) {
		final String layoutKey = getLayoutKey( listType);
		if (StringUtils.isEmpty( layoutKey) ) {
			return;
		}
		applySavedSort( (String) sortKeyByLayout.get( layoutKey), (Boolean) sortAscByLayout.get( layoutKey));
	}

	public final void addSpacerCell( ViewGroup newRow) {
		final View titleSpace = inflater.inflate( LayoutIds.spacerLayout, newRow, false);
		newRow.addView( titleSpace);// title space
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleSpace.getLayoutParams();
		params.addRule( RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		params.addRule( RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
	}

	/**
	 * The listener runs once right away, in addition to after every paced update, and adding it a
	 * second time does not register it twice.
	 */
	public void addUpdateListener( Runnable listener) {
		if( ! pendingRunnables.contains(listener)) {
			pendingRunnables.add( listener);
		}
		listener.run(); // process update at first resume
	}

	/**
	 * returns map of column to its header text view
	 */
	public final Map inflateHeaderColumns( List columns, View row, int cellrowId, int maxWidth, boolean fill) {
		final Map result = new HashMap();
		final int width = getScreenWidth() - reservedWidth;
		if( width <= 0 ) {
			return result;
		}
		// The title view is looked up before removeAllViews so the same view can be put back
		// first, ahead of the cells.
		ViewGroup newRow = (ViewGroup) row.findViewById( cellrowId);
		int start = newRow.getPaddingStart();
		int end = newRow.getPaddingEnd();
		final int vPadding = 0;
		newRow.setPaddingRelative( start, vPadding, end, vPadding);
		View titleView = newRow.findViewById( ViewIds.titleId);
		newRow.removeAllViews();
		final int cellVPadding = ResourceStrings.getDimenPx( DimenRes.cellVerticalPadding);
		// With fill, min-width columns share the surplus width equally (see
		// computeAvailableSpacing); without fill, cells get only their weight share.
		final int extraSpace = fill ? computeAvailableSpacing( columns, maxWidth) : 0;
		if (titleView != null) {
			newRow.addView( titleView);
			titleView.setPaddingRelative( titleView.getPaddingStart(), cellVPadding, titleView.getPaddingEnd(), cellVPadding);
		}
		// remember size of all cells
		int spaceUsed = 0;
		for (int i = 0, _count = columns.size(); i < _count; i++) {
			TableColumn column = (TableColumn) columns.get( i);
			// A row without a title gets a spacer cell in its place, so the first header cell
			// still has something at the start to follow.
			if( titleView == null && i == 0 ) {
				addSpacerCell( newRow);
				titleView = newRow.findViewById( ViewIds.titleId);
				titleView.setPaddingRelative( titleView.getPaddingStart(), cellVPadding, titleView.getPaddingEnd(), cellVPadding);
			}
			View cell = inflateHeaderCell( column, newRow);
			TextView t = (TextView) cell.findViewById( column.getHeaderCellId());
			cell.setId( ROW_ID_BASE + i);
			newRow.addView( cell);
			if ( t != null) {
				result.put( column, t);
			}
			// Example: with a screen width of 360, reservedWidth 16, weight 25, extraSpace 10 and
			// padding 4, the cell is 25 * 344 / 100 = 86, plus 10 and 4, which is 100 px.
			int cellWidth = (column.getWeight() * width) / 100 + extraSpace + column.getPadding();
			spaceUsed += cellWidth;
			applyCellWidth( newRow, cell, cellWidth);
			column.applyTo( t);
		}
		// With fill, whatever is left of the row width after the fixed part, reservedWidth and all
		// cells goes to the last child. Example: 600 - 0 - 16 - 500 leaves 84 px for it.
		if( fill && columns.size() > 0 ) {
			int lastCell = getCellWidth() - maxWidth - reservedWidth - spaceUsed;
			if( lastCell > 0 ) {
				newRow.getChildAt( newRow.getChildCount() - 1).getLayoutParams().width += lastCell; // last cell
			}
		}
		return result;
	}

	/**
	 * Returns the equal extra width each min-width column gets. The column paddings are removed
	 * from the base width, the min-width columns' weight shares are added up, and the shortfall
	 * from the row width, less reservedWidth and maxWidth, is divided among them. Example: base
	 * 344 with weights 30 and 20 gives 103 + 68 = 171; a row of 600 with maxWidth 200 leaves 384,
	 * so each column gets (384 - 171) / 2 = 106. No min-width columns, or no surplus, gives 0.
	 */
	public final int computeAvailableSpacing( List columns, int maxWidth) {
		int itemsNum = 0;
		int reslivedSize = 0;
		int width = getScreenWidth() - reservedWidth;
		for (Iterator iterator = columns.iterator(); iterator.hasNext();) {
			TableColumn column = (TableColumn) iterator.next();
			width -= column.getPadding();
		}
		Iterator iterator = columns.iterator();
		while (iterator.hasNext()) {
			TableColumn column = (TableColumn) iterator.next();
			if( column.hasMinWidth() ) {
				reslivedSize += (column.getWeight() * width) / 100;
				itemsNum++;
			}
		}
		final int totalSize = getCellWidth() - reservedWidth - maxWidth;
		if( itemsNum > 0 && totalSize > reslivedSize) {
			return (totalSize - reslivedSize) / itemsNum;
		}
		return 0;
	}

	public ColumnLayout getTableModel() {
		return tableModel;
	}

	/**
	 * The market data fields that the table's columns show; a new list, so that callers may change it.
	 */
	public List getFields() {
		return tableModel == null ? new ArrayList() : tableModel.getFields();
	}

	/**
	 * The fields that the records of the rows are subscribed for: those of the columns.
	 */
	public List getMarketDataFields() {
		return getFields();
	}

	/**
	 * Sum of the default columns' weight shares, which is the width of the fixed part. Callers
	 * pass it as maxWidth so that scrolling cells fill only what is left.
	 */
	public int computeColumnsWidth( ColumnLayout tableModel) {
		int w = 0;
		final int width = getScreenWidth() - reservedWidth;
		final Iterator iterator = tableModel.getDefaultColumns().iterator();
		while( iterator.hasNext()) {
			final TableColumn column = (TableColumn) iterator.next();
			w += (column.getWeight() * width) / 100;
		}
		return w;
	}

	@Override
	public void onSortStateChanged() {
		onColumnsChanged();
	}

	/**
	 * Column changes rebind everything, because cell content and widths can both change.
	 */
	public void onColumnsChanged() {
		notifyDataSetChanged();
	}

	public void removeSavedSort( String listType) {
		final String layoutKey = getLayoutKey( listType);
		if (StringUtils.isEmpty( layoutKey) ) {
			return;
		}
		sortKeyByLayout.remove( layoutKey);
		sortAscByLayout.remove( layoutKey);
	}

	public void onRowBound( View itemView, ColumnModelBase row) {
	}

	public Activity activity() {
		return host.activity();
	}

	/**
	 * Collapses the currently expanded row.
	 */
	public void refreshExpanded() {
		if( RowExpander.isRealExpander( expandLogic) ) {
			expandLogic.collapseCurrent( getDisplayedRows());
			notifyDataSetChanged();
		}
	}

	/**
	 * The smaller screen side, so column widths stay the same in portrait and landscape.
	 */
	public int getScreenWidth() {
		return BaseUIUtil.getScreenMinDimension( host.activity());
	}

	/**
	 * Runs on the UI thread. The expander marks the row in the displayed order, then applies the
	 * state for the key over the unsorted rows, and then a normal, possibly paced, update is
	 * scheduled.
	 */
	public void setExpanded( String key, int index) {
		runOnUi( new Runnable() {
			@Override
			public void run() {
				expandLogic.setExpanded( getDisplayedRows(), key, index);
				applyExpandState( key);
				notifyChange();
			}
		});
	}

	public List getColumns() {
		return tableModel.getActiveColumns();
	}

	public RowViewHolder createFixedRow( View view, HeaderRowHolder first, CellsViewHolder second, int viewType) {
		return new RowViewHolder( view, first, second);
	}

	public UiHost getHostProvider() {
		return host;
	}

	/**
	 * Three cases. A changed row count always refreshes right away with listeners. With pacing on
	 * and not forced, the first call refreshes at once and starts the timer, and calls made while
	 * the timer runs only set pacePending. Otherwise it refreshes with listeners every time.
	 * Example: with paceDelay 400, three calls within 400 ms cause one immediate rebind and one
	 * paced rebind plus listeners when the timer fires.
	 */
	public void scheduleUpdate( boolean force) {
		needsRebind = true;
		int rowCount = getRows().size();
		if( rowCount != lastRowCount) {
			if ( ConnectionController.isExtLogEnabled()) {
				logDebug(
					"rows num changed - notify without pace (" + lastRowCount + "->"
							+ rowCount + ")", true);
			}
			runOnUi( pacedUpdate);
		} else if ( paceDelay != 0 && !force)  {
			if (!pacer.hasMessages(1)) {
				runOnUi( immediateUpdate);
				pacePending = false;
				pacer.sendEmptyMessageDelayed( 1, paceDelay);
				if (ConnectionController.isExtLogEnabled()) {
					logDebug("Table executed pacer started", true);
				}
			} else {
				pacePending = true;
			}
		} else {
			runOnUi( pacedUpdate);
		}
		// Saved after the check, so only the next call compares against this count.
		lastRowCount = rowCount;
	}

	public final ColumnCell createCellGroup( View row, ColumnLayout tableModel) {
		return new ExpandableRowGroup( (ViewGroup) row, tableModel);
	}

	/**
	 * Runs listeners in the order they were added; it is called after each paced update.
	 */
	public final void runListeners() {
		pendingRunnables.forEach( (Consumer<Runnable>) Runnable::run);
	}

	public PlaceholderHolder createPlaceholderHolder( View view) {
		return new PlaceholderHolder( view);
	}

	public void onRowExpanded( ColumnModelBase row) {
	}

	/**
	 * Fixed-part cells for a row. Default and extra columns are combined, and cells stretch to
	 * fill only when there are no display columns, that is, no scrolling part. For view type 4
	 * with a real expander, an expand cell is added, and when both the expanded and header layouts
	 * are set, a group that inflates child rows is added too.
	 */
	public List createHeaderCells( View row, View fixedRow, ColumnLayout tableModel, int viewId) {
		List result = new ArrayList();
		try {
			final List col = new ArrayList();
			if( tableModel.getDefaultColumns() != null ) {
				col.addAll( tableModel.getDefaultColumns());
			}
			if( tableModel.getExtraColumns() != null ) {
				col.addAll( tableModel.getExtraColumns());
			}
			addCells( fixedRow, col, viewId, result, 0, ViewIds.cellGroupId, tableModel.getDisplayColumns().isEmpty());
			if( viewId == 4 && RowExpander.isRealExpander( expandLogic) ) {
				final ColumnCell expandCell = expandLogic.createCell( fixedRow, viewId);
				if ( expandCell != null ) {
					result.add( expandCell);
					if( getExpandedLayoutId() != 0 && getHeaderLayoutId() != 0 ) {
						result.add( createCellGroup( row, tableModel));
					}
				}
			}
		} catch( NullPointerException ex) {
			Logger2.exception(ex);
			result = new ArrayList();
		}
		return result;
	}

	public void applyStyle( ExpandableItem theme) {
		expandLogic.applyExpanderUpdate( theme, getDisplayedRows(), host);
	}

	@Override
	public int getItemCount() {
		int size = getRows().size();
		int count;
		if( hasHeaderRow()) {
			count = size + 1;
		} else {
			count = size;
		}
		return hasTrailingRow( size) ? count + 1 : count;
	}

	@Override
	public long getItemId( int position) {
		return position;
	}

	@Override
	public int getItemViewType( int position) {
		// The header row is always type 1 at position 0.
		if(position == 0 && hasHeaderRow() ) {
			return 1;
		}
		int rowsSize = getRows().size();
		if( hasTrailingRow( rowsSize)) {
			// The special type is checked before indexing rows, because the trailing position has
			// no row behind it.
			Integer typeId = getSpecialViewType( position, getItemCount(), rowsSize);
			if ( typeId != null) {
				return typeId;
			}
		}
		// The header takes position 0, so data rows are shifted down by one; this assumes the
		// displayed list is as long as getRows(), which getItemCount counted.
		final int index = position - (hasHeaderRow() ? 1 : 0);
		ColumnModelBase row = (ColumnModelBase) getDisplayedRows().get(index);
		// Rows for which accepts returns true get the item type (default 2, a placeholder holder);
		// the others get the row view type.
		if ( accepts(row)) {
			return getRowItemType( row);
		}
		return getRowViewType( row);
	}

	public DualSectionHolder createSectionHolder( View row, ColumnLayout tableModel, int viewId) {
		return new DualSectionHolder( row, tableModel, viewId);
	}

	/**
	 * The index is the row index stored by RowViewHolder.bind, not the adapter position; clicks
	 * beyond the current rows or without a listener are only logged.
	 */
	public void onRowClick( int index) {
		int count = getRows().size();
		if (index < count) {
			OnRowClickListener listener = rowClickListener;
			if (listener != null) {
				listener.onClick( index, this);
			} else {
				Logger2.warn("ignored click on row with index=" + index + "; null listener");
			}
		} else {
			Logger2.warn("ignored click on row with index=" + index + "; we have only " + count + " rows");
		}
	}

	/**
	 * With addExpandCells, default and extra columns are built like createHeaderCells does, but
	 * always fill. Otherwise only display columns are built, with the fixed-part width as
	 * maxWidth.
	 */
	public List createFixedCells( boolean addExpandCells, View row, ColumnLayout tableModel, int viewId) {
		ArrayList result = new ArrayList();
		try {
			if( addExpandCells ) {
				final List col = new ArrayList();
				if( tableModel.getDefaultColumns() != null ) {
					col.addAll( tableModel.getDefaultColumns());
				}
				if( tableModel.getExtraColumns() != null ) {
					col.addAll( tableModel.getExtraColumns());
				}
				addCells( row, col, viewId, result, 0, ViewIds.cellGroupId);
				// && binds tighter than ||, so type 4 qualifies on its own, type 14 only when the
				// expand feature is on, and either needs a real expander.
				if( ( viewId == 4 || viewId == 14 && ConnectionController.getInstance().getFeatures().isExpandEnabled())
						&& RowExpander.isRealExpander( expandLogic) ) {
					final ColumnCell expandCell = expandLogic.createCell( row, viewId);
					if ( expandCell != null ) {
						result.add( expandCell);
						if( getExpandedLayoutId() != 0 && getHeaderLayoutId() != 0 ) {
							result.add( createCellGroup( row, tableModel));
						}
					}
				}
			} else {
				final int width = computeColumnsWidth(tableModel);
				addCells( row, tableModel.getDisplayColumns(), viewId, result, width, ViewIds.cellGroupId);
			}
		} catch( NullPointerException ex) {
			Logger2.exception(ex);
			result = new ArrayList();
		}
		return result;
	}

	/**
	 * A queued pace message is rescheduled with the new delay counted from now; without a queued
	 * message, the new delay applies from the next scheduleUpdate.
	 */
	public void setPaceDelay( long paceDelay) {
		if ( paceDelay != this.paceDelay && pacer.hasMessages(1)) {
			pacer.removeMessages(1);
			pacer.sendEmptyMessageDelayed( 1, paceDelay);
		}
		this.paceDelay = paceDelay;
		if ( ConnectionController.isExtLogEnabled()) {
			logDebug( "Pace set to:" + paceDelay, false);
		}
	}

	public final void addCells( View row, List cols, int cellLayoutsId, List result, int extraSpace, int cellRowId) {
		addCells( row, cols, cellLayoutsId, result, extraSpace, cellRowId, true);
	}

	public void removeUpdateListener( Runnable l) {
		pendingRunnables.remove(l);
	}

	/**
	 * Builds one ColumnCell per column and appends it to result. Min-width columns get their own
	 * inflated view in the cell group found by cellRowId, and other columns build their holder
	 * over the row itself and get a sub view as wide as the row.
	 */
	public final void addCells( View row, List cols, int cellLayoutsId, List result, int extraSpace,
			int cellRowId, boolean fill) {
		final int width = getScreenWidth() - reservedWidth;
		final boolean needsRealHistory = WebAppColumn.needsRealHistory( cols);
		int extraSpace2 = 0;
		ViewGroup layout = null;
		for ( int i = 0, _count = cols.size(); i < _count; i++) {
			TableColumn col = (TableColumn) cols.get( i);
			ColumnCell consumer;
			if( col.hasMinWidth()) {
				// The cell group is looked up and cleared only once, on the first min-width
				// column, and the surplus per column is computed then as well; if the layout has
				// no group, min-width columns are skipped.
				if( layout == null ) {
					layout = (ViewGroup) row.findViewById( cellRowId);
					if(layout == null ) {// no cell group in this layout
						continue;
					}
					layout.removeAllViews();
					extraSpace2 = fill ? computeAvailableSpacing( cols, extraSpace) : 0;
				}
				final int cellLayoutId = col.getLayoutId();
				final View thisCellView = inflater.inflate( cellLayoutId, layout, false);
				if ( ConnectionController.isExtLogEnabled()) {
					inflatedCount++;
					long time = System.currentTimeMillis();
					long delta = time - lastLogTime;
					if (delta > 1000) {
						logDebug( "inflated " + inflatedCount + " cells in " + delta + "ms", true);
						inflatedCount = 0;
						lastLogTime = time;
					}
				}
				layout.addView( thisCellView);
				consumer = col.createHolder( thisCellView, needsRealHistory);
				if( consumer instanceof FixedWidthColumn ) {
					((FixedWidthColumn) consumer).setFixedLayoutWidth( width);
				}
				// Every cell made here shares the same id, unlike header cells, which get
				// consecutive ids.
				thisCellView.setId( ROW_ID_BASE);
				final String accessibilityDescription = col.getKey();
				BaseUIUtil.setContentDescriptionByMode( thisCellView, null, accessibilityDescription + ".cell");
				// Width is the weight share of the screen width plus the equal surplus; cells that
				// support it also get the surplus through setExtraWidth.
				thisCellView.getLayoutParams().width = (col.getWeight() * width) / 100 + extraSpace2;
			} else {
				consumer = col.createHolder( row, needsRealHistory);
				bindCell( row, cellLayoutsId, consumer);
			}
			BaseUIUtil.setWidthOfView( row, getCellWidth());
			if ( extraSpace2 > 0 && consumer instanceof WidthAdjustable ) {
				// proportional increase
				((WidthAdjustable) consumer).setExtraWidth(extraSpace2);
			}
			// Sortable columns get the header click listener, which steps multi-valued columns.
			if (col.isSortable()) {
				consumer.setClickListener( headerClickListener);
			}
			result.add( consumer);
		}
	}

	/**
	 * The table type name, with "_" and the list type appended when a list type is given, for
	 * example the type name followed by "_" and the list type.
	 */
	public final String getLayoutKey( String listType) {
		final ColumnLayout tableModel = getTableModel();
		if ( tableModel == null) {
			return null;
		}
		String ret = tableModel.getType().getName();
		return StringUtils.isNotEmpty( listType) ? ret + "_" + listType : ret;
	}

	/**
	 * Clears the sort on the rows and drops sortedRows so that displayed rows fall back to the
	 * unsorted list, then schedules an update.
	 */
	public void resetRows() {
		sortModel.clearSort( getRows());
		sortedRows = null;
		notifyChange();
	}

	/**
	 * The table goes back to its unsorted rows; subclasses also forget what they saved for it.
	 */
	public void onTableReset() {
		resetRows();
	}

	/**
	 * Scrolling-part cells over the display columns, placed in the subclass's scroll cell group,
	 * with the fixed-part width as maxWidth. A NullPointerException leaves the part empty.
	 */
	public final List createPinnedCells( View scrollRow, ColumnLayout tableModel, int viewId) {
		ArrayList result = new ArrayList();
		try {
			final int pinnedWidth = computeColumnsWidth(tableModel);
			addCells( scrollRow, tableModel.getDisplayColumns(), viewId, result, pinnedWidth, getScrollCellGroupId());
		} catch( NullPointerException ex) {
			Logger2.exception(ex);
			result = new ArrayList();
		}
		return result;
	}

	public boolean expandRowAt( int position) {
		return expandLogic.expand(position, getDisplayedRows());
	}

	public List getRows() {
		return rows;
	}

	public void notifyChange() {
		scheduleUpdate( false);
	}

	public void updateColumnStyle( int index) {
		final List columns = getColumns();
		final Iterator iterator = columns.iterator();
		while( iterator.hasNext()) {
			final TableColumn column = (TableColumn) iterator.next();
			if( column.hasMultipleValues()) {
				column.setSelectedIndexValue( index);
			}
		}
		onColumnsChanged();
	}

	/**
	 * Returns what the host reports for posting the runnable to the UI thread.
	 */
	public boolean runOnUi( Runnable runnable) {
		return host.runOnUiThread( runnable);
	}

	@Override
	public void onBindViewHolder( RecyclerView.ViewHolder viewHolder, int position) {
		// Type 1 is the header section holder, which rebuilds its headers only when the layout or
		// sort changed.
		if ( viewHolder.getItemViewType() == 1) {
			((DualSectionHolder) viewHolder).bind( position);
		} else {
			final int index = position - (hasHeaderRow() ? 1 : 0);
			ColumnModelBase row = (ColumnModelBase) getDisplayedRows().get(index);
			// Rows for which accepts returns true are bound by index only, because placeholders
			// show no cells.
			if ( accepts(row)) {
				((PlaceholderHolder) viewHolder).bindAt( index);
			} else if( RowViewHolder.class.isInstance( viewHolder)) {
				final RowViewHolder holder = (RowViewHolder) viewHolder;
				holder.bind( row, index);
				onRowBound( holder.itemView, row);
				// Selection state is passed to FixedColumnRowLayout rows only; the default makes
				// every row selectable.
				if ( holder.itemView instanceof FixedColumnRowLayout) {
					((FixedColumnRowLayout) holder.itemView).setSelectable( isSelectable( position));
				}
			}
		}
	}

	/**
	 * Whether the row at this adapter position shows a pressed or selected state.
	 */
	public boolean isSelectable( int position) {
		return true;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType) {
		// Types 3 and 4 are data rows. Type 1 is the header, built from the pinned layout, with
		// the row width passed as its section position, and ColumnSection.rebuild skips building
		// when that width is 0 or less. Type 2 is the placeholder, built from headerLayoutId. Any
		// other type throws.
		if (viewType != 3 && viewType != 4) {
			if (viewType == 1) {
				return createSectionHolder( inflateLayout( getPinnedLayoutId(), parent), tableModel, getCellWidth());
			}
			if (viewType != 2) {
				throw new RuntimeException("unsupported viewType=" + viewType);
			}
			return createPlaceholderHolder( inflateLayout( getItemLayoutId(), parent));
		}
		return createFixedRowHolder( inflateLayout( getRowLayoutId( viewType), parent), getTableModelFor( viewType), viewType);
	}

	public RowExpander getExpandLogic() {
		return expandLogic;
	}

	/**
	 * Stored in the static maps, so other adapters with the same layout key restore the same sort.
	 */
	public void saveSort( String listType, String key, Boolean ascending) {
		final String layoutKey = getLayoutKey( listType);
		if ( StringUtils.isEmpty( layoutKey) ) {
			Logger2.error("Failed to save sorting since layout is unknown.");
			return;
		}
		sortKeyByLayout.put( layoutKey, key);
		sortAscByLayout.put( layoutKey, ascending);
	}

	/**
	 * whether the first item is the header row
	 */
	public boolean hasHeaderRow() {
		return true;
	}

	/** The table's helper, made with the context it is shown in. */
	public tables.TableHelper createTableHelper(Context context) {
		return new tables.TableHelper(context, this, hasHeaderRow());
	}

	public void onDataChanged() {
	}

	/**
	 * placeholder rows get their own view type
	 */
	@Override
	public boolean accepts( ColumnModelBase row) {
		// Placeholders are the rows whose getSize returns true.
		return row.getSize();
	}

	/**
	 * The expander gets the unsorted rows here, unlike most expander calls, which get the
	 * displayed order.
	 */
	public void applyExpandState( String key) {
		if( RowExpander.isRealExpander( expandLogic)) {
			expandLogic.forceUpdate( key, getRows());
		}
	}

	public void setRowClickListener( OnRowClickListener l) {
		rowClickListener = l;
	}

	public int getCellWidth() {
		return BaseUIUtil.getRowWidth(host.activity());
	}

	/**
	 * A sub view that exists is stretched to the full row width.
	 */
	public void bindCell( View row, int cellRowId, ColumnCell consumer) {
		View child = consumer.createSubView( row, cellRowId);
		if( child!= null ) {
			child.getLayoutParams().width = getCellWidth();
		}
	}

	/**
	 * Reads and clears the flag, so only the first caller after a change sees true.
	 */
	public boolean consumeFlag() {
		final boolean ret = changePending;
		changePending = false;
		return ret;
	}

	/**
	 * means that we will add one more row at tail.
	 */
	public boolean hasTrailingRow( int dataSize) {
		return false;
	}

	public int getHeaderLayoutId() {
		return 0;
	}

	/**
	 * The expand icon is visible only for rows whose getFilter returns true; layouts without the
	 * icon are left alone.
	 */
	public final void setRowVisibility( ColumnModelBase row, View rowView) {
		View icon = rowView.findViewById(ViewIds.expandIconId);
		if ( icon != null) {
			icon.setVisibility( row.getFilter() ? View.VISIBLE : View.GONE);
		}
	}

	public int getExpandedLayoutId() {
		return 0;
	}

	public boolean isPaceEnabled() {
		return false;
	}

	/**
	 * Resource ids from columns that provide them, in column order, leaving out entries equal to
	 * Integer.MAX_VALUE.
	 */
	public List collectIndices() {
		final List ids = new ArrayList();
		final List columns = getColumns();
		final Iterator iterator = columns.iterator();
		while( iterator.hasNext()) {
			final TableColumn aField = (TableColumn) iterator.next();
			if( aField instanceof ResourceIdsProvider ) {
				for( Integer id : ((ResourceIdsProvider) aField).getResourceIds()) {
					if( id.intValue() != Integer.MAX_VALUE) {
						ids.add( id);
					}
				}
			}
		}
		return ids;
	}

	/**
	 * Sorting comes before the update so that the rebind uses the new order.
	 */
	public final void reloadAndNotify() {
		reloadSortedRows();
		notifyChange();
	}

	public ColumnModelBase getExpandedRow() {
		return RowExpander.isRealExpander( expandLogic) ? expandLogic.getCurrentRow( getDisplayedRows()): null;
	}

	/**
	 * Re-sorts the rows and notifies; with pacing enabled this runs on the post-login worker.
	 */
	public void onChangesRequested() {
		// The sort runs on the worker only when pacing is enabled and the worker exists; otherwise
		// it runs on the calling thread.
		LogWorker worker = ConnectionController.getInstance().getPostLoginTaskInstance();
		if( isPaceEnabled() && worker != null) {
			observeSortChanges( worker);
		} else {
			reloadAndNotify();
		}
	}

	/**
	 * Rebinds only the adapter position of the given row, shifted by one for the header: a row at
	 * index 2 becomes position 3. A row that is not displayed is ignored.
	 */
	public void showDetail( ColumnModelBase detailRow) {
		if( ProfilingFlags.enabled ) {
			paintTimerBefore.start();
		}
		// At the maximum pace, row changes are merged into one full refresh after the delay; when
		// a refresh is already queued, this adds nothing.
		if (paceDelay == PACE_DELAY_MAX) {
			// rebind the whole list on the pacer
			if ( !pacer.hasMessages(1)) {
				pacer.sendEmptyMessageDelayed( 1, paceDelay);
				pacePending = true;
			}
		} else {
			int position = getDisplayedRows().indexOf(detailRow);
			if( position >= 0 ) {// update only if the row is displayed
				notifyItemChanged( position + ( hasHeaderRow() ? 1 : 0));
			}
		}
		if( ProfilingFlags.enabled ) {
			paintTimerAfter.stop();
		}
	}

	public final int getItemLayoutId() {
		return headerLayoutId;
	}

	/**
	 * Sorting runs on the worker thread, and the update is scheduled back on the UI thread after
	 * it.
	 */
	public final void observeSortChanges( LogWorker worker) {
		worker.post( new Runnable() {
			@Override
			public void run() {
				BaseFixedColumnTableRowAdapter.this.reloadSortedRows();
				BaseFixedColumnTableRowAdapter.this.runOnUi( new Runnable() {
					@Override
					public void run() {
						BaseFixedColumnTableRowAdapter.this.notifyChange();
					}
				});
			}
		});
	}

	/**
	 * Asks the expander, with the displayed order, whether the row at this position can expand.
	 */
	public boolean isColumnVisible( int position) {
		return expandLogic.isExpandable(position, getDisplayedRows());
	}

	public int getRowItemType( ColumnModelBase row) {
		return 2;
	}

	public List getExtraRows() {
		return null;
	}

	public interface OnRowClickListener {
		void onClick( int index, RecyclerView.Adapter view);
	}

	/**
	 * Binds the fixed part of a row. The title is written only for main holders.
	 */
	public class HeaderRowHolder extends RecyclerView.ViewHolder {

		public ColumnModelBase boundRow;
		public final View rowView;
		public final List cells;
		public final TextView titleView;
		public final boolean showTitle;

		public HeaderRowHolder( View itemView, List cells, boolean isMain) {
			super( itemView);
			rowView = itemView;
			this.cells = cells;
			titleView = (TextView) itemView.findViewById( ViewIds.titleTextId);
			showTitle = isMain;
			FixedColumnRowLayout.setupFixedPart( itemView);
		}

		public void bind( ColumnModelBase row, int position) {
			boundRow = row;
			// The expand icon is shown or hidden only when a real expander exists.
			if ( RowExpander.isRealExpander( expandLogic)) {
				setRowVisibility( row, rowView);
			}
			final Iterator iterator = cells.iterator();
			while( iterator.hasNext()) {
				ColumnCell cell = (ColumnCell) iterator.next();
				cell.update( position, boundRow);
			}
			if (showTitle) {
				// The title shows the row's formatted symbol field.
				String tickerSymbol = boundRow.formatCell( FieldTags.SYMBOL.id(), null);
				// An empty symbol clears the previous text.
				if (titleView != null) {
					titleView.setText( tickerSymbol);
				}
			}
			// Cell text changes can alter sizes, so a layout pass is requested after all cells are
			// updated.
			rowView.requestLayout();
		}
	}

	/**
	 * Binds the scrolling part of a row, updating each of its cells with the same row and
	 * position.
	 */
	public class CellsViewHolder extends RecyclerView.ViewHolder {

		public ColumnModelBase boundRow;
		public final View rowView;
		public final List cells;
		public final View footerView;

		public CellsViewHolder( View itemView, List cells) {
			super( itemView);
			rowView = itemView;
			this.cells = cells;
			footerView = itemView.findViewById(ViewIds.footerId);
			FixedColumnRowLayout.setupScrollPart( itemView);
		}

		public void bind( ColumnModelBase row, int position) {
			boundRow = row;
			final Iterator iterator = cells.iterator();
			while( iterator.hasNext()) {
				ColumnCell cell = (ColumnCell) iterator.next();
				cell.update( position, boundRow);
			}
		}
	}

	/**
	 * Binds all cells of a row at once (see createRowBinder).
	 */
	public class RowBinder extends HeaderRowHolder {
		public RowBinder( View rowView, List cells, boolean isMain) {
			super( rowView, cells, isMain);
		}
	}

	/**
	 * Combines the fixed-part and scrolling-part holders, either of which may be null, and turns
	 * item clicks into onRowClick with the last bound row index.
	 */
	public class RowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		public int position;
		public final HeaderRowHolder header;
		public final CellsViewHolder footer;

		public RowViewHolder( View itemView, HeaderRowHolder header, CellsViewHolder footer) {
			super( itemView);
			this.header = header;
			this.footer = footer;
			itemView.setOnClickListener( this);
		}

		/**
		 * Wraps the same views and part holders, and registers itself as the click listener on the
		 * item view.
		 */
		public RowViewHolder( RowViewHolder c) {
			this( c.itemView,c.header, c.footer);
		}

		public void bind( ColumnModelBase row, int position) {
			this.position = position;
			HeaderRowHolder header = this.header;
			if (header != null) {
				header.bind( row, position);
			}
			CellsViewHolder footer = this.footer;
			if (footer != null) {
				footer.bind( row, position);
			}
		}

		@Override
		public void onClick( View v) {
			onRowClick( position);
		}
	}

	/**
	 * Header item with a fixed section and a scrolling section; each builds its headers in its
	 * constructor through ColumnSection.
	 */
	public class DualSectionHolder extends RecyclerView.ViewHolder {

		public final FixedColumnSection fixedSection;
		public final TrailingColumnSection scrollSection;

		public DualSectionHolder( View view, ColumnLayout tableModel, int layoutId) {
			super(view);
			View fixedRow = view.findViewById( ViewIds.fixedPartId);
			FixedColumnRowLayout.setupFixedPart( fixedRow);
			fixedSection =  new FixedColumnSection( fixedRow, tableModel, layoutId);
			View scrollRow = view.findViewById( ViewIds.scrollPartId);
			FixedColumnRowLayout.setupScrollPart( scrollRow);
			scrollSection =  new TrailingColumnSection( scrollRow, tableModel, layoutId);
			// For trading layouts, the headers of both parts are gathered into one map so that
			// their text sizes are made alike together.
			if( getTableModel().isTradingLayout()) {
				Map cache = new HashMap( fixedSection.getCache());
				cache.putAll( scrollSection.getCache());
				adjustHeaderTextSize( cache, host);
			}
			// consume clicks on the header row
			view.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v) {
				}
			});
		}

		public void unbind() {
		}

		public void bind( int position) {
			fixedSection.refreshIfChanged();
			scrollSection.refreshIfChanged();
		}
	}

	public static class PlaceholderHolder extends RecyclerView.ViewHolder {

		public int position;

		public PlaceholderHolder( View itemView) {
			super(itemView);
		}

		/**
		 * reset runs before the new position is stored, so subclasses clear the previous content
		 * first.
		 */
		public final void bindAt( int position) {
			reset();
			this.position = position;
		}

		public void reset() {
		}
	}

	/**
	 * Cell that shows an expanded row's children beneath it, inflating two views per child into
	 * the row container.
	 */
	public class ExpandableRowGroup extends ColumnCell {

		// one pair of rows per child of the expanded row
		public final List expandedRows = new ArrayList();
		public final ViewGroup container;
		public final ColumnLayout model;

		public ExpandableRowGroup( ViewGroup row, ColumnLayout model) {
			super(null);
			container = row;
			this.model = model;
		}

		private void clearRows() {
			for (final Iterator iterator = expandedRows.iterator(); iterator.hasNext(); ) {
				ExpandedRowPair pair = (ExpandedRowPair) iterator.next();
				pair.removeFrom( container);
			}
			expandedRows.clear();
		}

		@Override
		public void bind( ColumnModelBase row) {
			// When getFilter is true, views are inflated again only when the number of children
			// changed; otherwise the existing pairs are rebound with child i, which avoids
			// inflating on every bind.
			if (row.getFilter()) {
				List children = row.getChildren();
				final int size = children.size();
				if (size != expandedRows.size()) {
					clearRows();
					inflateRows(children);
				}
				// update content of expanded rows
				for (int i = 0; i < size; i++) {
					ColumnModelBase o = (ColumnModelBase) children.get( i);
					((ExpandedRowPair) expandedRows.get(i)).update(i, o);
				}
			} else { // don't show any rows at all
				clearRows();
			}
		}

		public final void inflateRows( List rows) {
			// Pairs are made only when both the expanded layout and the header layout are set; the
			// first view is the scrolling part and the second the fixed part.
			if ( getExpandedLayoutId() != 0 && getHeaderLayoutId() != 0) {
				for (final Iterator iterator = rows.iterator(); iterator.hasNext(); ) {
					ColumnModelBase row = (ColumnModelBase) iterator.next();
					View first = inflater.inflate(getExpandedLayoutId(), container, false);
					container.addView(first);
					FixedColumnRowLayout.setupScrollPart(first);
					View second = inflater.inflate(getHeaderLayoutId(), container, false);
					container.addView(second);
					FixedColumnRowLayout.setupFixedPart(second);
					final ExpandedRowPair pair = new ExpandedRowPair( first, second, row);
					expandedRows.add(pair);
				}
			}
		}

		/**
		 * One child row: display-column cells in the first view, stretched with the fixed-part
		 * width as maxWidth, and default-column cells in the second view, not stretched. Both
		 * views report clicks with onRowExpanded.
		 */
		public class ExpandedRowPair extends ColumnCell implements View.OnClickListener {
			public final List cells = new ArrayList();
			public final View firstRow;
			public final View secondRow;
			public ColumnModelBase row;

			public ExpandedRowPair( View first, View second, ColumnModelBase row) {
				super(null);
				this.firstRow = first;
				this.secondRow = second;
				this.row = row;
				int width = computeColumnsWidth(model);
				// View type 6 is passed to addCells for the child row cells.
				int viewType = 6;
				addCells(first, model.getDisplayColumns(), viewType, cells, width, ViewIds.cellGroupId, true);
				final List headers = model.getDefaultColumns();
				addCells(second, headers, viewType, cells, 0, ViewIds.cellGroupId, false);
				first.setOnClickListener(this);
				second.setOnClickListener(this);
			}

			@Override
			public void update(int position, ColumnModelBase row) {
				this.row = row;
				for (final Iterator iterator = cells.iterator(); iterator.hasNext(); ) {
					ColumnCell cell = (ColumnCell) iterator.next();
					cell.update(position, row);
				}
			}

			@Override
			public void bind( ColumnModelBase row) {
			}

			public void removeFrom( ViewGroup container) {
				container.removeView( firstRow);
				container.removeView( secondRow);
			}

			@Override
			public void onClick( View v) {
				// Reports the child last passed to update.
				onRowExpanded( row);
			}
		}
	}

	/**
	 * Header section for the scrolling part. It always fills, and the fixed-part width is its
	 * maxWidth, so its headers take the rest of the row.
	 */
	public class TrailingColumnSection extends ColumnSection {
		public TrailingColumnSection( View itemView, ColumnLayout columns, int position) {
			super(itemView, columns, position);
		}

		@Override
		public boolean allowsEmpty() {
			return true;
		}

		@Override
		public List getSectionColumns() {
			return columns.getDisplayColumns();
		}

		@Override
		public int getLayoutId() {
			return ViewIds.scrollPartId;
		}

		@Override
		public int getViewId() {
			return ViewIds.scrollPartId;
		}

		@Override
		public int getWidth() {
			return computeColumnsWidth(columns);
		}
	}

	/**
	 * Header section for the fixed part. It fills only when there are no display columns, which
	 * means there is no scrolling part to leave room for.
	 */
	public class FixedColumnSection extends ColumnSection {

		public FixedColumnSection( View itemView, ColumnLayout columns, int position) {
			super(itemView, columns, position);
		}

		@Override
		public boolean allowsEmpty() {
			return columns.getDisplayColumns().isEmpty();
		}

		@Override
		public List getSectionColumns() {
			return columns.getDefaultColumns();
		}

		@Override
		public int getLayoutId() {
			return ViewIds.fixedHeaderRowId;
		}

		@Override
		public int getViewId() {
			return ViewIds.fixedPartId;
		}

		@Override
		public int getWidth() {
			return 0;
		}
	}

	/**
	 * Builds and caches one part of the header row. It rebuilds only when the column layout
	 * version, the sort key or the multi-valued selections change, and the cache maps each column
	 * to its header TextView.
	 */
	public abstract class ColumnSection extends RecyclerView.ViewHolder {

		public String lastTitle;
		public final Map cache = new HashMap();
		public final View view;
		public final int position;
		public final ColumnLayout columns;
		public int lastLayout;
		public String lastSortKey;

		/**
		 * The version and sort key are captured before the first build, so the first
		 * refreshIfChanged compares against what was built here.
		 */
		public ColumnSection(View itemView, ColumnLayout columns, int position) {
			super( itemView);
			view = itemView.findViewById(getViewId());
			this.position = position;
			this.columns = columns;
			lastLayout = columns.getVersion();
			lastSortKey = getSortKeyValue();
			rebuild();
		}

		public abstract boolean allowsEmpty();

		public abstract List getSectionColumns();

		public abstract int getLayoutId();

		public abstract int getViewId();

		public abstract int getWidth();

		public Map getCache() {
			return cache;
		}

		public void refreshIfChanged() {
			final int layout = columns.getVersion();
			final String newSortKey = getSortKeyValue();
			// The selected indices of multi-valued columns are joined into one string. Example:
			// selections 0 and 2 give "02"; a change to 1 and 2 gives "12" and causes a rebuild.
			final StringBuilder builder = new StringBuilder();
			final Iterator iterator = getSectionColumns().iterator();
			while (iterator.hasNext()) {
				final TableColumn column = (TableColumn) iterator.next();
				if (column.hasMultipleValues()) {
					builder.append(column.getSelectedIndex());
				}
			}
			if ( lastLayout != layout || !StringUtils.equals( newSortKey, lastSortKey) ||
					 !StringUtils.equals( builder.toString(), lastTitle)) {
				rebuild();
				lastLayout = layout;
				lastSortKey = newSortKey;
				lastTitle = builder.toString();
			}
		}

		public void rebuild() {
			// position holds the row width passed from onCreateViewHolder; at 0 or less no headers
			// are built and the cache stays as it was.
			if( position <= 0 ) {
				return;
			}

			cache.clear();
			List columnList = getSectionColumns();
			// The layout direction follows the app's RTL setting before the headers are inflated,
			// so start and end anchors resolve to the right side.
			view.setLayoutDirection( BaseUIUtil.isRtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
			Map cache = inflateHeaderColumns( columnList, view, getLayoutId(), getWidth(), allowsEmpty());
			this.cache.putAll( cache);
		}
	}

	/**
	 * Header holder with a footer that can be shown or hidden. The toggle button calls toggle, and
	 * every bind shows the footer and title according to isExpanded.
	 */
	public abstract class CollapsibleSectionHolder extends DualSectionHolder {

		public final View footer;		// container for controls which will be shown/hidden
		public final TextView titleView;

		public CollapsibleSectionHolder( final View view, ColumnLayout tableModel, int layoutId) {
			super( view, tableModel, layoutId);
			this.footer = view.findViewById( ViewIds.expandableFooterId);
			final View toggleButton = view.findViewById( ViewIds.toggleButtonId);
			if(toggleButton != null) {
				toggleButton.setOnClickListener( v -> onToggle( v));
			}
			this.titleView = (TextView) view.findViewById( ViewIds.expandedTitleId);
		}

		private void onToggle( View target) {
			toggle();
		}

		@Override
		public void unbind() {
			// Recycling hides the footer, so a reused holder starts collapsed until its next bind.
			View footer = this.footer;
			if( footer != null) {
				BaseUIUtil.setVisibleOrGone( footer, false);
			}
		}

		@Override
		public void bind( int position) {
			// The header sections refresh first, then the footer visibility, then the subclass's
			// row content.
			super.bind( position);
			if( footer != null) {
				final boolean expanded = isExpanded();
				BaseUIUtil.setVisibleOrGone( footer, expanded);
				if( expanded) {
					final String token = getTitle();
					this.titleView.setText( token);
				}
			}
			bindRow( position);
		}

		public abstract String getTitle();

		/**
		 * Fill row if expanded
		 */
		public abstract void bindRow( int position);

		public abstract void toggle();

		public abstract boolean isExpanded();
	}
}
