/*
 * Keeps the user's watchlists (quote pages) in step between local persistent storage and one cloud
 * file per device type. initWatchlists seeds the active store with pages parsed from the session
 * name. syncWatchlists and mergeWatchlist build preview rows for a selection list, mergeWatchlists
 * applies the chosen merge or replace rule, and exportIfNeeded and exportSilently upload the pages
 * as XML. Pages are capped at getPageSize instruments, and mergeWatchlists and exportSilently
 * compare instruments by their conidex key, while the per-item helpers use WatchlistItemFilter.
 * Most methods read getActiveConfig, which prefers the user-specific store over the navigation
 * store.
 */
package app.watchlist.sync;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import account.session.UserSession;

import app.navigation.NavigationHub;
import app.quotes.QuotePage;
import app.quotes.QuotesPageTracker;

import atws.shared.persistent.AppConfig;
import atws.shared.persistent.AppStateStore;
import atws.shared.persistent.FeatureIntro;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.persistent.UserPersistentStorage;

import cloud.CloudStorage;

import com.connection.connect.Connection;

import contracts.QuotePersistentItem;

import control.AllowedFeatures;
import control.ConnectionController;
import control.UserAccountType;

import app.resources2.ResourceStrings;

import login.UserCredentials;

import app.contracts.ConidExchange;
import app.contracts.SecType;

import resources.StringIds;

import text.StringUtils;

import ui.dialog.ConfirmDialog;

import utils.CloudSyncState;
import utils.ListUtils;
import utils.Logger2;
import utils.ObjectFilter;
import utils.QuoteList;
import utils.StringList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Helper/Utility class used by the Watchlist sync feature.
 */
public abstract class WatchlistSyncHelper {
    /**
     * Chosen once, when the class loads, from the build flag. It is passed to every QuotePage
     * built here and in WatchlistXmlHandler.
     */
    public static final String defaultWatchlistName = AllowedFeatures.isImpactBuild() ? "IMPACT_WATCHLIST" : "WATCHLIST";

    /**
     * Runs in two passes. The first may reset the user storage singleton. The second, when
     * subscriptions exist and the store is not ready, submits the local pages, renamed by
     * resolveNames, as one batch. Otherwise, if the store has changes, it may delete the device's
     * cloud file.
     */
    public static void initWatchlists() {
        AppStateStore state = getActiveConfig();

        if (state.hasChanges()) {
            if (!supportsSync() && !state.isReady()) {
                UserPersistentStorage.resetInstance();
            }
        }

        // Read again because resetInstance above may change what getInstance returns.
        AppStateStore state2 = getActiveConfig();

        if (!ConnectionController.getInstance().getSubscriptionManager().isEmpty() && !state2.isReady()) {
            List phoneConfig = NavigationHub.getPersistentStore().getAllItems();
            // Stays null when the store has no changes, in which case resolveNames returns ibPages
            // unchanged.
            List localPages = state2.hasChanges() ? QuotePagePersistentItem.parseList(QuotePagePersistentItem.serializeList(phoneConfig)) : null;

            // The session name is read as the ';' and ',' separated list that parseWatchlists
            // expects.
            Vector ibPages = parseWatchlists(getAppController().getSessionName());

            final AppStateStore finalStateRef = state2;
            // The cancel action resets the same store object that receives the batch.
            Runnable cancel = new Runnable() {
                @Override
                public void run() {
                    finalStateRef.reset();
                }
            };
            state2.submitBatch(resolveNames(localPages, ibPages), cancel);

            // Checked after the batch is submitted, so this branch decides both the log message
            // and whether user-specific watchlists are turned on.
            if (state2.hasChanges()) {
                AppConfig.instance.enableUserSpecificWatchlists();
                Logger2.info("User watchlists config migrated to specific file", true);
            } else {
                Logger2.info("Watchlists SHARED config initialized", true);
            }

        } else if (state2.hasChanges()) {
            PersistentStorage stored = UserPersistentStorage.getInstance();
            // The delete needs a live session state, because deleteCloudConfig calls into it
            // directly, and it happens only when fenleMexMigrateDone is still false.
            if (getAppController().getSessionState() != null && stored.isInitialized() && !stored.fenleMexMigrateDone()) {
                deleteCloudConfig(stored);
            }
        }
    }

    /**
     * The constructor of WatchlistItemFilter may ask the orders manager for the security type, so
     * building a matcher is not free.
     */
    public static ObjectFilter createMatcher(QuotePersistentItem candidate) {
        return new WatchlistItemFilter(candidate);
    }

