/*
 * Keeps the ordered quote pages for one account id, loaded from the active watchlist store,
 * together with the index of the current page. New pages go in at the front, index 0, up to
 * MAX_PAGES. storeIfChanged writes all pages to the store when the list or any page has pending
 * changes, then clears those flags and saves the current index. The index is saved with setVersion
 * and read back through getCurrentIndex, clamped to the page range. isOutOfSync compares the pages
 * with the stored items and reloads them on any mismatch.
 */
package app.quotes;

import atws.shared.activity.quotes.QuotePageType;
import atws.shared.fenlemex.WatchlistToCcpStorageMgr;
import atws.shared.persistent.AppStateStore;
import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.ui.table.RowFilter;
import atws.shared.ui.table.TableLayoutRegistry;

import app.resources2.ResourceStrings;
import app.watchlist.sync.WatchlistSyncHelper;

import contracts.QuotePersistentItem;

import resources.StringIds;

import text.StringUtils;

import utils.Logger2;
import utils.QuoteList;
import utils.ResultCallback;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class QuotesPageTracker {
    /**
     * Page cap checked by addPage, selectPage and findPageAccepting. It is static and not final,
     * so one value holds for every tracker.
     */
    public static int MAX_PAGES = 50;
   
    /**
     * Holds QuotePage objects. Its own modified flag counts as a pending change for
     * anyPageChanged.
     */
    public final QuoteList pages;
   
    public int currentIndex;
    
    public final String accountId;
   
    public final AppStateStore storage;
    
    public int getPageCount() {
        return this.pages.size();
    }

    public AppStateStore getStorage() {
        return this.storage;
    }

    public QuotesPageTracker(String acctId) {
        this.pages = new QuoteList();
        this.currentIndex = 0;
        this.accountId = acctId;
        this.storage = WatchlistSyncHelper.getActiveConfig();
        loadPages();
        if (this.pages.isEmpty()) {
            // With an empty store, addPage(null) creates a page with a generated name and writes
            // it at once, so the tracker has at least one page.
            addPage(null);
        }
        // The saved index, clamped to [0, pageCount - 1]. For example, 3 pages and a saved index
        // of 5 give 2.
        clampIndex();
    }

    public void reload(boolean swap) {
        this.pages.clear();
        loadPages();
        if (this.pages.isEmpty()) {
            addDefaultPage();
        }
        // With swap, the current index moves to 0 and a new default page is put in front whenever
        // the last page has rows. Without swap, the saved index is clamped.
        if (swap) {
            this.currentIndex = 0;
            QuotePage page = getLastPage();
            if (page.getRows().size() > 0) {
                addDefaultPage();
            }
        } else {
            clampIndex();
        }
    }

    public static boolean removeRowFrom(QuotePage page, QuotePersistentItem pitem) {
        return page.removeRow(pitem);
    }

    public static boolean containsRow(QuotePage page, QuotePersistentItem pitem) {
        return indexOfRow(page, pitem) != -1;
    }

    public boolean isOutOfSync() {
        List<QuotePagePersistentItem> pagesItm = getStorage().getAllItems();
        // The pages are out of sync at once when the counts differ. Otherwise each page is looked
        // up among the stored items by equals on its persistent form.
        final AtomicBoolean out = new AtomicBoolean(!(pagesItm.size() == this.pages.size()));
        if (!out.get()) {
            Iterator<QuotePage> it = this.pages.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                QuotePage page = it.next();
                QuotePagePersistentItem glbPage = new QuotePagePersistentItem(page);
                int idxOfPage = pagesItm.indexOf(glbPage);
                QuotePagePersistentItem pageFound = null;
                if (idxOfPage >= 0) {
                    pageFound = pagesItm.get(idxOfPage);
                }
                if (pageFound == null) {
                    out.set(true);
                    break;
                }
                // compareWith receives out and may set it. When it returns true without setting
                // out, the page takes the stored page's id and extra id.
                if (glbPage.compareWith(pageFound, true, out)) {
                    if (out.get()) {
                        break;
                    }
                    page.updateIds(pageFound);
                }
            }
        }
        // Any mismatch reloads the pages from the store and keeps the clamped index.
        if (out.get()) {
            reload(false);
        }
        return out.get();
    }

    public static void addRowTo(QuotePage page, QuotePersistentItem pitem) {
        page.append(pitem);
    }

    public void renameCurrentPage(String name) {
        QuotePage oldCurrent = getCurrentPage();
        Logger2.log("QuotesPageTracker.renameCurrentPage newName=" + name + "; currPage=" + oldCurrent);
        oldCurrent.setName(name);
        // Pinning also marks the page changed, so the store call that follows writes the new name.
        oldCurrent.setPinned(true);
        storeIfChanged();
    }

    public final void resetPages() {
        this.pages.clearModified();
        Iterator<QuotePage> it = this.pages.iterator();
        while (it.hasNext()) {
            QuotePage page = it.next();
            page.reset();
        }
    }

    public static QuoteList toPersistent(QuoteList pages2) {
        QuoteList result = new QuoteList();
        Iterator<QuotePage> it = pages2.iterator();
        while (it.hasNext()) {
            QuotePage page = it.next();
            result.add(new QuotePagePersistentItem(page));
        }
        // The result takes the source list's modified flag, so the store learns whether the list
        // itself changed as well as its pages.
        result.setModified(pages2.isModified());
        return result;
    }

    public final void storeIfChanged() {
        if (shouldStore()) {
            AppStateStore store = getStorage();
            if (anyPageChanged(this.pages)) {
                // A copy of the page list is converted and submitted, and then every flag is
                // cleared. The index is saved even when nothing was written.
                store.submitBatch(toPersistent(new QuoteList(this.pages)), null);
                resetPages();
            } else if (Logger2.extLogEnabled()) {
                Logger2.log("QuotesPageTracker.store: skipped since NO change found");
            }
            saveIndex();
        }
    }

    public static boolean anyPageChanged(QuoteList pages2) {
        if (pages2.isModified()) {
            return true;
        }
        Iterator<QuotePage> it = pages2.iterator();
        while (it.hasNext()) {
            QuotePage page = it.next();
            if (page.hasPendingChanges()) {
                return true;
            }
        }
        return false;
    }

    public boolean shouldStore() {
        return true;
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void saveIndex() {
        if (shouldStore()) {
            getStorage().setVersion(this.currentIndex);
        }
    }

    public boolean hasNextPage() {
        // With 3 pages this is true at index 0 and index 1 only.
        return getCurrentIndex() < getPageCount() - 1;
    }

    public boolean hasPreviousPage() {
        return getCurrentIndex() > 0;
    }

    public QuotePage getPageAt(int idx) {
        // Null for an index at or past the page count.
        return idx < getPageCount() ? (QuotePage) this.pages.get(idx) : null;
    }

    public QuotePage selectPage(int newIndex) {
        // Accepts 0 up to the page count, as long as it is below MAX_PAGES. An index equal to the
        // count first appends an empty unpinned page whose layout comes from the registry. With 3
        // pages, 3 adds and selects a fourth page, while 4 throws.
        if (newIndex < MAX_PAGES && newIndex >= 0 && newIndex <= this.pages.size()) {
            if (newIndex == this.pages.size()) {
                this.pages.add(new QuotePage("", false, false, this.accountId));
            }
            this.currentIndex = newIndex;
            saveIndex();
            return (QuotePage) this.pages.get(this.currentIndex);
        }
        throw new IllegalArgumentException("QuotesPageTracker: attempt to set illegal pageIndex=" + newIndex + "; pageCount=" + this.pages.size());
    }

    public boolean isNameAvailable(String pname) {
        QuotePage page;
        QuotePage currPage = getCurrentPage();
        Iterator<QuotePage> it = this.pages.iterator();
        // False only when a page other than the current one already has the name, so the current
        // page's own name counts as available.
        do {
            if (it.hasNext()) {
                page = it.next();
            } else {
                return true;
            }
        } while (!(currPage != page && StringUtils.stringEquals(pname, page.getName())));
        return false;
    }

    /**
     * Unlike isNameAvailable, the current page is checked too.
     */
    public boolean isNewNameUnique(String pname) {
        Iterator<QuotePage> it = this.pages.iterator();
        while (it.hasNext()) {
            QuotePage page = it.next();
            if (StringUtils.stringEquals(pname, page.getName())) {
                return false;
            }
        }
        return true;
    }

    public boolean addDefaultPage() {
        int saveIdx = this.currentIndex;
        // The name is generated from the count before the add, so 2 existing pages ask for the
        // prefix plus 2.
        String pageName = generatePageName(getPageCount());
        if (!addPage(pageName)) {
            return false;
        }
        QuotePage watchList = (QuotePage) this.pages.get(0);
        // The new front page gets the registry layout kept under its name, and the earlier index
        // number is then written back and saved.
        watchList.setLayout(TableLayoutRegistry.getInstance().getOrCreateLayout(this.accountId, watchList.getName()));
        this.currentIndex = saveIdx;
        saveIndex();
        return true;
    }

    public boolean addPage(String name) {
        if (this.pages.size() < MAX_PAGES) {
            // A null or empty name gets a generated one. The new page goes in front, becomes
            // current and is written to the store right away.
            QuotePage newPage = new QuotePage(StringUtils.isEmpty(name) ? generatePageName(getPageCount()) : name, false, this.accountId);
            this.pages.add(0, newPage);
            this.currentIndex = 0;
            storeIfChanged();
            return true;
        }
        return false;
    }

    public boolean addPageAndSelect(String name) {
        // The page that was current before the add is found again by equals and made current, so
        // the selection stays on it after the pages shift.
        QuotePage currPage = (QuotePage) this.pages.get(this.currentIndex);
        if (!addPage(name)) {
            return false;
        }
        ((QuotePage) this.pages.get(0)).setLayout(TableLayoutRegistry.getInstance().getOrCreateLayout(this.accountId, ((QuotePage) this.pages.get(0)).getName()));
        for (int i = 0; i < this.pages.size(); i++) {
            QuotePage page = (QuotePage) this.pages.get(i);
            if (page.equals(currPage)) {
                this.currentIndex = i;
            }
        }
        saveIndex();
        return true;
    }

    public QuotePage getCurrentPage() {
        return (QuotePage) this.pages.get(this.currentIndex);
    }

    public QuotePage currentPage() {
        return getCurrentPage();
    }

    /** The pages are read from the store on construction; loaded once there is a page. */
    public boolean isLoaded() {
        return !this.pages.isEmpty();
    }

    public void save() {
        storeIfChanged();
    }

    /** Adds a page with a generated name in front and selects it. */
    public boolean addNewPage() {
        return addPage(null);
    }

    public static boolean removeItem(QuotePage page, QuotePersistentItem pitem) {
        return removeRowFrom(page, pitem);
    }

    public static void addItem(QuotePage page, QuotePersistentItem pitem) {
        addRowTo(page, pitem);
    }

    // -1 while more pages can still be added, -2 once the page limit is reached
    public int findPageAccepting(QuotePersistentItem pitem) {
        int idx;
        // The search starts at the current page, so earlier pages are never tried. When none
        // accepts, idx ends at the page count, and -2 means that count has reached MAX_PAGES.
        for (idx = this.currentIndex; idx < this.pages.size(); idx++) {
            if (((QuotePage) this.pages.get(idx)).canAddRow(pitem)) {
                return idx;
            }
        }
        return idx < MAX_PAGES ? -1 : -2;
    }

    public int countRows() {
        int result = 0;
        Iterator<QuotePage> it = this.pages.iterator();
        while (it.hasNext()) {
            result += it.next().getRows().size();
        }
        return result;
    }

    public int indexOfPage(String pname) {
        for (int i = 0; i < this.pages.size(); i++) {
            // The first exact, case-sensitive name match wins.
            if (((QuotePage) this.pages.get(i)).getName().equals(pname)) {
                return i;
            }
        }
        return -1;
    }

    /** The pages are read from storage anew; with the flag, an empty result gets the default page. */
    public void loadPages(boolean addDefPageIfNeeded) {
        this.pages.clear();
        loadPages();
        if (addDefPageIfNeeded && this.pages.isEmpty()) {
            addDefaultPage();
        }
        clampIndex();
    }

    public void loadPages() {
        AppStateStore storeMgr = getStorage();
        // Each stored item becomes a page under this account's layout type. resetPages then clears
        // the changed marks that page construction sets, so freshly loaded pages are not written
        // back.
        for (QuotePagePersistentItem pageItem : (List<QuotePagePersistentItem>) storeMgr.getAllItems()) {
            this.pages.add(new QuotePage(pageItem, this.accountId));
        }
        resetPages();
    }

    public QuotePage getLastPage() {
        // Expects at least one page.
        return (QuotePage) this.pages.get(getPageCount() - 1);
    }

    public List<QuotePage> getPages() {
        return this.pages;
    }

    public static void saveToCcp(QuotePage page, ResultCallback cb) {
        WatchlistToCcpStorageMgr.addWatchlistFromLibrary(page, cb);
    }

    public static String generatePageName(int index) {
        AppStateStore objStore = WatchlistSyncHelper.getActiveConfig();
        List<QuotePagePersistentItem> pageList = objStore.getAllItems();
        // Index 0 gives the plain watchlist string and higher indexes give the prefix plus the
        // index. If a stored watchlist already has that name, the name for index + 1 is tried
        // recursively: when prefix plus 2 is taken, prefix plus 3 is tried next.
        String pageName = index >= 1 ? pageNamePrefix() + index : ResourceStrings.getString(StringIds.watchlist);
        Iterator<QuotePagePersistentItem> it = pageList.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            QuotePagePersistentItem pageItem = it.next();
            if (pageItem.getType() == QuotePageType.WATCHLIST && StringUtils.stringEquals(pageItem.getName(), pageName)) {
                pageName = generatePageName(index + 1);
                break;
            }
        }
        return pageName;
    }

    public final void clampIndex() {
        // Uses the index saved through setVersion, and never goes below 0 even when there are no
        // pages.
        this.currentIndex = Math.max(0, Math.min(this.pages.size() - 1, getStorage().getCurrentIndex()));
    }

    public String getPageName(QuotePage page) {
        int idx = this.pages.indexOf(page);
        // An empty name falls back to the generated form for the page's position in the list.
        return StringUtils.isNotEmpty(page.getName()) ? page.getName() : idx == 0 ? ResourceStrings.getString(StringIds.watchlist) : pageNamePrefix() + idx;
    }

    public static int indexOfRow(QuotePage page, final QuotePersistentItem pitem) {
        return page.indexOfRow(new RowFilter<QuotePersistentItem>() {
            @Override
            public boolean accept(QuotePersistentItem qp) {
                return StringUtils.safeEquals(qp.getConIdEx(), pitem.getConIdEx());
            }
        });
    }

    public static String pageNamePrefix() {
        return ResourceStrings.getString(StringIds.watchlist) + " - ";
    }
}
