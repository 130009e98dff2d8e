/*
 * Keeps a quotes page's rows subscribed to market data and in step with cloud watchlist and
 * scanner storage. Rows come from a QuotesPageTracker. subscribeRows compares each row's
 * visibility with the visible and invisible sets kept here and sends only the changed records
 * through ConnectionController. subscribeForCurrentWatchlist ties the current page to a cloud
 * watchlist subscription. The two storage listeners feed results back, flip pendingSubscribe (the
 * synced flag) and ask the adapter to redraw. UI work is posted through
 * BaseUIUtil.runOnUiThreadOrPlatform and list comparison through AppWorkerThread.
 */
package atws.activity.quotes;

import app.bridge.SubscriptionKeys;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import app.contracts.ConidExchange;
import app.contracts.ContractDetailsOpener;
import app.contracts.SecType;
import app.quotes.AbstractQuotesPage;
import app.quotes.QuotePage;
import app.quotes.QuotesPageTracker;
import app.quotes.QuotesPageController;
import app.quotes.QuoteRow;

import atws.activity.base.ActivityHost;
import atws.activity.base.BaseActivity;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StatefulActivityBase;
import atws.shared.app.AppWorkerThread;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.fenlemex.WatchlistToCcpStorageMgr;
import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.ui.table.ObjectFilter;
import atws.shared.util.BaseUIUtil;

import fenlemex.CloudQuote;
import fenlemex.ScannerStorageAction;
import fenlemex.WatchlistStorageMessage;

import contracts.QuotePersistentItem;

import control.AllowedFeatures;
import control.ConnectionController;
import control.OrderEntryBase;
import control.Record;

import text.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import utils.FeatureDef;
import utils.Logger2;
import utils.QuoteList;

import scannerdata.ScannerTypeEntry;
import app.resources2.ResourceStrings;

public class QuotesSubscription2 extends StatefulActivityBase implements QuotesPageController {

    /**
     * When true, subscribeRows marks a record invalid as its row leaves the visible set, so stale
     * values are not shown after the row scrolls back in.
     */
    public static boolean resetRecordsEnabled = false;
    /**
     * Source of pages and rows. It is built once in the constructor, and every save here goes
     * through it.
     */
    public QuotesPageTracker tracker;

    public boolean readyFlag;
    public boolean scannerModified;
    public boolean scannerEditable;
    /**
     * Set after a page reload or a storage change that could not be applied to a live adapter;
     * readers poll it through isPendingReload.
     */
    public boolean pendingReload;
    /**
     * One-shot flag: the next unsubscribe skips requestAllRecords and then clears it, as
     * resubscribe relies on.
     */
    public boolean skipUnsubscribe;
    /**
     * Key returned by WatchlistToCcpStorageMgr.subscribe for currentWatchlist;
     * unsubscribeWatchlist sends it back through sendFyi and nulls it.
     */
    public String subscriptionKey;

    /**
     * Cloud watchlist the page is subscribed to. It is compared by id in
     * subscribeForCurrentWatchlist and looked up by indexOf in onScannerSuccess.
     */
    public CloudQuote currentWatchlist;
    public QuotesViewCallbacks quotesFragment;
    public List pendingScannerIds = new ArrayList();
    public QuotesRecordHandler quotesAdapter;
    public QuotesDataListener quotesHolder;
    /**
     * Rows of the current page in display order; setRows replaces it, and subscribeRows reads a
     * copy.
     */
    public List rows;
    public QuotesScannerModel scannerSubscription;

    /**
     * Rows whose visible quote record is subscribed now; subscribeRows rebuilds it on each pass
     * and unsubscribeRow removes from it.
     */
    public final List subscribedVisibleRows = new ArrayList();
    /**
     * Rows subscribed through their invisible record; kept apart so each row is in at most one of
     * the two sets after subscribeRows.
     */
    public final List subscribedInvisibleRows = new ArrayList();
    /**
     * Synced flag: false while a watchlist or scanner answer is awaited, true once it arrived.
     * compareAndSet(false, true) callers redraw only on the first answer.
     */
    public final AtomicBoolean pendingSubscribe = new AtomicBoolean();

    /**
     * Set by subscribeQuotes when the current page has rows without a security type;
     * reloadOnSecTypesArrived clears it once none remain.
     */
    public AtomicBoolean secTypesMissing = new AtomicBoolean();

    public void reloadPagesWithDefault() {
        reloadPages(true);
    }

    /**
     * Loads pages first and then raises the pending-reload flag, so a reader of isPendingReload
     * sees the flag only after the tracker holds the new pages.
     */
    public void reloadPages(boolean addDefPageIfNeeded) {
        Logger2.log("QuotesSubscription.reLoadPages(addDefPageIfNeeded=" + addDefPageIfNeeded + ")");
        pageTracker().loadPages(addDefPageIfNeeded);
        setPendingReload(true);
    }

    /**
     * The tracker is created before registration with SubscriptionKeys, so isPlatformMatch and
     * pageTracker work once events start to arrive.
     */
    public QuotesSubscription2(BaseSubscription.SubscriptionKey key, String scannerString) {
        super(key);
        tracker = createPageTracker(scannerString);
        if (shouldRegisterEvents()) {
            SubscriptionKeys.register(this);
        }
    }

    @Override public atws.shared.activity.base.SubscriptionDelegate createState() {
        return new atws.shared.activity.base.ExpandedRowSubscription(this);
    }

    /**
     * Runs only when sec-type checks are enabled and a gap was recorded. Once no row of the
     * current page lacks a type, the adapter is refreshed and the flag cleared. The flag is
     * cleared even when no adapter is bound, so a later refresh is not retried here.
     */
    public void reloadOnSecTypesArrived() {
        if (!AllowedFeatures.checkSecTypes()) {
            return;
        }
        if (secTypesMissing.get()) {
            final List list = filterRowsWithoutSecType(pageTracker().currentPage());
            if (Logger2.isEmpty(list)) {
                Logger2.log("QuotesSubscription.NO SecTypes: All SecTypes arrived, reloading page", true);
                refreshIfPossible();
                secTypesMissing.set(false);
            }
        }
    }

