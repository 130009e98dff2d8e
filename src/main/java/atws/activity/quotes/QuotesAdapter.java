/*
 * Adapts one quote page to the list: it builds the visible rows, keeps sort indices on the rows,
 * restores scroll and expansion, and switches the page's market-data subscription on and off. A
 * current page whose owner already holds a record handler takes over that handler and the owner's
 * rows; otherwise the adapter makes its own handler and reloads the page. The subscribed flag
 * gates subscribeDataInternal and setSubscribedState, and both hand the handler and row list to
 * the owning QuotesSubscription2 before switching data. Scroll state is saved on the page twice:
 * as layout-manager state and as a position-plus-offset ScrollState.
 */
package atws.activity.quotes;

import control.ListenableSource;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.ActivityHost;
import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.StateHost;
import atws.shared.columnchooser.WebAppColumn;
import atws.shared.persistent.AppConfig;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.ObjectFilter;
import atws.shared.ui.table.RecordRowHolder;
import atws.shared.ui.table.RowExpander;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;
import app.bridge.ConnectionClient;
import contracts.QuotePersistentItem;
import app.layouts.ColumnFactory;
import app.marketdata.MarketDataField;
import model2.ColumnModelBase;
import app.contracts.SecType;
import app.quotes.AbstractQuotesPage;
import app.quotes.QuotePage;
import app.quotes.QuoteRow;
import app.quotes.QuotesChangeListener;
import text.ScrollState;
import text.StringUtils;
import utils.Logger2;

import java.util.List;

public abstract class QuotesAdapter extends AbstractQuotesPage {
    /**
     * Keeps a row only if isRowVisible accepts its quote item; getItems applies this filter to
     * each page load.
     */
    public static final ObjectFilter ROW_FILTER = qpi -> isRowVisible((QuotePersistentItem) qpi);
    public final QuotesSubscription2 quotesPage; // Reference to the page instance, to which this class is adapted

    /**
     * Receives market-data records for this adapter's rows; when the adapter is built subscribed,
     * this is the handler the owner page already held.
     */
    public final QuotesRecordHandler recordHandler;

    /** True while this adapter's rows are subscribed through the page. */
    public boolean subscribed;

    /** Where the attached list is scrolled to. */
    public final ListPositions listPositions = new ListPositions();

    /**
     * The listener of rows scrolled out of view: the handler's secondary source, which asks only
     * for the hidden columns' fields.
     */
    public ListenableSource getInvisibleListener() {
        return recordHandler.recordListener;
    }

    /** The rows of a quote page are quote rows. */
    @Override
    public QuoteRow getRowAt(int position) {
        return (QuoteRow) super.getRowAt(position);
    }

    @Override
    public QuoteRow getSortedRow(int position) {
        return (QuoteRow) super.getSortedRow(position);
    }

    public QuotesAdapter(ActivityHost hostActivity_, QuotePage page_, boolean isCurrent_,
            QuotesChangeListener changeListener_, QuotesSubscription2 quotesPage_, String currentLayoutId_) {
        // Scanner pages get the scanner placeholder row layout, other pages the quote one.
        this(hostActivity_, page_, isCurrent_, changeListener_, quotesPage_, R.layout.quote_row,
                (page_.isScanner() ? R.layout.scanner_row_fake : R.layout.quote_row_fake), R.layout.table_header_row,
                currentLayoutId_);
    }

