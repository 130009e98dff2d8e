/*
 * Base table adapter for a single quote page. reload rebuilds the adapter's rows from the page's
 * items, carries over each old row's state to a row for an equal item, appends the header row last
 * and re-sorts. Lookups such as indexOfMatching and countVisible skip header rows. markChanged
 * sets a flag that makes every notifyChange also call the change listener. Subclasses supply
 * reloadAndResubscribe, which both refresh and notifyRowsChanged call.
 */
package app.quotes;

import atws.activity.base.ActivityHost;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.UiHost;

import app.watchlist.sync.WatchlistSyncHelper;

import contracts.QuotePersistentItem;

import control.Record;

import model2.ColumnModelBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import resources.ViewIds;

import text.StringUtils;

import utils.Logger2;
import utils.ObjectFilter;

public abstract class AbstractQuotesPage  extends BaseFixedColumnTableRowAdapter implements QuotesAdapterHost {
    /**
     * Never cleared in this class, so once it is set, every later notifyChange reaches the
     * listener.
     */
    public boolean changed;
    public final QuotePage page;
    public final QuotesChangeListener listener;
    /**
     * One header instance, added again by each reload after the item rows.
     */
    public final HeaderRow header =  new HeaderRow();

    public HeaderRow getHeader() {
        return this.header;
    }

    @Override
    public int getScrollCellGroupId() {
        return ViewIds.quotes_table;
    }

    @Override
    public QuotePage getPage() {
        return this.page;
    }

    public AbstractQuotesPage(ActivityHost host, QuotePage qpage, QuotesChangeListener lstnr, int mainResId, int pinnedResId, int mainSize, ColumnLayout layout) {
        super(new UiHost.FragmentUiHost(host), mainResId, pinnedResId, mainSize, layout);
        page = qpage;
        listener = lstnr;
    }

    public QuoteRow findRow(Record r) {
        // Rows are matched by the identity of their record, not by equals. The result is null when
        // no row holds that record.
        for (QuoteRow row : (List<QuoteRow>) getRows()) {
            if (row.record() == r) {
                return row;
            }
        }
        return null;
    }

    public void resetRows() {
        for (QuoteRow row : (List<QuoteRow>) getRows()) {
            row.resetState();
        }
    }

    public int indexOfMatching(QuotePersistentItem pitem) {
        // The result is the index, from findRowIndex, of the first non-header row whose item the
        // watchlist matcher accepts.
        ObjectFilter matcher = WatchlistSyncHelper.createMatcher(pitem);
        return findRowIndex(r -> {
            return AbstractQuotesPage.matchesFilter(matcher, (QuoteRow) r);
        });
    }

    public static boolean matchesFilter(ObjectFilter matcher, QuoteRow row) {
        // Header rows never match, whatever the matcher would say.
        if (row.isHeader()) {
            return false;
        }
        return matcher.accept(row.getItem());
    }

    /** Adds a row that reload built for an item of the page; adapters that place rows otherwise override it. */
    public void addRecord(ColumnModelBase row) {
        addRow(row);
    }

    /** Puts a row at the end of the page's rows; adapters that add rows of their own beside it override it. */
    public void addRow(ColumnModelBase row) {
        getRows().add(row);
    }

    public void addHeader() {
        getRows().add(this.header);
    }

    public List getItems(QuotePage page2) {
        return page2.getRows();
    }

    public void reload(QuotePage page2) {
        List<QuoteRow> rows = getRows();
        // Old rows are copied before the clear so their states can be carried over. A null row
        // list gives an empty copy.
        List<QuoteRow> oldRows = rows == null ? new ArrayList<>() : new ArrayList<>(rows);
        if (!Logger2.isEmpty(rows)) {
            rows.clear();
        }
        for (QuotePersistentItem item : (List<QuotePersistentItem>) getItems(page2)) {
            QuoteRow row = new QuoteRow(item);
            row.setListener(this.listener);
            // A linear scan: the first old row with an equal item hands over its row state. For n
            // items and m old rows this makes up to n*m comparisons.
            Iterator<QuoteRow> itr = oldRows.iterator();
            while (true) {
                if (itr.hasNext()) {
                    QuoteRow oldRow = itr.next();
                    if (StringUtils.safeEquals(item, oldRow.getItem())) {
                        row.setRowState(oldRow.getRowState());
                        break;
                    }
                } else {
                    break;
                }
            }
            // Goes through addRecord so that subclasses can place item rows their own way.
            addRecord(row);
        }
        // The header goes in after every item row and before sorting, so sorting sees it too.
        addHeader();
        reloadSortedRows();
    }

    public int countVisible() {
        int result = 0;
        // Counts every row except header rows; for 5 items plus the header this gives 5.
        for (QuoteRow row : (List<QuoteRow>) getRows()) {
            if (!row.isHeader()) {
                result++;
            }
        }
        return result;
    }

    /**
     * Only the current rows get the new listener. The listener field is unchanged, so rows built
     * by a later reload get the original one again.
     */
    public void setListener(QuotesChangeListener plistener) {
        for (QuoteRow row : (List<QuoteRow>) getRows()) {
            row.setListener(plistener);
        }
    }

    /** Loads the page's rows again and subscribes to their data anew. */
    public abstract void reloadAndResubscribe();

    /** The rows are rebuilt from the page and subscribed again. */
    @Override
    public void refresh() {
        reloadAndResubscribe();
    }

    /** The page's rows changed (an edited watchlist): its rows are rebuilt from the page and subscribed again. */
    public void notifyRowsChanged() {
        reloadAndResubscribe();
    }

    public void markChanged() {
        this.changed = true;
    }

    public boolean isChanged() {
        return this.changed;
    }

    @Override
    public void notifyChange() {
        // The base notification always runs, and the listener is told as well only once the
        // adapter has been marked changed.
        super.notifyChange();
        if (this.changed) {
            this.listener.onChanged();
        }
    }
}