    public QuotesRecordHandler getRowsAdapter() {
        return quotesAdapter;
    }

    public void setRowsAdapter(QuotesRecordHandler adapter) {
        quotesAdapter = adapter;
    }

    public boolean shouldRegisterEvents() {
        return true;
    }

    /**
     * Cast is valid because createState always builds an ExpandedRowSubscription for this class.
     */
    public atws.shared.activity.base.ExpandedRowSubscription getActivityBase() {
        return (atws.shared.activity.base.ExpandedRowSubscription) getState();
    }

    /**
     * Returns true only when a bound adapter was refreshed; callers such as syncScannerRows fall
     * back to setPendingReload on false.
     */
    public final boolean refreshIfPossible() {
        final QuotesAdapter adapter = quotesAdapter != null ? quotesAdapter.getAdapter() : null;
        if (adapter != null) {
            adapter.refresh();
            return true;
        }
        return false;
    }

    public QuotesPageTracker createPageTracker(String id) {
        return new QuotesPageTracker(id);
    }

    @Override public QuotesPageTracker pageTracker() {
        return tracker;
    }

    @Override public boolean allowsReuse() {
        return false;
    }

    /**
     * The persistent item is removed from the page before the row, so the tracker save inside
     * removeRowAndUpdate stores the page without it.
     */
    public void removeRowFromPage(QuotePage page, QuoteRow row) {
        QuotesPageTracker.removeItem(page, row.item());
        removeRowAndUpdate(row);
    }

    /**
     * Order matters: the row leaves the list, then its market data and any expanded-details
     * subscription are dropped, then the page is saved.
     */
    public void removeRowAndUpdate(QuoteRow row) {
        rows.remove(row);
        unsubscribeRow(row);
        deselectRecord(row);
        tracker.save();
    }

    @Override public List getRows() {
        return rows;
    }

    /**
     * An empty list is not sent, so callers can pass the result of a pass that changed nothing.
     */
    public void subscribeRecords(List records) {
        if (!records.isEmpty()) {
            ConnectionController.getInstance().sendRecordList(records);
        }
    }

    public void unsubscribeAll() {
        ConnectionController.getInstance().requestAllRecords();
    }

    @Override public void setPendingReload(boolean pendingReLoad) {
        this.pendingReload = pendingReLoad;
    }

    /**
     * Keeps the expanded-details subscription on the first selected row. With no selected row the
     * current key is dropped. With a selected row whose conid/exchange differs from the current
     * key, the old key is dropped and the new one subscribed with the row's expand state. An equal
     * key leaves the subscription as it is.
     */
    public void setRows(List newRows) {
        this.rows = newRows;

        QuoteRow selected = null;
        for (Iterator it = newRows.iterator(); it.hasNext(); ) {
            QuoteRow row = (QuoteRow) it.next();
            if (row.isSelected()) {
                selected = row;
                break;
            }
        }

        atws.shared.activity.base.SubscriptionDelegate sd = getActivityBase();
        Object first = sd.getSubscriptionKey();
        if (selected == null) {
            sd.unsubscribe(first, true);
        } else {
            ConidExchange last = selected.conidExchange();
            if (!StringUtils.equals(first, last)) {
                sd.unsubscribe(first, true);
                sd.subscribe(last, selected.expandState());
            }
        }
    }

    public final void stopScannerSubscription() {
        if (scannerSubscription != null) {
            scannerSubscription.stop();
        }
    }