    public QuotesAdapter(ActivityHost hostActivity_, QuotePage page_, boolean isCurrent_,
            QuotesChangeListener changeListener_, QuotesSubscription2 quotesPage_, int rowLayout_, int fakeRowLayout_,
            int headerLayout_, String currentLayoutId_) {
        super(hostActivity_, page_, changeListener_, rowLayout_, fakeRowLayout_, headerLayout_,
                ColumnFactory.resolveLayout(page_, currentLayoutId_));
        // An existing subscription is reused only when this page is current and the owner already
        // holds a handler; otherwise the else branch reloads the page.
        subscribed = isCurrent_ && quotesPage_.getRowsAdapter() != null;
        QuoteRow.log(String.format("new QuotesAdapter: %s, subscribed=%s(isCurrent=%s, recListenerIsNull=%s)", page_, subscribed,
                isCurrent_, quotesPage_.getRowsAdapter() == null));
        quotesPage = quotesPage_;
        if (subscribed) {
            recordHandler = quotesPage_.getRowsAdapter();
            recordHandler.setAdapter(this);
            // Clear then copy, so this adapter keeps its own list object while holding the owner's
            // rows.
            getRows().clear();
            getRows().addAll(quotesPage_.getRows());
        } else {
            recordHandler = new QuotesRecordHandler(this);
            QuoteRow.log("new QuotesAdapter.loadPage:" + page_);
            reload(page_);
        }

        // Restores the page's saved sort before the current-page block hands the rows to the
        // owner.
        initPage(page_);

        // Only the current page registers with the owner and restores its expanded rows; a forced
        // update re-expands the row named by the expand logic's current key.
        if (isCurrent_) {
            quotesPage_.setRowsAdapter(recordHandler);
            quotesPage_.setRows(getRows());
            getExpandLogic().restoreExpanded(getDisplayedRows());
            String name = getExpandLogic().getCurrentKeyName();
            if (StringUtils.isNotEmpty(name)) {
                getExpandLogic().forceUpdate(name, getRows());
            }
        }
    }

    public static boolean isRowVisible(QuotePersistentItem quotePersistentItem) {
        // Visible means a non-null item whose row type exists and is not hidden and whose security
        // type is not in the optional list. For example, a null item or a hidden row type gives
        // false before the security type is read.
        boolean visible = quotePersistentItem != null && quotePersistentItem.getRowType() != null && !quotePersistentItem.getRowType().isHidden();
        return visible ? !SecType.isInOptionalList(SecType.fromCode(quotePersistentItem.getSecType())) : visible;
    }

    @Override
    public boolean matches(TableColumn newColumn, Boolean sortAscend_, boolean saveAutoSort_, boolean byUser_) {
        // The base result is ignored: the rows get fresh sort indices, changePending marks the
        // table for redraw, and true is returned in every case.
        super.matches(newColumn, sortAscend_, saveAutoSort_, byUser_);
        updateSelection(newColumn, sortAscend_);
        changePending = true;
        return true;
    }

    @Override
    public int getRowViewType(ColumnModelBase element_) {
        return getRowType((QuoteRow) element_);
    }

    /**
     * Returns the page items without the hidden rows.
     */
    @Override
    public List getItems(final QuotePage page_) {
        return BaseUIUtil.filterList(super.getItems(page_), ROW_FILTER);
    }

    @Override
    public void reload(QuotePage page_) {
        super.reload(page_);
        // Listeners are notified after the base reload so the table redraws the new rows.
        notifyChange();
        QuoteRow.log(String.format("QtAdptr.loadPage %s, subscribed=%s, qty=%s", page_, subscribed, getRows().size()));
    }

    @Override
    public RowExpander createExpandLogic() {
        return new QuotesRowFactory();
    }

    public void addRow(QuotePersistentItem quoteRow_) {
        insertRow(quoteRow_, false);
    }

    public void insertRow(QuotePersistentItem insertedItem_, boolean inserted_) {
        // Duplicate guard: an item that already matches a row is not added again, and no change is
        // notified.
        if (indexOfMatching(insertedItem_) == -1) {
            quotesPage.addRowToPage(page, insertedItem_, inserted_);
            notifyChange();
        }
    }

    public final void initPage(QuotePage pageTag) {
        restoreSort(pageTag.getName());
    }