    /**
     * Builds a three-button confirm dialog whose message and positive text depend on whether
     * callerId is the reminder id. The positive button opens the launch target activity. The
     * neutral button marks the reminder intro as shown only for the reminder dialog. The negative
     * button defers the reminder only for the plain dialog.
     */
    public static Dialog showSyncDialog(Activity host, int callerId) {
        // Dialog id 52 is the sync reminder
        final boolean isAutoResult = 52 == callerId;
        // Final copies that the anonymous Runnables below can capture.
        final Activity activity = host;
        final int caller = callerId;
        final boolean isRemind = isAutoResult;

        int msgId = isAutoResult
                ? StringIds.sync_watchlists_remind_message
                : StringIds.sync_watchlists_message;
        int yesId = isAutoResult
                ? StringIds.sync_watchlists_remind_positive
                : StringIds.sync_watchlists_positive;

        String wtWrnText = ResourceStrings.getString(StringIds.sync_watchlists_title);
        final ConfirmDialog dialog = new ConfirmDialog(activity, caller, false, false, wtWrnText);
        dialog.setMessage(ResourceStrings.getString(msgId));

        dialog.setPositiveButton(ResourceStrings.getString(yesId), new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                Class<?> targetClass  = NavigationHub.getLaunchIntents().getTargetClass();
                Intent backIntent = new Intent(activity, targetClass);
                activity.startActivity(backIntent);
            }
        });

        dialog.setNeutralButton(ResourceStrings.getString(StringIds.sync_watchlists_neutral), new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                if (isRemind) {
                    FeatureIntro.SYNC_WATCHLIST_REMIND.markShown();
                }
            }
        });

        dialog.setNegativeButton(ResourceStrings.getString(StringIds.remind_later), new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                if (!isRemind) {
                    FeatureIntro.SYNC_WATCHLIST_REMIND.showLater();
                }
            }
        });

        dialog.showOrRun();
        return dialog;
    }

    /**
     * Applies the replace rule to one page. Up to getPageSize distinct keys are taken from the
     * fresh page, and any that also exist in the old page keep the old entry object. The fresh
     * order is kept. Example with page size 3: fresh A,B,C,D and existing B' gives A,B',C, with
     * one omitted and a "3 of 4" message.
     */
    public static QuotePagePersistentItem mergePageTruncated(QuotePagePersistentItem existing, QuotePagePersistentItem fresh, List diagnostics) {
        int omitted = 0;
        Map compiled = new LinkedHashMap();
        for (QuotePersistentItem entry : (List<QuotePersistentItem>) fresh.getInstruments()) {
            if (compiled.size() < getPageSize()) {
                // A duplicate key only overwrites the earlier entry, so it does not use up a slot.
                if (compiled.containsKey(entry.getConIdExSymbol())) {
                    Logger2.warn("New page " + fresh.getName() + " contains multiple entries with same conidex " + entry.getConIdExSymbol());
                }
                compiled.put(entry.getConIdExSymbol(), entry);
            } else {
                // Once the map is full, every later fresh entry counts as omitted, duplicates
                // included.
                ++omitted;
            }
        }
        // Calling put on a key that is already present keeps its position in the LinkedHashMap, so
        // the old entry takes the fresh entry's place and the order does not change.
        for (QuotePersistentItem priorRef : (List<QuotePersistentItem>) existing.getInstruments()) {
            if (compiled.containsKey(priorRef.getConIdExSymbol())) {
                compiled.put(priorRef.getConIdExSymbol(), priorRef);
            }
        }
        if (omitted > 0) {
            diagnostics.add(buildTruncationMessage(fresh, fresh.getInstruments().size() - omitted, fresh.getInstruments().size()));
        }
        // copyPageWith carries the existing page's identity over to the new page.
        return copyPageWith(existing, new QuoteList(compiled.values()));
    }

    /**
     * deviceConfigName maps this id to the "phone.wlist" cloud file used for upload and delete.
     */
    public static int getDeviceResId() {
        return StringIds.device_phone;
    }

    public static boolean supportsSync() {
        return true;
    }

    /**
     * Starts from the existing pages, keyed by name and in their order. Updated pages replace
     * same-named ones through the merge or replace rule, and updated pages with no existing match
     * are only logged and dropped. Default-flagged pages are then removed, and brand-new pages are
     * appended, trimmed, until getMaxWatchlists is reached.
     */
    public static Vector mergeWatchlists(List existing, Vector updated, Vector brandNew, int rule, List diagnostics) {
        Map compiled = new LinkedHashMap(existing.size() + updated.size() + brandNew.size());
        for (QuotePagePersistentItem entry : (List<QuotePagePersistentItem>) existing) {
            compiled.put(entry.getName(), entry);
        }
        for (QuotePagePersistentItem fresh : (Vector<QuotePagePersistentItem>) updated) {
            String title = fresh.getName();
            if (compiled.containsKey(title)) {
                // An unknown rule throws only when an updated page matches an existing name, so
                // with no matches any rule value passes.
                if (rule == StringIds.sync_mode_merge) {
                    compiled.put(title, mergePageAppending((QuotePagePersistentItem) compiled.get(title), fresh, diagnostics));
                } else if (rule == StringIds.sync_mode_replace) {
                    compiled.put(title, mergePageTruncated((QuotePagePersistentItem) compiled.get(title), fresh, diagnostics));
                } else {
                    throw new IllegalArgumentException("Unsupported mode " + rule);
                }
            } else {
                Logger2.warn("Synchronized page " + title + " is not present in map");
            }
        }
        Vector merged = new Vector(compiled.values());
        Iterator ds = merged.iterator();
        while (ds.hasNext()) {
            // Drops default-flagged pages from every source, including those that were in the
            // existing list.
            if (((QuotePagePersistentItem) ds.next()).isDefaultFlag()) {
                ds.remove();
            }
        }
        for (QuotePagePersistentItem entry : (Vector<QuotePagePersistentItem>) brandNew) {
            // This checks against compiled, which still holds the default-flagged pages removed
            // from merged, so a new page whose name matches one of them is skipped as well.
            if (compiled.containsKey(entry.getName())) {
                Logger2.warn("Imported key " + entry.getName() + " already present in map");
                continue;
            }
            // Example with a limit of 10: if merged holds 9 pages and two new ones arrive, the
            // first is added and the second only produces a limit message.
            if (merged.size() < getMaxWatchlists()) {
                merged.add(trimPage(entry, diagnostics));
            } else {
                diagnostics.add(ResourceStrings.format(StringIds.watchlist_limit_reached, entry.getName()));
            }
        }
        return merged;
    }

    /**
     * Counts the entries of right whose conidex key appears nowhere in left, by a nested scan.
     * Duplicates in right are each counted: left A,B and right B,C,C gives 2.
     */
    public static int countNewItems(List left, List right) {
        int count = 0;
        for (QuotePersistentItem prop1 : (List<QuotePersistentItem>) right) {
            boolean found = false;
            for (QuotePersistentItem prop2 : (List<QuotePersistentItem>) left) {
                if (StringUtils.isEqual(prop2.getConIdExSymbol(), prop1.getConIdExSymbol())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Compares the two pages position by position on conidex keys. A non-null limit compares only
     * that many leading rows, so with limit 2 the pages A,B,C and A,B are equal. Two null pages
     * are equal, and one null page is not.
     */
    public static boolean pagesEqual(QuotePagePersistentItem left, QuotePagePersistentItem right, Integer limit) {
        if ((left == null) && (right == null)) {
            return true;
        } else if ((left == null) || (right == null)) {
            return false;
        } else {
            List l1 = left.getInstruments();
            List l2 = right.getInstruments();
            int size1 = l1.size(), size2 = l2.size();
            if (limit != null) {
                size1 = Math.min(limit, size1);
                size2 = Math.min(limit, size2);
            }
            if (size1 != size2) {
                return false;
            }
            for (int i = 0; i < size1; ++i) {
                QuotePersistentItem iosRec = (QuotePersistentItem) l1.get(i);
                QuotePersistentItem cloudRec = (QuotePersistentItem) l2.get(i);
                if (!StringUtils.isEqual(iosRec.getConIdExSymbol(), cloudRec.getConIdExSymbol())) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * The outcome arrives in DeleteCallback. The session state must be non-null here, and
     * initWatchlists checks that before calling.
     */
    public static void deleteCloudConfig(PersistentStorage phoneConfig) {
        Logger2.info("Deleting Phone configuration from the cloud", true);
        getAppController().getSessionState().deleteObject(deviceConfigName(getDeviceResId()), new WatchlistSyncHelper.DeleteCallback(phoneConfig));
    }

    public static int getMaxWatchlists() {
        return QuotesPageTracker.MAX_PAGES;
    }

    public static boolean containsItem(QuotePersistentItem candidate, QuotePagePersistentItem prObj) {
        return containsItemIn(candidate, prObj.getInstruments());
    }

    /**
     * Changes the item only when startIdx plus endIdx exceeds maxSize. It then sets the position
     * to maxSize minus startIdx and the count to endIdx. Example: start 0, end 12, max 10 gives
     * position 10 and count 12.
     */
    public static WatchlistItem truncatePage(WatchlistItem result, int startIdx, int endIdx, int maxSize) {
        if (startIdx + endIdx > maxSize) {
            result.setPosition(maxSize - startIdx);
            result.setCount(endIdx);
        }
        return result;
    }

    /**
     * Takes every page from both adapters without filtering, skipping an adapter that is null.
     */
    public static Vector concatPages(WatchlistSelectionAdapter listA, WatchlistSelectionAdapter listB) {
        Vector result = new Vector();
        addPageItems(listA, result, false);
        addPageItems(listB, result, false);
        return result;
    }

    public static ConnectionController getAppController() {
        return ConnectionController.getInstance();
    }

    /**
     * Matches with QuotePagePersistentItem.equals. Returns -1 when the store has no list or
     * nothing matches.
     */
    public static int indexOfPage(QuotePagePersistentItem prObj) {
        List prs = getActiveConfig().getAllItems();
        if (prs != null) {
            for (int idx = 0; idx < prs.size(); ++idx) {
                if (((QuotePagePersistentItem) prs.get(idx)).equals(prObj)) {
                    return idx;
                }
            }
        }
        return -1;
    }

    /**
     * Uses the same equals match as indexOfPage, but returns the stored instance rather than its
     * position.
     */
    public static QuotePagePersistentItem findPage(QuotePagePersistentItem prObj) {
        List prs = getActiveConfig().getAllItems();
        if (prs != null) {
            Iterator it = prs.iterator();
            while (it.hasNext()) {
                QuotePagePersistentItem tmp = (QuotePagePersistentItem) it.next();
                if (tmp.equals(prObj)) {
                    return tmp;
                }
            }
        }
        return null;
    }

    public static int getPageSize() {
        return QuotePage.maxRows;
    }

    /**
     * Falls back to the navigation store when no user-specific storage instance exists.
     */
    public static AppStateStore getActiveConfig() {
        AppStateStore p = UserPersistentStorage.getInstance();
        if (p == null) {
            p = NavigationHub.getPersistentStore();
        }
        return p;
    }

    /**
     * Returns the same object when the page already fits. Otherwise it adds a truncation message
     * and builds a new page that takes only the name and the first getPageSize instruments.
     */
    public static QuotePagePersistentItem trimPage(QuotePagePersistentItem pObj, List listRef) {
        if (pObj.getInstruments().size() <= getPageSize()) {
            return pObj;
        }
        listRef.add(buildTruncationMessage(pObj, getPageSize(), pObj.getInstruments().size()));
        QuoteList finalItems = new QuoteList();
        for (int idx = 0; idx < getPageSize(); ++idx) {
            finalItems.add((QuotePersistentItem) pObj.getInstruments().get(idx));
        }
        return createPage(pObj.getName(), finalItems);
    }

    /**
     * Removes each listed item that matches. The page's index in the active store is looked up
     * only when at least one item was removed, so the result is -1 either when nothing changed or
     * when the page is not found.
     */
    public static int removeItems(QuotePagePersistentItem prObj, List plistRef) {
        int itemsRemoved = 0;
        Iterator itRef = plistRef.iterator();
        while (itRef.hasNext()) {
            if (removeItem((QuotePersistentItem) itRef.next(), prObj)) {
                ++itemsRemoved;
            }
        }
        int resIdx = -1;
        if (itemsRemoved > 0) {
            resIdx = indexOfPage(prObj);
            if (resIdx < 0) {
                Logger2.error("Page index is wrong. page=$page");
            }
        }
        return resIdx;
    }

    /**
     * Works on editedPages in place and returns that list; the pages in searchRepo are used only
     * for comparison. Names repeated within editedPages get a " (n)" suffix and are marked shared,
     * so Main, Main, Main becomes Main, Main (1), Main (2). An unrenamed page whose instruments
     * equal those of the same-named searchRepo page gets the default flag.
     */
    public static List resolveNames(List editedPages, Vector searchRepo) {
        if (editedPages == null || editedPages.isEmpty()) {
            return searchRepo;
        }
        // Only names from editedPages are recorded here, so a name that matches a searchRepo page
        // is never renamed.
        Set taken = new HashSet(editedPages.size());
        Map accepted = new HashMap();
        Iterator alIter = searchRepo.iterator();
        while (alIter.hasNext()) {
            QuotePagePersistentItem element = (QuotePagePersistentItem) alIter.next();
            accepted.put(element.getName(), element);
        }
        Iterator propIter = editedPages.iterator();
        while (propIter.hasNext()) {
            QuotePagePersistentItem rec = (QuotePagePersistentItem) propIter.next();
            String baseName = rec.getName();
            String candidate = baseName;
            int counter = 1;
            while (taken.contains(candidate)) {
                candidate = baseName + " (" + counter + ")";
                ++counter;
            }
            if (!StringUtils.isEqual(baseName, candidate)) {
                rec.setName(candidate);
                rec.setShared(true);
            } else {
                QuotePagePersistentItem predecessor = (QuotePagePersistentItem) accepted.get(rec.getName());
                if (predecessor != null && pagesEqual(rec, predecessor, null)) {

                    // mergeWatchlists drops pages with this flag, and exportSilently uploads them
                    // only for paper-like accounts.
                    rec.setDefaultFlag(true);
                }
            }
            taken.add(candidate);
        }
        return editedPages;
    }

    /**
     * Builds an enabled row for the whole page and marks any overflow past the page size. Example
     * with a page size of 10: 15 instruments gives position 10 and count 15.
     */
    public static WatchlistItem createLimitedPage(QuotePagePersistentItem prObj) {
        WatchlistItem item = new WatchlistItem(prObj, false, false);
        return truncatePage(item, 0,
                ((QuotePagePersistentItem) item.getData()).getInstruments().size(),
                getPageSize());
    }

    public static boolean containsItemIn(QuotePersistentItem recRef, List iterList) {
        // Matching goes through WatchlistItemFilter, not plain equals.
        return ListUtils.indexOfMatch(iterList, createMatcher(recRef)) != -1;
    }

    /**
     * Uploads only when every listed condition holds, including a set fenleMexMigrateDone flag and
     * a connected connection. In every other case a non-null callback gets handleTimeout, which is
     * the failure signal.
     */
    public static void exportIfNeeded(boolean dirtyFlag, TimeoutGuard callback) {
        PersistentStorage stored = UserPersistentStorage.getInstance();
        Connection connection = getAppController().getConnection();
        if (getAppController().getSessionState() != null && stored != null && stored.isQuotesDirty(dirtyFlag) && stored.fenleMexMigrateDone()
                && CloudSyncState.instance().isEnabled() && NavigationHub.getLoginIntents().isLoggedIn()
                && connection != null && connection.isConnected()) {
            Logger2.info("Starting user quote storage silent export", true);
            exportSilently(callback);
        } else if (callback != null) {
            callback.handleTimeout();
        }
    }

    /**
     * handleTimeout reports failure and handleCancel reports success. The first early return calls
     * timeoutHandler without a null check.
     */
    public static void exportSilently(final TimeoutGuard timeoutHandler) {
        // onSuccess clears the dirty flag on this captured instance, but marks the change on
        // whatever getInstance returns at that time.
        final PersistentStorage cloudConfig = UserPersistentStorage.getInstance();
        if (cloudConfig == null) {
            timeoutHandler.handleTimeout();
            return;
        }
        UserAccountType usType = ConnectionController.getInstance().getServerEventsInstance();
        UserSession us = NavigationHub.getLoginIntents().getTokenManager();
        UserCredentials uc = us != null ? us.getUser() : null;
        // Paper-like means a prod-like paper server with no user or a demo user. Only then are
        // default-flagged pages kept for upload.
        boolean paper = usType.isProdLikePaper() && (uc == null || uc.isDemo());
        // Copied so that the removals below leave the storage's own list unchanged.
        Vector candidatePages = new Vector(cloudConfig.getAllItems());
        List existingNames = new ArrayList();
        Iterator resuffixIter = candidatePages.iterator();
        // Names are compared in upper case, so the first of "Tech" and "TECH" is kept and the
        // second is dropped with a warning.
        while (resuffixIter.hasNext()) {
            QuotePagePersistentItem p = (QuotePagePersistentItem) resuffixIter.next();
            if (!paper && p.isDefaultFlag()) {
                resuffixIter.remove();
            } else if (!existingNames.contains(p.getName().toUpperCase())) {
                existingNames.add(p.getName().toUpperCase());
            } else {
                resuffixIter.remove();
                Logger2.warn(String.format("WatchlistSyncHelper.handleSilentExport: excluded %s from export since duplicated name found", p));
            }
        }
        byte[] content;
        try {
            content = WatchlistXml.buildWatchlistXml(candidatePages);
        } catch (Exception ex) {
            Logger2.logException("Error generating config file content", ex);
            if (timeoutHandler != null) {
                timeoutHandler.handleTimeout();
            }
            return;
        }
        // Failure reports reach the caller as handleTimeout and success as handleCancel. Progress
        // is ignored.
        CloudStorage.FailureCallback resultHandler = new CloudStorage.FailureCallback() {
            @Override
            public void onStatus(String statusMsg) {
                Logger2.error("Silent watchlist export failed: " + statusMsg);
                if (timeoutHandler != null) {
                    timeoutHandler.handleTimeout();
                }
            }

            @Override
            public void onProgress(int progressPercent) {
            }

            @Override
            public void onSuccess() {
                cloudConfig.clearQuotesDirty();
                Logger2.info("Silent watchlist export completed", true);
                PersistentStorage finalConfig = UserPersistentStorage.getInstance();
                if (finalConfig != null) {
                    finalConfig.markWatchlistChanged();
                }
                if (timeoutHandler != null) {
                    timeoutHandler.handleCancel();
                }
            }
        };
        CloudStorage storeTarget = getAppController().getSessionState();
        // A missing cloud store and an exception from the upload are both passed to
        // resultHandler.report with a message.
        if (storeTarget == null) {
            resultHandler.report("CloudStorageManager is null.");
        } else {
            try {
                storeTarget.uploadObject(deviceConfigName(getDeviceResId()), content, resultHandler);
            } catch (Exception writeOnlyEx) {
                Logger2.logException("Can't sync to S3 Cloud", writeOnlyEx);
                resultHandler.report("Can't sync to S3 Cloud due:" + writeOnlyEx.getMessage());
            }
        }
    }

    /**
     * Applies the merge rule to one page. All base entries are kept in order, and fresh entries
     * with new keys are appended while the page has room. Example with a page size of 10: base 8
     * and fresh 5 with one shared gives 2 added, 2 skipped, and a "2 of 5" message. A base page
     * that is already oversized is not cut.
     */
    public static QuotePagePersistentItem mergePageAppending(QuotePagePersistentItem base, QuotePagePersistentItem fresh, List diagnostics) {
        int skipped = 0;
        int added = 0;
        Map compiled = new LinkedHashMap();
        for (QuotePersistentItem entry : (List<QuotePersistentItem>) base.getInstruments()) {
            compiled.put(entry.getConIdExSymbol(), entry);
        }
        for (QuotePersistentItem prop : (List<QuotePersistentItem>) fresh.getInstruments()) {
            if (!compiled.containsKey(prop.getConIdExSymbol())) {
                if (compiled.size() < getPageSize()) {
                    compiled.put(prop.getConIdExSymbol(), prop);
                    ++added;
                } else {
                    ++skipped;
                }
            }
        }
        if (skipped > 0) {
            diagnostics.add(buildTruncationMessage(fresh, added, fresh.getInstruments().size()));
        }
        return copyPageWith(base, new QuoteList(compiled.values()));
    }

    /**
     * Returns TRUE when the item was added and FALSE when an existing match was removed. It
     * returns null when neither happened, which is the case when the page is full and holds no
     * match.
     */
    public static Boolean toggleItem(QuotePersistentItem recRef, QuotePagePersistentItem pRef) {
        if (addItem(recRef, pRef)) {
            return Boolean.TRUE;
        } else {
            return removeItem(recRef, pRef) ? Boolean.FALSE : null;
        }
    }

    /**
     * The new page gets the source's name and the given instruments, and then copyIdentityFrom
     * copies the source's identity onto it.
     */
    public static QuotePagePersistentItem copyPageWith(QuotePagePersistentItem sourcePage, QuoteList qlRef) {
        QuotePagePersistentItem clone = createPage(sourcePage.getName(), qlRef);
        clone.copyIdentityFrom(sourcePage);
        return clone;
    }

    /**
     * Each ';' separated entry is a title followed by ',' separated conidex keys. The first
     * character of the title is dropped, so each entry needs a non-empty first field. Example:
     * "xMain,a,b;xOther,c" gives the pages Main (a,b) and Other (c), both flagged as default.
     */
    public static Vector parseWatchlists(String accountName) {
        Vector pages = new Vector();
        if (accountName == null) {
            return pages;
        }
        StringList entries = utils.StringUtils.split(accountName, ";");
        for (int idx = 0; idx < entries.size(); ++idx) {
            StringList flds = utils.StringUtils.split(entries.get(idx), ",");
            String title = flds.get(0);
            QuotePage page = new QuotePage(title.substring(1), false, false, defaultWatchlistName);
            for (int i = 1; i < flds.size(); ++i) {
                String cexKey = flds.get(i);
                page.append(new QuotePersistentItem(new ConidExchange(cexKey)));
            }
            QuotePagePersistentItem ppi = new QuotePagePersistentItem(page);
            ppi.setDefaultFlag(true);
            pages.add(ppi);
        }
        return pages;
    }

    /**
     * A row is set when it is disabled or when its page name is in sels. All rows stay false when
     * sels is null.
     */
    public static boolean[] selectedFlags(List sels, List items) {
        boolean[] rowFlags = new boolean[items.size()];
        if (sels != null) {
            for (int idx = 0; idx < items.size(); ++idx) {
                WatchlistItem entry = (WatchlistItem) items.get(idx);
                if (entry.isDisabled() || sels.contains(((QuotePagePersistentItem) entry.getData()).getName())) {
                    rowFlags[idx] = true;
                }
            }
        }
        return rowFlags;
    }

    /**
     * Appends the names of checked rows to names. A null adapter adds nothing.
     */
    public static void collectSelectedNames(WatchlistSelectionAdapter slAdapter, List names) {
        if (slAdapter == null) {
            return;
        }
        Iterator iterRef = slAdapter.getItems().iterator();
        while (iterRef.hasNext()) {
            WatchlistItem item = (WatchlistItem) iterRef.next();
            if (item.isChecked()) {
                names.add(((QuotePagePersistentItem) item.getData()).getName());
            }
        }
    }

    /**
     * Mirrors removeItems: the page index is looked up only when at least one item was actually
     * added.
     */
    public static int addItems(QuotePagePersistentItem prObj, List dataSource) {
        int inserted = 0;
        Iterator i = dataSource.iterator();
        while (i.hasNext()) {
            if (addItem((QuotePersistentItem) i.next(), prObj)) {
                ++inserted;
            }
        }
        int indexPos = -1;
        if (inserted > 0) {
            indexPos = indexOfPage(prObj);
            if (indexPos < 0) {
                Logger2.error("Page index is wrong. page=$page");
            }
        }
        return indexPos;
    }

    /**
     * Builds one preview row for a page present on both sides. Under the replace rule, a size
     * difference gives an enabled createLimitedPage row. Under the merge rule, the row is disabled
     * when nothing is new or the local page is full. Example with max 10, local 7 and updated 6
     * with 4 new: 11 exceeds 10, so the row gets position 3 and count 6.
     */
    public static WatchlistItem mergeWatchlist(int action, QuotePagePersistentItem local, QuotePagePersistentItem updated, int maxSize) {
        if (action == StringIds.sync_mode_replace && local.getInstruments().size() != Math.min(updated.getInstruments().size(), maxSize)) {
            return createLimitedPage(updated);
        } else if (action == StringIds.sync_mode_merge) {
            int countNewItems = countNewItems(local.getInstruments(), updated.getInstruments());
            boolean disableAll = countNewItems == 0 || local.getInstruments().size() >= maxSize;
            WatchlistItem item = new WatchlistItem(updated, false, disableAll);
            int localSize = local.getInstruments().size();
            int newSize = updated.getInstruments().size();
            // When the local page is exactly full, the overflow starts where the new items begin
            // in the updated page.
            if (localSize == maxSize) {
                item.setPosition(newSize - countNewItems);
                item.setCount(newSize);
            } else if (countNewItems > 0 && (countNewItems + localSize) > maxSize) {
                item.setPosition(maxSize - localSize);
                item.setCount(newSize);
            }
            return item;
        } else if (action == StringIds.sync_mode_replace) {
            // Under the replace rule with equal sizes, the row is disabled when the first maxSize
            // keys match in order.
            boolean disableAll = pagesEqual(local, updated, maxSize);
            return truncatePage(new WatchlistItem(updated, false, disableAll), 0, updated.getInstruments().size(), maxSize);
        } else {
            throw new IllegalArgumentException("Unsupported mode " + action);
        }
    }

    /**
     * containsItem and the index search use equivalent filters, so the index is valid whenever the
     * check passes. Only the first match is removed.
     */
    public static boolean removeItem(QuotePersistentItem pObj, QuotePagePersistentItem page) {
        boolean removed = false;
        List items = page.getInstruments();
        if (containsItem(pObj, page)) {
            items.remove(ListUtils.indexOfMatch(items, new WatchlistItemFilter(pObj)));
            removed = true;
        }
        return removed;
    }

    /**
     * Appends at the end, and only while the page is below getPageSize and holds no matching item.
     */
    public static boolean addItem(QuotePersistentItem recRef, QuotePagePersistentItem pRef) {
        boolean success = false;
        List recList = pRef.getInstruments();
        if (recList.size() < getPageSize() && !containsItem(recRef, pRef)) {
            recList.add(recRef);
            success = true;
        }
        return success;
    }

    /**
     * The format arguments are the page name, the number of instruments kept, and the total
     * offered.
     */
    public static String buildTruncationMessage(QuotePagePersistentItem prObj, int addCnt, int totalCnt) {
        return ResourceStrings.format(StringIds.watchlist_truncated, prObj.getName(),
                Integer.toString(addCnt), Integer.toString(totalCnt));
    }

    public static QuotePagePersistentItem createPage(String pageTitle, QuoteList recs) {
        QuotePagePersistentItem ppi = new QuotePagePersistentItem(new QuotePage(pageTitle, false, false, defaultWatchlistName));
        ppi.setInstruments(recs);
        return ppi;
    }

    /**
     * Returns the pages that WatchlistXmlHandler collected. I/O, parser setup and SAX errors go to
     * the caller.
     */
    public static Vector parseXmlConfig(byte[] contentRef) throws IOException, ParserConfigurationException, SAXException {
        ByteArrayInputStream inStream = new ByteArrayInputStream(contentRef);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // the handler matches the elements' local names, which a parser gives only with namespaces on
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        // External entities are never resolved
        reader.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        WatchlistXmlHandler ph = new WatchlistXmlHandler();
        reader.setContentHandler(ph);
        reader.parse(new InputSource(inStream));
        return ph.getWatchlists();
    }

    /**
     * Pairs each remote page with the own page of exactly the same name. A pair gets a
     * mergeWatchlist row in targetDestination, and an unmatched remote page gets a
     * createLimitedPage row in creationDestination. Own pages with no remote match get no row, and
     * a repeated own name keeps only its last page.
     */
    public static void syncWatchlists(int syncMode, List ownItems, List remoteData, List targetDestination, List creationDestination) {
        Logger2.debug(" syncWatchlists() oldItems=" + ownItems + "; newItems=" + remoteData);
        Map existingMap = new LinkedHashMap();
        Iterator lIter = ownItems.iterator();
        while (lIter.hasNext()) {
            QuotePagePersistentItem page = (QuotePagePersistentItem) lIter.next();
            Logger2.debug("  next localWatchlist=" + page);
            existingMap.put(page.getName(), page);
        }
        Logger2.debug(" local watchlist names: " + existingMap.keySet());
        Iterator rIter = remoteData.iterator();
        while (rIter.hasNext()) {
            QuotePagePersistentItem remote = (QuotePagePersistentItem) rIter.next();
            Logger2.debug("  next new watchlist: " + remote);
            QuotePagePersistentItem localPage = (QuotePagePersistentItem) existingMap.get(remote.getName());
            Logger2.debug("   corresponding local: " + localPage);
            if (localPage != null) {
                targetDestination.add(mergeWatchlist(syncMode, localPage, remote, getPageSize()));
            } else {
                creationDestination.add(createLimitedPage(remote));
            }
        }
    }

    /**
     * Any other resource id throws, so only these three device types have a cloud file.
     */
    public static String deviceConfigName(int deviceResId) {
        if (deviceResId == StringIds.device_tws) {
            return "tws.wlist";
        }
        if (deviceResId == StringIds.device_phone) {
            return "phone.wlist";
        }
        if (deviceResId == StringIds.device_tablet) {
            return "tablet.wlist";
        }
        throw new IllegalArgumentException("Unsupported device type resource id " + deviceResId);
    }

    /**
     * With filtered set, disabled and unchecked rows are skipped. concatPages passes false.
     */
    public static void addPageItems(WatchlistSelectionAdapter sAdapter, Vector targetRef, boolean filtered) {
        if (sAdapter == null) {
            return;
        }
        Iterator iter = sAdapter.getItems().iterator();
        while (iter.hasNext()) {
            WatchlistItem entry = (WatchlistItem) iter.next();
            if (filtered && (entry.isDisabled() || !entry.isChecked())) {
                continue;
            }
            targetRef.add((QuotePagePersistentItem) entry.getData());
        }
    }

    /**
     * Names from the primary adapter come first, then those from the secondary one.
     */
    public static List collectSelected(WatchlistSelectionAdapter primaryAdapter, WatchlistSelectionAdapter secondaryAdapter) {
        List names = new ArrayList();
        collectSelectedNames(primaryAdapter, names);
        collectSelectedNames(secondaryAdapter, names);
        return names;
    }

    /**
     * Callback for the removal of the phone configuration from the cloud.
     */
    public static class DeleteCallback extends CloudStorage.CompletionCallback {
        /**
         * The storage whose flags onSuccess updates after the cloud file is deleted.
         */
        public final PersistentStorage phoneConfig;

        public DeleteCallback(PersistentStorage phoneConfig) {
            this.phoneConfig = phoneConfig;
        }

        /**
         * Status reports are ignored, so a failed delete leaves the flags unchanged.
         */
        @Override
        public void onStatus(String status) {
        }

        @Override
        public void onProgress(int progress) {
        }

        /**
         * Clearing fenleMexMigrateDone makes exportIfNeeded skip uploads while it stays false. The
         * quotes are also marked dirty if they were not already.
         */
        @Override
        public void onSuccess() {
            Logger2.info("Phone configuration deleted from the cloud", true);
            phoneConfig.setFenleMexMigrateDone(false);
            if (!phoneConfig.isQuotesDirty(false)) {
                phoneConfig.markQuotesDirty();
            }
        }
    }

    /**
     * A generic list item matcher used by the Watchlist feature
     */
    public static class WatchlistItemFilter implements ObjectFilter {
        /**
         * The item that every candidate is compared against.
         */
        public final QuotePersistentItem item;

        /**
         * Set for crypto, and then only conIdExCode is compared.
         */
        public boolean matchByPrimaryKey;

        /**
         * Set for bag or option types, or when the item has no conidex, and then only an exact
         * conIdEx match counts.
         */
        public boolean matchBySecType;

        public WatchlistItemFilter(QuotePersistentItem ref) {
            item = ref;
            SecType secType = SecType.fromCode(ref.getSecType());
            // An unknown type code is resolved from the conidex through the orders manager, but
            // only when a conidex exists.
            if (SecType.isNullOrUnknown(secType) && !ref.getConIdEx().isEmpty()) {
                secType = ConnectionController.getInstance().getOrCreateOrdersManager().resolve(ref.getConIdEx(), null, null).get();
            }
            matchByPrimaryKey = SecType.isCrypto(secType);
            matchBySecType = SecType.isBag(secType) || SecType.isOptions(secType) || ref.getConIdEx().isEmpty();
        }

        @Override
        public boolean accept(Object source) {
            // Candidates must be QuotePersistentItem instances, or the cast throws a
            // ClassCastException.
            return matchesItem((QuotePersistentItem) source);
        }

        public boolean matchesItem(QuotePersistentItem ref) {
            if (matchByPrimaryKey) {
                return StringUtils.isSame(ref.getConIdExCode(), item.getConIdExCode());
            } else if (matchBySecType) {
                return StringUtils.isSame(ref.getConIdEx(), item.getConIdEx());
            } else {
                // Otherwise a candidate matches on the same conIdEx, or on a non-blank subtitle
                // together with the same conIdExCode and an equal custom name.
                return StringUtils.isSame(ref.getConIdEx(), item.getConIdEx()) ||
                    (StringUtils.isNotBlank(ref.getSubtitle()) && StringUtils.isSame(ref.getConIdExCode(), item
                        .getConIdExCode()) && StringUtils.isEqual(ref.getCustomName(), item.getCustomName()));
            }
        }
    }
}