    /**
     * Receives cloud storage results for the current watchlist or scanner; every UI change is
     * posted through runOnUiThreadOrPlatform.
     */
    public final WatchlistToCcpStorageMgr.WatchlistStorageListener scannerListener = new WatchlistToCcpStorageMgr.WatchlistStorageListener() {
        @Override public void onSyncStarted() {
            onSyncFinished();
        }

        @Override public void onSyncFinished() {
            showProgress();
        }

        // Looks up the current watchlist in the returned list. If found, the page takes the new
        // ids, a non-empty description becomes its tag, and the scanner model updates. If not
        // found, the first such answer only marks the page synced and redraws.
        @Override public void onScannerSuccess(final ScannerStorageAction action, final List data) {
            BaseUIUtil.runOnUiThreadOrPlatform(new Runnable() {
                @Override public void run() {
                    final int index = data.indexOf(currentWatchlist);
                    if (Logger2.isDebugEnabled()) Logger2.log(String.format("QuotesSubscription.onScannersUpdate:%s/data=%s/page index=%s", action, data, index));
                    if (index >= 0) {
                        QuotePagePersistentItem modifiedWatchlist = (QuotePagePersistentItem) data.get(index);
                        QuotePage page = pageTracker().currentPage();
                        page.updateIds(modifiedWatchlist);
                        if (StringUtils.isNotEmpty(modifiedWatchlist.getDescription())) {
                            page.setTag(modifiedWatchlist.getDescription());
                        }
                        if (scannerSubscription != null) {
                            scannerSubscription.update();
                        }
                    } else {
                        if (pendingSubscribe.compareAndSet(false, true)) {
                            notifyAdapterChanged();
                        }
                    }
                }
            });
        }

        @Override public void onScannerAction(ScannerStorageAction action) {
            if (pendingSubscribe.compareAndSet(false, true)) {
                notifyAdapterChanged();
            }
        }

        // The snackbar needs both the activity and the bound host's view; without either, the
        // failure is not shown.
        @Override public void onScannerFailure(ScannerStorageAction action, String errorMsg) {
            final BaseActivity activity = (BaseActivity) activity();
            final ActivityHost host = getFragment();
            if (activity != null && host != null) {
               BaseUIUtil.showSnackbar(activity, host.getFragment().getView(), ResourceStrings.getString(atws.app.R.string.SCANNER_SYSTEM_ERROR), false);
            }
        }

        // On the initial list, the migrating flag is set before onWatchlistUpdated reads the data,
        // and the current watchlist is subscribed only afterwards, once the pages reflect the
        // list.
        @Override public void onWatchlistSuccess(final WatchlistStorageMessage.WatchlistStorageAction initiator, final List data) {
            Logger2.log(String.format("QuotesSubscription.onWatchlistUpdate: action=%s, data:%s", initiator, data));
            BaseUIUtil.runOnUiThreadOrPlatform(new Runnable() {
                @Override public void run() {
                    hideProgressBarOnUi();
                    boolean isInitialListArrived = initiator.initialListAction();
                    if (isInitialListArrived) {
                        WatchlistToCcpStorageMgr.setWatchlistsMigrating(true);
                    }

                    onWatchlistUpdated(initiator, data);

                    if (isInitialListArrived) {
                        subscribeForCurrentWatchlist();
                    }
                }
            });
        }

        // For the initial list, the success path is repeated without applying data. For
        // GET_AND_SUBSCRIBE, a full refresh is run when the watchlist's item count and the page's
        // row count differ (say 5 vs 4); otherwise only a redraw is requested. In both cases the
        // page is then marked synced, so it does not wait forever.
        @Override public void onWatchlistFailure(final WatchlistStorageMessage.WatchlistStorageAction action, String errorMsg) {
            hideProgressBarOnUi();
            if (action != null && (action.initialListAction() || action == WatchlistStorageMessage.WatchlistStorageAction.GET_AND_SUBSCRIBE)) {
                BaseUIUtil.runOnUiThreadOrPlatform(new Runnable() {
                    @Override public void run() {
                        if (action.initialListAction()) {
                            WatchlistToCcpStorageMgr.setWatchlistsMigrating(true);
                            subscribeForCurrentWatchlist();
                        } else if (action == WatchlistStorageMessage.WatchlistStorageAction.GET_AND_SUBSCRIBE) {
                            final CloudQuote selectedWatchlist = currentWatchlist;
                            final QuotePage page = tracker.currentPage();
                            final List selectedRows = selectedWatchlist != null ? selectedWatchlist.getAllItems() : null;
                            final List visibleRows = page != null ? page.getRows() : null;

                            if ((selectedRows != null && visibleRows != null && selectedRows.size() != visibleRows.size())) {
                                refreshIfPossible();
                            } else {
                                notifyAdapterChanged();
                            }
                            pendingSubscribe.set(true);
                        }
                    }
                });
            }

            if (StringUtils.isNotEmpty(errorMsg)) {
                Logger2.err("QuotesSubscription.IWatchlistFromCcpListener failed" + errorMsg);
            }
        }

        // Pages are reloaded without adding a default page before the library opens, so the
        // fragment lists current storage.
        @Override public void openWatchlistLibrary(final WatchlistToCcpStorageMgr.LibraryTab tab) {
            BaseUIUtil.runOnUiThreadOrPlatform(new Runnable() {
                @Override public void run() {
                    reloadPages(false);
                    if (quotesFragment != null) {
                        quotesFragment.openWatchlistLibrary(tab);
                    }
                }
            });
        }
    };

    @Override public WatchlistToCcpStorageMgr.WatchlistStorageListener getWatchlistListener() {
        return scannerListener;
    }

    @Override public WatchlistToCcpStorageMgr.WatchlistStorageListener getStorageType() {
        return getWatchlistListener();
    }

    /** True once the cloud answered for the current watchlist or scanner (pendingSubscribe). */
    @Override public boolean isSynced() {
        return pendingSubscribe.get();
    }

    /**
     * getAndSet returns the old value, so the adapter is redrawn only when the synced state
     * actually changes.
     */
    @Override public void onSyncStateChanged(boolean synced) {
        if (pendingSubscribe.getAndSet(synced) != synced) {
            notifyAdapterChanged();
        }
    }

    public boolean isScannerModified() {
        return scannerModified;
    }

    public void setScannerModified(final boolean modified) {
        scannerModified = modified;
    }

    /**
     * Runs 300 ms later on whatever page is current by then. A watchlist page refuses the save. A
     * scanner page stores the scanner definition text as its tag, is marked changed and is saved.
     */
    public void scheduleScannerSave(final ScannerTypeEntry scanner) {
        BaseTwsPlatform.postDelayed(new Runnable() {
            @Override public void run() {
                QuotePage watchlist = pageTracker().currentPage();
                if (watchlist.isWatchlist()) {
                    Logger2.err("QuotesSubscription.saveChangedScanner: got saveScanner for Watchlist=" + watchlist);
                    return;
                }

                watchlist.setTag(scanner.getDefinition().toString());
                watchlist.markChanged();
                pageTracker().save();
            }
        }, 300L);
    }

    public void addRow(QuoteRow row) {
        addRowAtEnd(row, false);
    }

    /**
     * Inserts at size-1, not size: with 3 rows the index is 2, so the new row lands ahead of the
     * former last row. An empty list gives index 0.
     */
    public void addRowAtEnd(QuoteRow row, boolean isEditable) {
        final int index = getRows().size() > 0 ? getRows().size() - 1 : 0;
        insertRow(row, isEditable, index);
    }