    public void expandSingleRow() {
        int count = countVisible();
        // Auto-expands only when exactly one row is visible; with zero or several rows nothing
        // happens.
        if (count == 1) {
            ColumnModelBase row = (ColumnModelBase) getRows().get(0);
            // Aux rows cannot be expanded, so this case is logged with a stack trace and skipped.
            if (row.isAux()) {
                Logger2.error("expandSingleRowIfNecessary of aux row!", new Exception());
                return;
            }
            // Rows that are already expanded or disabled are left alone.
            if (!row.isExpanded() && row.isRowEnabled()) {
                getExpandLogic().expand(0, getDisplayedRows());
            }
        }
    }

    @Override
    public boolean isPaceEnabled() {
        return true;
    }

    public int getRowType(QuoteRow row_) {
        // view type of an enabled row is 4, of a disabled row 3
        return row_.isRowEnabled() ? 4 : 3;
    }

    public List getRecords() {
        // Calls the base list directly and bypasses this class's override, so the margin-exchange
        // removals and added fields do not apply; the handler's hidden-row listener uses this.
        return super.getMarketDataFields();
    }

    public boolean hasSelectedRow() {
        // A row counts as selected whenever the table is sorted.
        return sortModel != null && sortModel.isSorted();
    }

    public boolean isSymbolColumnSelected() {
        TableColumn activeColumn = sortModel != null ? sortModel.getSortColumn() : null;
        if (activeColumn != null) {
            // Web app columns are matched by label, other columns by the symbol key that
            // SymbolColumn uses.
            if (activeColumn instanceof WebAppColumn)
                return Logger2.stringsEqual(activeColumn.getColumnLabel(), "INSTRUMENT");
            else
                return Logger2.stringsEqual("q.sy", activeColumn.getKey());
        }
        return false;
    }

    public void notifyLifecycle() {
        BaseActivity.lifecycleListener();
    }

    /** The swiper left this page: its expanded row closes, which releases the row's extra data. */
    public void onPageLeft() {
        getExpandLogic().collapseCurrent(getDisplayedRows());
    }

