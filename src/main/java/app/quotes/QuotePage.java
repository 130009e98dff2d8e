/*
 * Holds one quote page: its name, its row list of quote items, its column layout, its ids and
 * flags such as pinned, loaded and scrollable. It is built either from a persisted page item or
 * from explicit values, and forScanner makes scanner pages. The row changes made through append,
 * insertRow, removeRow and clearRows all clear loaded. A pending change means either the page's
 * changed flag or the row list's own modified flag is set, and reset clears both.
 */
package app.quotes;

import android.os.Parcelable;

import atws.shared.activity.quotes.QuotePageType;
import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.LayoutType;
import atws.shared.ui.table.RowFilter;
import atws.shared.ui.table.TableLayoutRegistry;

import app.watchlist.sync.WatchlistSyncHelper;

import contracts.QuotePersistentItem;

import text.ExtraData;
import text.StringUtils;

import utils.Logger2;
import utils.QuoteList;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class QuotePage {
    public ExtraData extraData = null;

    public String tag;

    public final QuoteList rows;

    public boolean pinned;

    public String name;

    public boolean loaded;

    public ColumnLayout layout;

    public String id;

    public String extraId;

    public final boolean scrollable;

    public Parcelable scrollState = null;

    public final AtomicBoolean changed = new AtomicBoolean();

    public final QuotePageType type;

    public Boolean sortable;

    /**
     * Row cap used by canAddRow. It is static and not final, so one value holds for every page.
     */
    public static int maxRows = 250;

    public QuotePage(QuotePagePersistentItem pitem, String defaultLayoutType) {
        QuotePageType pageType = pitem.getType();
        // A persisted page without a type is treated as a watchlist.
        this.type = pageType == null ? QuotePageType.WATCHLIST : pageType;
        this.name = pitem.getName();
        this.rows = pitem.getRows();
        this.loaded = pitem.isLoaded();
        this.id = pitem.getId();
        this.extraId = pitem.getExtraId();
        this.scrollable = pitem.isScrollable();
        this.tag = pitem.getTag();
        // Goes through setPinned, so a page built from storage starts marked changed, and a pinned
        // one also starts not loaded. The tracker's loadPages clears that mark again with
        // resetPages.
        setPinned(pitem.isPinned());
        String layoutName = pitem.getLayoutName();
        // An empty stored layout name falls back to the page name as the registry key.
        if (StringUtils.isEmpty(layoutName)) {
            layoutName = name;
        }
        this.layout =  TableLayoutRegistry.getInstance().getOrCreateLayout(defaultLayoutType, layoutName);
        this.sortable = pitem.getSortable();
    }

    public QuotePage(String pname, boolean ppinned, String defaultLayoutType) {
        this(pname, ppinned, true, defaultLayoutType);
    }

    public QuotePage(String pname, boolean ppinned, boolean layoutUniq, String defaultLayoutType) {
        this(pname, ppinned, layoutUniq, null, null, false, defaultLayoutType);
    }

    public QuotePage(String pname, boolean ppinned, boolean layoutUniq, String pid, String pextraId, boolean pscrollable, String defaultLayoutType) {
        this(QuotePageType.WATCHLIST, pname, ppinned, layoutUniq, pid, pextraId, pscrollable, defaultLayoutType);
    }

    public QuotePage(QuotePageType ptype, String pname,  boolean ppinned, boolean layoutUniq, String pid, String pextraId, boolean pscrollable, String defaultLayoutType) {
        // Unlike the persisted constructor, this leaves sortable null, which means sortable, and
        // leaves changed unset.
        this.type = ptype;
        this.name = pname;
        this.rows = new QuoteList(true);
        this.pinned = ppinned;
        // With layoutUniq a new layout is created for this page alone. Otherwise the registry
        // returns, or creates, the layout kept under defaultLayoutType and the page name, which
        // other pages with that name may share.
        this.layout = layoutUniq ? LayoutType.fromName(defaultLayoutType).createLayout(pname) : TableLayoutRegistry.getInstance().getOrCreateLayout(defaultLayoutType, pname);
        this.id = pid;
        this.extraId = pextraId;
        this.scrollable = pscrollable;
    }

    public static QuotePage forScanner(String idPar, String namePar,  boolean pscrollable, String extraIdPar, String tagPar, String defaultLayoutType) {
        // Scanner pages are never pinned and always get a layout of their own.
        QuotePage scannerPage = new QuotePage(QuotePageType.SCANNER, namePar, false, true, idPar, extraIdPar, pscrollable, defaultLayoutType);
        scannerPage.setTag(tagPar);
        return scannerPage;
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public QuoteList getRows() {
        return this.rows;
    }

    public boolean removeRow(final QuotePersistentItem persItem) {
        int idx = indexOfRow(new RowFilter<QuotePersistentItem>() {
            @Override
            public boolean accept(QuotePersistentItem obj) {
                // Rows match on ConIdEx, and only the first matching row is removed.
                return StringUtils.safeEquals(obj.getConIdEx(), persItem.getConIdEx());
            }
        });
        if (idx != -1) {
            this.rows.remove(idx);
            clearLoaded();
            return true;
        }
        return false;
    }

    public void reset() {
        this.rows.clearModified();
        this.changed.set(false);
    }

    public final void clearLoaded() {
        this.loaded = false;
    }

    public String getTag() {
        return this.tag;
    }

    public void setTag(String ptag) {
        this.tag = ptag;
    }

    public void markChanged() {
        this.changed.set(true);
    }

    public void updateIds(QuotePagePersistentItem pitem) {
        this.id = pitem.getId();
        this.extraId = pitem.getExtraId();
    }

    public void append(QuotePersistentItem item) {
        this.rows.add(item);
        clearLoaded();
    }


    public boolean isUnsorted() {
        // Only an explicit false counts as unsorted; null and true both mean sortable.
        return this.sortable != null && !this.sortable.booleanValue();
    }

    public boolean canAddRow(QuotePersistentItem pitem) {
        // A full page still accepts an item it already holds. With maxRows 250, a page of 250 rows
        // refuses a new item but accepts one already in it.
        return this.rows.size() < maxRows || WatchlistSyncHelper.containsItemIn(pitem, this.rows);
    }

    public void clearRows() {
        this.rows.clear();
        clearLoaded();
    }

    public ExtraData getExtraData() {
        return this.extraData;
    }

    public void setExtraData(ExtraData pdata) {
        this.extraData = pdata;
    }

    public String[] getRowIds() {
        CopyOnWriteArrayList rowItems = getRows();
        String[] ids = new String[rowItems.size()];
        int idx = 0;
        Iterator it = rowItems.iterator();
        while (it.hasNext()) {
            QuotePersistentItem item = (QuotePersistentItem) it.next();
            // Ids come out in row order, and a row without a local id gets one created here.
            ids[idx] = item.getOrCreateLocalId();
            idx++;
        }
        return ids;
    }

    public int indexOfRow(RowFilter<QuotePersistentItem> matcher) {
        for (int idx = 0; idx < this.rows.size(); idx++) {
            QuotePersistentItem item = (QuotePersistentItem) this.rows.get(idx);
            if (matcher.accept(item)) {
                return idx;
            }
        }
        return -1;
    }

    public void insertRow(QuotePersistentItem pitem, int idx) {
        // Valid positions run from 0 to size. Any other index appends the item and logs the index
        // with the new size: index 7 on 5 rows adds a sixth row and logs size 6.
        if (idx > this.rows.size() || idx < 0) {
            this.rows.add(pitem);
            Logger2.err(String.format("QuotePage: error during added row's index=%s calculation, list size=%s", new Object[] {
                        Integer.valueOf(idx),
                        Integer.valueOf(this.rows.size())
                    }));
        } else {
            this.rows.add(idx, pitem);
        }
        clearLoaded();
    }

    public boolean hasPendingChanges() {
        // Either the page-level flag or the row list's own modified flag counts as pending.
        return this.changed.get() || this.rows.isModified();
    }

    public boolean isMarkedChanged() {
        return this.changed.get();
    }

    public boolean isScanner() {
        return getType() == QuotePageType.SCANNER;
    }

    public boolean isWatchlist() {
        return getType() == QuotePageType.WATCHLIST;
    }

    public ColumnLayout getLayout() {
        return this.layout;
    }

    public void setLayout(ColumnLayout playout) {
        this.layout = playout;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String pname) {
        this.name = pname;
    }

    public void setPinned(boolean ppinned) {
        this.pinned = ppinned;
        // Only pinning clears loaded; unpinning leaves it as it was. Both cases mark the page
        // changed.
        if (ppinned) {
            clearLoaded();
        }
        this.changed.set(true);
    }

    public boolean isPinned() {
        return this.pinned;
    }

    @Override
    public String toString() {
        QuotePageType ptype = getType();
        Object[] objArr = new Object[3];
        // A null type prints as an empty string, and an empty id prints as NONE.
        objArr[0] = ptype == null ? "" : ptype;
        objArr[1] = this.name;
        objArr[2] = StringUtils.isNotEmpty(this.id) ? this.id : "NONE";
        return String.format("QuotePage [ %s name=%s, id=%s]", objArr);
    }

    public String getExtraId() {
        return this.extraId;
    }

    public String getId() {
        return this.id;
    }

    public boolean isScrollable() {
        return this.scrollable;
    }

    public QuotePageType getType() {
        return this.type;
    }

    public Parcelable getScrollState() {
        return this.scrollState;
    }

    public void setScrollState(Parcelable pscrollState) {
        this.scrollState = pscrollState;
    }
}