    /**
     * The flag is claimed before the page-type check, so this call alone redraws if it is the
     * first answer. The comparison runs on the worker thread and the page is changed on the UI
     * thread. Example: page rows A,B and incoming B,C give toRemove A and toAdd C.
     */
    public void syncScannerRows(final List scannerIds) {
        final QuotePage page = pageTracker().currentPage();
        final boolean allowUpdate = pendingSubscribe.compareAndSet(false, true);
        if (!page.isScanner()) {
            Logger2.log(String.format("QuotesSubscription.syncScannerRows: ignored sine page type=%s", page.getType()));
            return;
        }
        AppWorkerThread.instance().post(new Runnable() {
            @Override public void run() {
                final QuoteList quoteList = page.getRows();
                final List toRemove = BaseUIUtil.filterList(quoteList, new ObjectFilter<QuotePersistentItem>() {
                    @Override public boolean accept(QuotePersistentItem obj) {
                        return !scannerIds.contains(obj.getConIdEx());
                    }
                });
                final List toAdd = BaseUIUtil.filterList(scannerIds, new ObjectFilter<ConidExchange>() {
                    @Override public boolean accept(ConidExchange id) {
                        return !quoteList.contains(new QuotePersistentItem(id));
                    }
                });

                Logger2.log(String.format("QuotesSubscription.syncScannerRows: toRemove=%s, toAdd=%s, income=%s", toRemove.size(), toAdd.size(), scannerIds), true);
                // Nothing to change: only the call that flipped the synced flag refreshes, so
                // repeated identical scanner results cost nothing.
                if (Logger2.isEmpty(toAdd) && Logger2.isEmpty(toRemove)) {
                    if (allowUpdate) {
                        BaseUIUtil.runOnUiThreadOrPlatform(new Runnable() {
                            @Override public void run() {
                                refreshIfPossible();
                            }
                        });
                    }
                    return;
                }

                BaseUIUtil.runOnUiThreadOrPlatform(new Runnable() {
                    @Override public void run() {
                        if (!Logger2.isEmpty(toRemove)) {
                            page.getRows().removeAll(toRemove);
                        }
                        for (ConidExchange coe : (List<ConidExchange>) toAdd) {
                            final QuotePersistentItem item = new QuotePersistentItem(coe);
                            QuotesPageTracker.addItem(page, item);
                        }

                        // Saved and marked changed before the refresh, so a reload triggered by
                        // the pending flag reads the updated page.
                        tracker.save();
                        page.markChanged();

                        if (quotesAdapter != null) {
                            quotesAdapter.getAdapter();
                        }

                        if (!refreshIfPossible()) {
                            setPendingReload(true);
                        }
                    }
                });
            }
        });
    }

    /** Rows may join the adapter: the page's record handler is there and this subscription is live or shown. */
    public boolean isLoadedOrActive() {
        return quotesAdapter != null && (isSubscribed() || isActive());
    }

    /**
     * Valid indexes are 0 to size inclusive; any other index appends and logs. The row is attached
     * to the adapter only when isLoadedOrActive holds, but its data listener is always set.
     */
    public void insertRow(QuoteRow row, boolean isEditable, int rowIndex) {
        if (rowIndex <= rows.size() && rowIndex >= 0) {
            rows.add(rowIndex, row);
        } else {
            rows.add(row);
            Logger2.err(String.format("QuotesSubscription: error during added row's index=%s calculation, list size=%s", rowIndex, rows.size()));
        }
        row.setDataListener(quotesHolder);
        if (isLoadedOrActive()) {
            row.attach(quotesAdapter, isEditable);
        }
        tracker.save();
    }

    public QuotesDataListener getQuotesHolder() {
        return quotesHolder;
    }

    @Override
    public void onActivityAttached(final Activity activity) {
        attachActivity((BaseActivity) activity);
    }

    public boolean canUseWatchlist() {
        return isPlatformMatch() && WatchlistToCcpStorageMgr.isWatchlistSupported();
    }

    public void setQuotesHolder(QuotesDataListener quotesHolder) {
        this.quotesHolder = quotesHolder;
    }

    @Override
    public void onHostAttached(final ActivityHost ah) {
        super.onHostAttached(ah);
        refreshScannerSubscription();
    }

    /**
     * Drops the expanded-details subscription only when this row's contract is the one currently
     * subscribed; other rows leave it alone.
     */
    public final void deselectRecord(QuoteRow currentRow) {
        OrderEntryBase record = currentRow.record();
        if (record != null && StringUtils.equals(record.getContractSpec(), getState().getSubscriptionKey())) {
            getState().unsubscribe(record.getContractSpec(), true);
        }
    }

    /**
     * Each row is unsubscribed before it leaves the list, and its quote record is collected. The
     * whole batch goes out in one sendRecordList call; an empty input sends nothing.
     */
    public void removeRows(List records) {
        if (!records.isEmpty()) {
            List recordsToUnsubscribe = new ArrayList();
            for (Iterator it = records.iterator(); it.hasNext(); ) {
                QuoteRow currentRow = (QuoteRow) it.next();
                unsubscribeRow(currentRow);
                rows.remove(currentRow);
                deselectRecord(currentRow);
                recordsToUnsubscribe.add(currentRow.quoteRecord());
            }
            ConnectionController.getInstance().sendRecordList(recordsToUnsubscribe);
        }
    }

    public void attachActivity(BaseActivity activity) {
        super.onActivityAttached(activity);
        refreshScannerSubscription();
    }

    /**
     * Returns the record whose subscription changed: the visible record when the row was in the
     * visible set, or its invisible record when it was in the invisible set. Returns null when the
     * row was in neither set.
     */
    public final Record unsubscribeRow(QuoteRow row) {
        Record unsubscribed = null;
        if (subscribedVisibleRows.remove(row)) {
            row.unsubscribeVisible(quotesAdapter, true);
            unsubscribed = row.quoteRecord();
        }
        if (subscribedInvisibleRows.remove(row)) {
            row.unsubscribeInvisible(quotesAdapter.getRecordListener(), true);
            unsubscribed = null != row.quoteRecord() ? row.quoteRecord().invisibleRecord() : null;
        }
        return unsubscribed;
    }

    /**
     * Unsubscribes each given row and adds the changed record to collector, skipping rows that
     * held no subscription.
     */
    public final void collectRecords(List collector, List rows) {
        for (Iterator it = rows.iterator(); it.hasNext();) {
            Record record = unsubscribeRow((QuoteRow) it.next());
            if (null != record) {
                collector.add(record);
            }
        }
    }