    /** Takes back the sort indices that updateSelection gave the rows. */
    public void resetSelection() {
        // Only rows the filter rejects receive an index in updateSelection, so only those are
        // reset to -1 here.
        for (QuoteRow row : (List<QuoteRow>) getDisplayedRows()) {
            if (!accepts(row)) {
                row.getQuoteItem().setRowIndex(-1);
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so ListPositions can read and set this list's scroll position.
        listPositions.list = recyclerView;
    }

    public void refreshSelection() {
        // Indices are cleared first, then recomputed from the current sort if there is one; a sort
        // sign of 1 means ascending.
        resetSelection();
        if (hasSelectedRow()) {
            updateSelection(sortModel.getSortColumn(), sortModel.getSortSign() == 1);
        }
    }

    public void removeRow(QuoteRow row_) {
        // The row is removed from the page first, then from the displayed list, and then listeners
        // are notified.
        quotesPage.removeRowFromPage(page, row_);
        getDisplayedRows().remove(row_);
        notifyChange();
    }

    public void addRows(List rows_) {
        for (int i = 0; i < rows_.size(); i++) {
            QuotePersistentItem row = (QuotePersistentItem) rows_.get(i);
            // Every row except the last is inserted with the flag true; for example, three rows
            // give true, true, false.
            insertRow(row, i != rows_.size() - 1);
        }
    }

    /**
     * Restores the expanded rows and the scroll position of the list.
     */
    public void restoreState(RecyclerView listView_) {
        QuotePage currentPage = getPage();
        // The position-and-offset restore runs first, then the layout manager's own state saved on
        // the page is applied.
        restoreScroll(listView_);
        listView_.getLayoutManager().onRestoreInstanceState(currentPage.getScrollState());
    }

    public final void restoreScroll(RecyclerView listView_) {
        ScrollState extraData = (ScrollState) getPage().getExtraData();
        if (extraData == null) {
            // With no saved position, for example on first display, a single visible row is
            // expanded instead.
            expandSingleRow();
        } else {
            listPositions.restorePosition(getDisplayedRows(), extraData.getPosition(), extraData.getOffset());
        }
        listView_.requestLayout();
    }

    public void saveState(RecyclerView recyclerView_) {
        QuotePage currentPage = getPage();
        // Two records are kept: the layout manager's parcelable state, and a position-plus-offset
        // ScrollState that is null when no linear layout manager is attached.
        currentPage.setScrollState(recyclerView_.getLayoutManager().onSaveInstanceState());
        ScrollState scrollState = listPositions.savePosition();
        currentPage.setExtraData(scrollState);
    }

    /**
     * @param newColumn_   --  column by which sort is done
     * @param sortAscend_  -- ascending or descending sort, or null
     */
    public final void updateSelection(TableColumn newColumn_, Boolean sortAscend_) {
        int index = 0;
        // Counts only the rows the filter rejects; with a direction they get 0, 1, 2 in displayed
        // order, and with a null direction each gets -1.
        for (QuoteRow row : (List<QuoteRow>) getDisplayedRows()) {
            if (!accepts(row)) {
                QuotePersistentItem item = row.getQuoteItem();
                item.setRowIndex(sortAscend_ != null ? index++ : -1);
            }
        }

        // The sort is persisted under the page name so initPage can restore it.
        saveSort(getPage().getName(), newColumn_.getTitle3(), sortAscend_);
    }

    public final void subscribeDataInternal(boolean registerTws_) {
        if (!subscribed) {
            quotesPage.setRowsAdapter(recordHandler);
            List rows = getRows();
            quotesPage.setRows(rows);
            // A false registerTws_ asks the owner to skip its unsubscribe step before data is
            // switched on.
            if (!registerTws_) {
                quotesPage.setSkipUnsubscribe();
            }
            quotesPage.setDataSubscribed(true);
            subscribed = true;
            QuoteRow.log("QuotesAdapter.subscribeData subscribed rowsNum=" + rows.size() + " on " + getPage());
        } else {
            QuoteRow.log("QuotesAdapter.subscribeData IGNORED since subscribed on " + getPage());
        }
    }

    public boolean setSubscribedState(boolean subscribe) {
        // Runs only when subscribed: it switches the owner's data off, clears the flag and returns
        // true; otherwise it returns false. With subscribe false, the skip flag is set just for
        // this switch and reset afterwards.
        if (subscribed) {
            quotesPage.setRowsAdapter(recordHandler);
            List rows = getRows();
            quotesPage.setRows(rows);
            if (!subscribe) {
                quotesPage.setSkipUnsubscribe();
            }
            quotesPage.setDataSubscribed(false);
            subscribed = false;
            if (!subscribe) {
                quotesPage.resetSkipUnsubscribe();
            }
            QuoteRow.log("QuotesAdapter.unsubscribeData unsubscribed rowsNum=" + rows.size() + " on " + getPage());
            return true;
        }
        return false;
    }

    /**
     * To re-sub all
     */
    @Override
    public void reloadAndResubscribe() {
        // Order matters: unsubscribe without unregistering, reload the rows, hand them to the
        // owner, recompute indices, then subscribe again with registration.
        unsubscribeDataInternal(false);
        reload(getPage());
        quotesPage.setRows(getRows());
        refreshSelection();
        subscribeData();
    }

    public void subscribeData() {
        subscribeDataInternal(true);
    }

    @Override
    public void onTableReset() {
        super.onTableReset();
        removeSavedSort(getPage().getName());
    }

    public QuotesSubscription2 getPageOwner() {
        return quotesPage;
    }

    public void unsubscribeData() {
        unsubscribeDataInternal(true);
        // Unlike unsubscribeDataInternal, this also notifies listeners afterwards.
        notifyChange();
    }

    public void unsubscribeDataInternal(boolean unregisterTws_) {
        if (subscribed) {
            setSubscribedState(unregisterTws_);
        } else {
            QuoteRow.log("QuotesAdapter.unsubscribeData IGNORED since not subscribed on " + getPage());
        }
    }

    public void resubscribeData() {
        // Re-registers the handler and rows without changing the subscription; the ready flag
        // mirrors the current subscribed state.
        quotesPage.setRowsAdapter(recordHandler);
        quotesPage.setRows(getRows());
        quotesPage.setReadyFlag(subscribed);
    }

    @Override
    public List getMarketDataFields() {
        List result = super.getMarketDataFields();
        // The margin-exchange fields are requested only when the connection supports margin
        // exchange.
        if (!ConnectionClient.getInstance2().supportsMarginExchange()) {
            result.remove(MarketDataField.MARKET_DATA_EXCHANGE_FOR_OBTAIN_MARGIN_DISCRIPTION);
            result.remove(MarketDataField.MARKET_DATA_EXCHANGE_FOR_OBTAIN_MARGIN_TYPE);
        }

        // The rolling-contract field is added only on watchlist pages with future roll enabled.
        if (AppConfig.instance.isFutureRoll() && getPage().isWatchlist()) {
            result.add(MarketDataField.MARKET_DATA_FUT_IS_ROLLING_CONTRACT);
        }

        // Last price and change-from-bid are appended on every call.
        result.add(MarketDataField.MARKET_DATA_LAST_PRICE);
        result.add(MarketDataField.MARKET_DATA_CHANGE_FROM_BID);
        return result;
    }

    @Override
    public String toString() {
        return "QuotesAdapter [page=" + page + "]";
    }

    /**
     * The first visible row of the attached list and that row's offset from the list's top.
     */
    public static class ListPositions {
        public RecyclerView list;

        public ScrollState savePosition() {
            // Returns null when no list is attached or its layout manager is not linear.
            final RecyclerView.LayoutManager lm = list != null ? list.getLayoutManager() : null;
            if (!(lm instanceof LinearLayoutManager)) {
                return null;
            }
            final int position = ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
            final View first = lm.findViewByPosition(position);
            // The offset is the first visible view's top minus the list's top padding, or 0 when
            // that view is not laid out; for example, a top of 40 with padding 16 saves 24.
            return new ScrollState(position, first != null ? first.getTop() - list.getPaddingTop() : 0);
        }

        /** A position past the rows scrolls to the last row. */
        public void restorePosition(List rows, int position, int offset) {
            final RecyclerView.LayoutManager lm = list != null ? list.getLayoutManager() : null;
            if (lm instanceof LinearLayoutManager && !rows.isEmpty()) {
                ((LinearLayoutManager) lm).scrollToPositionWithOffset(Math.min(Math.max(position, 0), rows.size() - 1), offset);
            }
        }
    }

    /**
     * Expansion logic for quote rows: expansion changes schedule a table update, row updates show
     * the row's detail, and every cell is a record row holder.
     */
    public class QuotesRowFactory extends RowExpander {

        @Override
        public StateHost getSubscription() {
            // Ties expansion state to the owner page's activity.
            return quotesPage.getActivityBase();
        }

        @Override
        public void onExpansionChanged() {
            QuotesAdapter.this.scheduleUpdate(true);
        }

        @Override
        public void onRowUpdated(ColumnModelBase _row) {
            showRowDetail((QuoteRow) _row);
        }

        public void showRowDetail(QuoteRow _row) {
            QuotesAdapter.this.showDetail(_row);
        }

        public ColumnCell createQuoteCell(View _convertView, QuoteRow _row) {
            return new RecordRowHolder(_convertView);
        }

        @Override
        public ColumnCell createCell(View _convertView, int _position) {
            return new RecordRowHolder(_convertView);
        }

        @Override
        public ColumnCell createCellForRow(View _convertView, ColumnModelBase _row) {
            return createQuoteCell(_convertView, (QuoteRow) _row);
        }
    }

}