    /**
     * Keeps ids unique; a repeated id is ignored.
     */
    public void addScannerId(final String id) {
        if (!pendingScannerIds.contains(id)) {
            pendingScannerIds.add(id);
        }
    }

    public List getScannerIds() {
        return pendingScannerIds;
    }

    public final void refreshScannerSubscription() {
        if (scannerSubscription != null) {
            scannerSubscription.subscribe();
        }
    }

    /**
     * Works on snapshots of the two subscribed sets and clears the fields, then re-adds every row
     * that still qualifies. Rows left in a snapshot are ones no longer listed, null, without an
     * item or of unknown visibility, and collectRecords unsubscribes them. Example: A visible and
     * was visible means no call; B now invisible but was visible means an invisible subscribe plus
     * a visible unsubscribe, two records; C removed from the page means one record from
     * collectRecords. Three records go out in one call.
     */
    public void subscribeRows() {
        List recordsToSubscribe = new ArrayList();
        List<QuoteRow> subscrVisible = new ArrayList(subscribedVisibleRows);
        List<QuoteRow> subscrInvisible = new ArrayList(subscribedInvisibleRows);
        subscribedVisibleRows.clear();
        subscribedInvisibleRows.clear();
        List<QuoteRow> newVisible = new ArrayList();
        List<QuoteRow> newInvisible = new ArrayList();
        List<QuoteRow> allRows = rows == null ? new ArrayList<QuoteRow>() : new ArrayList(rows);
        int numRows = allRows.size();
        boolean showDbgInfo = Logger2.isDebugEnabled() && FeatureDef.isExtendedLogging();
        if (showDbgInfo) Logger2.log("subscribeRows() ----- allRows.num=" + numRows + "; subscribedVisibleRows.num=" + subscrVisible.size()     + "; subscribedInvisibleRows.num=" + subscrInvisible.size());
        else             QuoteRow.trace("QtSubscr.subscribeRows() IN: allRows.num=" + numRows + "; subscribedVisibleRows.num=" + subscrVisible.size() + "; subscribedInvisibleRows.num=" + subscrInvisible.size());
        for (int i = 0; i < numRows; i++) {
            QuoteRow row = allRows.get(i);
            if (row == null) {
                QuoteRow.trace("QtSubscr.subscribeRows() row[" + i + "] not subscribed - null");
                continue;
            }
            // Rows without a persistent item carry no contract and never subscribe.
            if (row.item() == null) {
                QuoteRow.trace("QtSubscr.subscribeRows() row[" + i + "] not subscribed - fake rows");
                continue;
            }
            Boolean isVisible = row.isVisible();
            // Unknown visibility skips the row, and because it is not removed from the snapshots,
            // a row subscribed earlier is unsubscribed below.
            if (isVisible == null) {
                QuoteRow.trace("QtSubscr.subscribeRows() row[" + i + "] not subscribed - row visibility state not yet known");
                continue;
            }
            // Both removals always run, so a row is taken out of both snapshots before the new
            // state is decided.
            boolean wasVisible = subscrVisible.remove(row);
            boolean wasInvisible = subscrInvisible.remove(row);
            if (isVisible) {
                // row needs to be in visible set
                if (!wasVisible) {
                    row.subscribeVisible(quotesAdapter, true);
                    Record rec = row.quoteRecord();
                    recordsToSubscribe.add(rec);
                    newVisible.add(row);
                    if (wasInvisible) {
                        row.unsubscribeInvisible(quotesAdapter.getRecordListener(), true); // unsubscribe invisible
                        recordsToSubscribe.add(rec.invisibleRecord());
                    }
                }
                subscribedVisibleRows.add(row);
            } else {
                // row needs to be in invisible set
                if (!wasInvisible) {
                        Record rec = row.quoteRecord();
                    // With shouldSubscribeInvisible false, the row is still recorded in the
                    // invisible set but gets no invisible subscription.
                    if (shouldSubscribeInvisible()) {
                        row.subscribeInvisible(quotesAdapter.getRecordListener(), true);
                        recordsToSubscribe.add(rec.invisibleRecord());
                        newInvisible.add(row);
                    }
                    if (wasVisible) {
                        row.unsubscribeVisible(quotesAdapter, true); // unsubscribe visible
                        recordsToSubscribe.add(rec);
                        if (resetRecordsEnabled) {
                            rec.setValid(false);
                        }
                    }
                }
                subscribedInvisibleRows.add(row);
            }
        }
        if (showDbgInfo) {
            int numVis = subscrVisible.size();
            int numInv = subscrInvisible.size();
            Logger2.log(" subscribedVisibleRows.num=" + numVis + "; subscribedInvisibleRows.num=" + numInv);
            if (numVis > 0) Logger2.log("  subscribedVisibleRows=" + subscrVisible);
            if (numInv > 0) Logger2.log("  subscribedInvisibleRows=" + subscrInvisible);
        } else {
            QuoteRow.trace("QtSubscr.subscribeRows() OUT: allRows.num=" + allRows.size() + "; subscribedVisibleRows.num=" + subscrVisible.size() + "; subscribedInvisibleRows.num=" + subscrInvisible.size());
        }
        // Rows still in the snapshots were not confirmed this pass; their records join the same
        // batch as the new subscriptions.
        collectRecords(recordsToSubscribe, subscrVisible);
        collectRecords(recordsToSubscribe, subscrInvisible);
        int numNewVis = newVisible.size();
        int numNewInv = newInvisible.size();
        int numRecords = recordsToSubscribe.size();
        if (showDbgInfo) {
            Logger2.log("  newVisibleRows.num=" + numNewVis + "; newInvisibleRows.num=" + numNewInv + "; recordsToSubscribe.num=" + numRecords);
            if (numNewVis > 0) Logger2.log("  newVisibleRows=" + newVisible);
            if (numNewInv > 0) Logger2.log("  newInvisibleRows=" + newInvisible);
            if (numRecords > 0) Logger2.log("   records[num=" + numRecords + "]=" + recordsToSubscribe);
        } else {
            QuoteRow.trace("QtSubscr.subscribeRows() newVisibleRows.num=" + numNewVis + "; newInvisibleRows.num=" + numNewInv + "; recordsToSubscribe.num=" + numRecords);
        }
        subscribeRecords(recordsToSubscribe);
        QuoteRow.trace("QtSubscr.subscribeRows() END sz=" + allRows.size());
    }

    public boolean shouldSubscribeInvisible() {
        return true;
    }

    public void setSkipUnsubscribe() {
        skipUnsubscribe = true;
    }

    /**
     * Stores the returned key so unsubscribeWatchlist can cancel this exact subscription.
     */
    public final void updateWatchlistId() {
        if (currentWatchlist != null) {
            subscriptionKey = WatchlistToCcpStorageMgr.subscribe(currentWatchlist, scannerListener);
        }
    }

    /**
     * Returns early unless this platform key is current, the connection is up, cloud watchlists or
     * cloud scanners are allowed for the page type, and the list action is finished. A page id
     * that storage cannot find also stops it.
     */
    public final void subscribeForCurrentWatchlist() {
        if (!isPlatformMatch()) {
            return;
        }
        final ConnectionController cc = ConnectionController.getInstance();
        if (!cc.isConnected()) {
            return;
        }

        final QuotePage page = pageTracker().currentPage();
        final boolean isWatchlist = page.isWatchlist();
        if (isWatchlist) {
            if (!cc.getFeatures().allowCloud()) {
                return;
            }
        }

        if (page.isScanner()) {
            if (!cc.getFeatures().isCcpScannersEnabled()) {
                return;
            }
        }

        if (!WatchlistToCcpStorageMgr.isListActionFinished()) {
            Logger2.log("IGNORED subscribeForCurrentWatchlist - ListAction is NOT finished");
            return;
        }

        final String cloudQuoteId = page.getId();

        if (StringUtils.isNotEmpty(cloudQuoteId)) {
            if (Logger2.isEmpty(WatchlistToCcpStorageMgr.findWatchlist(cloudQuoteId))) {
                return;
            }
        }

        final QuotePagePersistentItem src = new QuotePagePersistentItem(page);
        final String newId = src.getId();
        // A new id replaces the old subscription. The page is marked unsynced, the storage
        // subscription is made on the worker thread, and a redraw shows the waiting state. The
        // same id as before changes nothing.
        if (StringUtils.isNotEmpty(newId)) {
            final CloudQuote currentWl = currentWatchlist;
            if (currentWl == null || !StringUtils.equalsText(newId, currentWl.getId())) {
                unsubscribeWatchlist();
                currentWatchlist = src;
                pendingSubscribe.set(false);
                AppWorkerThread.instance().post(new Runnable() {
                    @Override public void run() {
                        updateWatchlistId();
                    }
                });
                notifyAdapterChanged();
            }
        } else {
            // A page without a cloud id has nothing to wait for, so it is marked synced at once;
            // only a watchlist page needs the redraw.
            pendingSubscribe.set(true);
            if (isWatchlist) {
                notifyAdapterChanged();
            }
            if (!src.hasCloudId()) {
                Logger2.err("QuotesSubscription.subscribeForCurrentWatchlist: failed to subscribe for CCP Watchlist since ID is missing ");
            }
        }
    }

    public final void hideProgressBarOnUi() {
        BaseUIUtil.runOnUiThreadOrPlatform(new Runnable() {
            @Override public void run() {
                if (quotesFragment != null) {
                    quotesFragment.hideProgressBar();
                }
            }
        });
    }

    public final void showProgress() {
        BaseUIUtil.runOnUiThreadOrPlatform(new Runnable() {
            @Override public void run() {
                if (quotesFragment != null) {
                    quotesFragment.showProgressBar();
                }
            }
        });
    }

    /**
     * Sends the stored key even when it is null and always clears it, so a later updateWatchlistId
     * starts fresh.
     */
    public final void unsubscribeWatchlist() {
        ConnectionController.getInstance().sendFyi(subscriptionKey);
        subscriptionKey = null;
    }

    /**
     * The item joins the persistent page first and then the live rows, with the insert index rule
     * of addRowAtEnd.
     */
    public void addRowToPage(QuotePage page, QuotePersistentItem item, boolean isEditable) {
        QuotesPageTracker.addItem(page, item);
        addRowAtEnd(new QuoteRow(item), isEditable);
    }

    /**
     * Order: the sec-type gap is recorded, rows are subscribed, events registered, base
     * subscription made, then the cloud watchlist and scanner are hooked. A scanner model is
     * reused only when its page id matches the current page. A new model starts unsynced and
     * triggers a redraw.
     */
    public void subscribeQuotes() {
        final QuotePage page = pageTracker().currentPage();

        if (AllowedFeatures.checkSecTypes()) {
            final List list = filterRowsWithoutSecType(page);
            secTypesMissing.set(!Logger2.isEmpty(list));
            if (secTypesMissing.get()) {
                Logger2.log("QuotesSubscription.NO SecTypes: detected rows with NO SecTypes", true);
            }
        }

        final List rows = getRows();
        QuoteRow.trace(String.format("QtSubscr.subscribe:sz=%s (curr=%s, currSize=%s)", rows == null ? "null" : Integer.toString(rows.size()), page, page != null ? page.getRows().size() : 0));
        subscribeRows();

        if (shouldRegisterEvents()) {
            SubscriptionKeys.register(this);
        }

        super.subscribe();

        if (isPlatformMatch()) {
            subscribeForCurrentWatchlist();
        }

        if (page.isScanner()) {
            if (scannerSubscription != null && StringUtils.equalsText(scannerSubscription.getPageId(), page.getId())) {
                scannerSubscription.update();
            } else {
                scannerSubscription = new QuotesScannerModel(this);
                pendingSubscribe.set(false);
                notifyAdapterChanged();
            }
        } else {
            refreshScannerSubscription();
        }
        Logger2.log("QuotesSubscription  subscribed quotes", true);
        final List rows2 = getRows();
        QuoteRow.trace(String.format("QtSubscr.subscribe END:sz=%s (curr=%s, currSize=%s)", rows2 != null ? Integer.toString(rows2.size()) : "null", page, page.getRows().size()));
    }

    /**
     * While storage updates are pending or being published, subscribing waits: storageListener is
     * asked to publish later, and its onPublish below runs subscribeQuotes. Otherwise the listener
     * is marked busy before subscribing.
     */
    @Override
    public void subscribe() {
        final boolean busy = WatchlistToCcpStorageMgr.hasPendingUpdates(WatchlistToCcpStorageMgr.getPendingUpdates(storageListener));
        final boolean activated = WatchlistToCcpStorageMgr.isPublishing(storageListener);
        if (busy || activated) {
            storageListener.scheduleDelayedPublish();
            return;
        }
        storageListener.markBusyAsync();
        subscribeQuotes();
    }

    /**
     * Every row drops its own subscriptions. requestAllRecords then goes out unless the skip flag
     * is set or no rows exist. The skip flag is reset, the watchlist reference and pending scanner
     * ids are dropped.
     */
    @Override
    public void unsubscribe() {
        if (Logger2.isDebugEnabled()) Logger2.log("QuotesSubscription.unsubscribe() subscribedVisible " + subscribedVisibleRows.size() + "; subscribedInvisible " + subscribedInvisibleRows.size());

        super.unsubscribe();
        for (QuoteRow row : (List<QuoteRow>) rows) {
            unsubscribeRow(row);
        }

        if (!skipUnsubscribe && !rows.isEmpty()) {
            unsubscribeAll();
        }
        skipUnsubscribe = false;
        storageListener.clearAsync();
        currentWatchlist = null;
        pendingScannerIds.clear();
        Logger2.log("QuotesSubscription unsubscribed quotes", true);
    }

    /**
     * The user is asked whether to import the watchlists of a cloud (S3) copy: cloud watchlists are allowed, the
     * watchlist migration took them from a cloud copy (paper_cloud/live_cloud), they are not in the cloud storage
     * yet and the question was not answered (WatchlistToCcpStorageMgr.resetPersistentFlags marks it answered).
     */
    public boolean askConfirmS3Import() {
        final atws.shared.persistent.UserPersistentStorage storage = atws.shared.persistent.UserPersistentStorage.instance();
        final String source = storage != null ? storage.watchlistMigrateSource() : null;
        return storage != null && ConnectionController.getInstance().getFeatures().allowCloud() && !storage.fenleMexMigrateDone()
                && !storage.shownWatchlistImport() && (atws.shared.activity.base.WatchlistSource.PAPER_CLOUD.getName().equals(source)
                || atws.shared.activity.base.WatchlistSource.LIVE_CLOUD.getName().equals(source));
    }

    /** The user's reserved watchlist ids were imported to the cloud (the import dialog then opens on the user tab). */
    public boolean reservedIdsFound() {
        final atws.shared.persistent.UserPersistentStorage storage = atws.shared.persistent.UserPersistentStorage.instance();
        return storage != null && storage.watchlistReservedIdsImported();
    }

    /** The region's default watchlists were imported (the import dialog then opens on the system tab). */
    public boolean regionDefaultWatchlistsImported() {
        final atws.shared.persistent.UserPersistentStorage storage = atws.shared.persistent.UserPersistentStorage.instance();
        return storage != null && storage.watchlistRegionDefaultsImported();
    }

    /** The rows' market data starts anew: all is unsubscribed, then the current page's rows are subscribed. */
    public void resetSubscriptions() {
        unsubscribe();
        subscribe();
    }

    public void resetSkipUnsubscribe() {
        skipUnsubscribe = false;
    }

    /** The page's rows go live, or are dropped (the skip flag then spares the server-side registration). */
    public void setDataSubscribed(boolean dataSubscribed) {
        if (dataSubscribed) {
            subscribe();
        } else {
            unsubscribe();
        }
    }

    /**
     * Throttled storage listener. Its publications end in subscribeQuotes, which the deferred path
     * of subscribe relies on.
     */
    public final WatchlistToCcpStorageMgr.ThrottledWatchlistListener storageListener = new WatchlistToCcpStorageMgr.ThrottledWatchlistListener() {
        @Override public void onScannerAction(ScannerStorageAction action) {
            super.onScannerAction(action);
            if (pendingSubscribe.compareAndSet(false, true)) {
                notifyAdapterChanged();
            }
        }

        // Destroyed subscriptions ignore publications. A watchlist or scanner event reloads pages
        // without a default page and lets the fragment refresh before quotes are subscribed again.
        @Override public void onPublish(boolean isWatchlistEvent, boolean isScannerEvent) {
            if (isDestroyed()) {
                return;
            }

            if (isWatchlistEvent || isScannerEvent) {
                reloadPages(false);
                final ActivityHost host = getFragment();
                if (host != null) {
                    ((BaseQuotesFragment) host.getFragment()).refreshIfNeeded(false);
                }
            }
            subscribeQuotes();
        }
    };

    public void setScannerEditable(boolean editable) {
        this.scannerEditable = editable;
    }

    public boolean isScannerEditable() {
        return scannerEditable;
    }

    public boolean isPendingReload() {
        return pendingReload;
    }

    /**
     * The skip flag spares requestAllRecords during this cycle, and the scanner subscription is
     * renewed before rows subscribe again.
     */
    @Override public void resubscribe() {
        skipUnsubscribe = true;
        unsubscribe();
        refreshScannerSubscription();
        subscribe();
    }

    /**
     * Without cloud features there is nothing to wait for, so the subscription counts as ready;
     * with them it waits for the synced flag.
     */
    public boolean isSubscriptionReady() {
        return !ConnectionController.getInstance().getFeatures().allowCloud() ||
                pendingSubscribe.get();
    }

    /**
     * The cloud watchlist and its key are released before the adapter and holder lose the
     * fragment, and the scanner model stops before the base class unbinds.
     */
    @Override public void unbindHost(ActivityHost a) {
        if (null != currentWatchlist) {
            WatchlistToCcpStorageMgr.unsubscribe(currentWatchlist);
            currentWatchlist = null;
        }
        unsubscribeWatchlist();
        quotesHolder.setFragment(null);
        quotesAdapter.release();
        quotesAdapter.setAdapter(null);
        quotesFragment = null;
        stopScannerSubscription();
        super.unbindHost(a);
    }

    /**
     * An adapter already set on the record handler is kept; only a missing one takes the
     * fragment's current adapter. The watchlist subscription is attempted before the base binding.
     */
    @Override public void bindHost(ActivityHost ah) {
        final BaseQuotesFragment fragment = (BaseQuotesFragment) ah;
        quotesFragment = fragment;
        quotesHolder.setFragment(fragment);
        if (quotesAdapter != null && quotesAdapter.getAdapter() == null) {
            quotesAdapter.setAdapter(fragment.getCurrentAdapter());
        }
        subscribeForCurrentWatchlist();
        super.bindHost(fragment);
    }

    /**
     * Either outcome of the request retries subscribeForCurrentWatchlist on the UI thread, so the
     * page is hooked whether or not the list refresh succeeded.
     */
    public void requestWatchlists(final boolean refresh) {
        AppWorkerThread.instance().post(new Runnable() {
            @Override public void run() {
                WatchlistToCcpStorageMgr.requestWatchlists(refresh, scannerListener, new WatchlistToCcpStorageMgr.WatchlistRequestCallback() {
                    @Override public void onCompleted() {
                        BaseUIUtil.runOnUiThreadOrPlatform(new Runnable() {
                            @Override public void run() {
                                subscribeForCurrentWatchlist();
                            }
                        });
                    }

                    @Override public void onFailed() {
                        BaseUIUtil.runOnUiThreadOrPlatform(new Runnable() {
                            @Override public void run() {
                                subscribeForCurrentWatchlist();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Without cloud features saving is always allowed; with them only once the storage list action
     * has finished.
     */
    public boolean canSaveWatchlist() {
        return !ConnectionController.getInstance().getFeatures().allowCloud() || WatchlistToCcpStorageMgr.isListActionFinished();
    }

    public boolean canEditWatchlist() {
        return isPlatformMatch() && WatchlistToCcpStorageMgr.isEditSupported();
    }

    public boolean canSortWatchlist() {
        return isPlatformMatch() && WatchlistToCcpStorageMgr.isSortSupported();
    }

    public void showRecordDialog(final FragmentActivity activity, Record r, Runnable code) {
        final ContractDetailsOpener launcher = new ContractDetailsOpener();
        launcher.openContractDetailsWithCallback(new ContextActionsRequest(), activity, r.conidEx(), r.getSecType(), code);
    }

    /**
     * Only a synced page flips back to waiting, and only that flip redraws.
     */
    public void updateWatchlistIdIfPending() {
        if (pendingSubscribe.compareAndSet(true, false)) {
            notifyAdapterChanged();
        }
    }

    /**
     * Asks a bound adapter to redraw its rows; unlike refreshIfPossible it does not refresh the
     * adapter's data.
     */
    public final void notifyAdapterChanged() {
        final AbstractQuotesPage adapter = quotesAdapter != null ? quotesAdapter.getAdapter() : null;
        if (adapter != null) {
            adapter.notifyChange();
        }
    }

    public boolean isReadyFlag() {
        return readyFlag;
    }

    public void setReadyFlag(boolean readyFlag) {
        this.readyFlag = readyFlag;
    }

    /**
     * Compares the global current key with this subscription's key; callers skip cloud work for a
     * subscription that is not the current one.
     */
    public final boolean isPlatformMatch() {
        return StringUtils.equals(SubscriptionKeys.current(), getSubscriptionKey());
    }

    public final List filterRowsWithoutSecType(final QuotePage curPage) {
        return BaseUIUtil.filterList(curPage.getRows(), item -> hasNoSecType((QuotePersistentItem) item));
    }

    /**
     * A reload is flagged only when the tracker is loaded and either the initial list arrived or a
     * hash-saving action brought data. A GET_AND_SUBSCRIBE answer marks the page synced. The
     * fragment is asked to refresh in every case.
     */
    public final void onWatchlistUpdated(final WatchlistStorageMessage.WatchlistStorageAction initiator, final List data) {
        if (((initiator.initialListAction() || (initiator.saveHashValue() && !Logger2.isEmpty(data)))) && pageTracker().isLoaded()) {
            setPendingReload(true);
        }

        if (initiator.equals(WatchlistStorageMessage.WatchlistStorageAction.GET_AND_SUBSCRIBE)) {
            pendingSubscribe.set(true);
            notifyAdapterChanged();
        }

        if (quotesFragment != null) {
            quotesFragment.refreshIfNeeded(true);
        }
    }

    /**
     * Hidden row types never count as missing a type; other rows count when their code maps to no
     * type or to an unknown one.
     */
    public static boolean hasNoSecType(final QuotePersistentItem item) {
        final WatchlistStorageMessage.WatchlistRowType rowType = item.getRowType();
        if (null != rowType && rowType.isHidden()) {
            return false;
        }
        return SecType.isNullOrUnknown(SecType.fromCode(item.getSecType()));
    }

    /** The bound fragment, or null. */
    public ActivityHost getActivityHost() {
        return fragment();
    }
}
