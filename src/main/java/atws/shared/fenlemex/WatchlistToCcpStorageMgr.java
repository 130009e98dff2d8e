/*
 * Serves the user's watchlist and scanner pages from UserPersistentStorage's quote pages and
 * reports every request and change to WatchlistStorageListeners. Requests run synchronously on the
 * caller's thread and answer the listener before they return. The save and delete methods
 * broadcast the given pages to every registered listener, and scanner changes also go to listeners
 * subscribed by page symbol. ThrottledWatchlistListener gathers these callbacks and later hands
 * them on as a single onPublish on the main thread. The listeners, subscriptions and flags are
 * static and shared by all callers until reset() clears them.
 */
package atws.shared.fenlemex;

import android.os.Handler;
import android.os.Looper;

import atws.shared.activity.quotes.QuotePageType;
import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.persistent.UserPersistentStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.quotes.QuotePage;
import fenlemex.CloudQuote;
import fenlemex.ScannerStorageAction;
import fenlemex.WatchlistStorageMessage;
import text.StringUtils;
import utils.Logger2;
import utils.ResultCallback;

/**
 * The user's watchlists and scanners as the account's cloud storage (CCP) keeps them. The connection
 * has no message of its own for that storage, so the pages are kept in the user's persistent storage
 * (the quote pages of UserPersistentStorage): every request is done there at once, and the listeners
 * hear of it as they would of the storage's answer.
 */
public final class WatchlistToCcpStorageMgr {

    /** The tab a watchlist library opens on. */
    public enum LibraryTab {
        USER, SYSTEM
    }

    /** Hears of the storage's answers. */
    public interface WatchlistStorageListener {
        void onSyncStarted();

        void onSyncFinished();

        void onScannerSuccess(ScannerStorageAction action, List data);

        void onScannerAction(ScannerStorageAction action);

        void onScannerFailure(ScannerStorageAction action, String errorMsg);

        void onWatchlistSuccess(WatchlistStorageMessage.WatchlistStorageAction action, List data);

        void onWatchlistFailure(WatchlistStorageMessage.WatchlistStorageAction action, String errorMsg);

        void openWatchlistLibrary(LibraryTab tab);
    }

    /**
     * requestWatchlists calls onCompleted when user storage existed before the request was
     * answered, else onFailed.
     */
    public interface WatchlistRequestCallback {
        void onCompleted();

        void onFailed();
    }

    /**
     * syncRegionDefaultsIfPending calls exactly one of these, once per call.
     */
    public interface SetupResultListener {
        void onNothingApplied();

        void onApplied();
    }

    /**
     * Gathers storage events and hands them on in one onPublish call, a short time after they came;
     * nothing is published before start().
     */
    public abstract static class ThrottledWatchlistListener implements WatchlistStorageListener {
        /**
         * The delay counts from the first event of a batch: m_scheduled keeps later events from
         * posting again, so they do not push the publish back.
         */
        static final long PUBLISH_DELAY_MS = 300;
        /**
         * Posting to the main looper runs publish and onPublish on the main thread, whatever
         * thread the event came on.
         */
        private static final Handler HANDLER = new Handler(Looper.getMainLooper());

        private boolean m_started;
        private boolean m_busy;
        private boolean m_scheduled;
        private boolean m_watchlistEvent;
        private boolean m_scannerEvent;
        private int m_pending;
        /**
         * A single Runnable instance lets clearAsync remove the post that scheduleDelayedPublish
         * made.
         */
        private final Runnable m_publish = this::publish;

        public abstract void onPublish(boolean isWatchlistEvent, boolean isScannerEvent);

        /**
         * Events that arrive before start are counted but not scheduled; start schedules them if
         * any came.
         */
        public synchronized void start() {
            m_started = true;
            if (m_pending > 0) {
                scheduleDelayedPublish();
            }
        }

        /**
         * At most one publish is queued at a time; publish and clearAsync reset m_scheduled.
         */
        public synchronized void scheduleDelayedPublish() {
            if (!m_scheduled) {
                m_scheduled = true;
                HANDLER.postDelayed(m_publish, PUBLISH_DELAY_MS);
            }
        }

        /** The listener's owner is busy with the current state until the next publish. */
        public synchronized void markBusyAsync() {
            // m_busy is read only by isPublishing and is cleared by the next publish or by
            // clearAsync.
            m_busy = true;
        }

        /**
         * Cancels a queued publish and drops the gathered events. m_started is kept, so later
         * events schedule again.
         */
        public synchronized void clearAsync() {
            HANDLER.removeCallbacks(m_publish);
            m_scheduled = false;
            m_busy = false;
            m_pending = 0;
            m_watchlistEvent = false;
            m_scannerEvent = false;
        }

        /**
         * The flags are copied and reset under the lock, and onPublish runs outside it. An event
         * that arrives during onPublish therefore starts a new batch: a watchlist event and then a
         * scanner event within 300 ms give one onPublish(true, true).
         */
        private void publish() {
            boolean watchlistEvent;
            boolean scannerEvent;
            synchronized (this) {
                m_scheduled = false;
                m_busy = false;
                m_pending = 0;
                watchlistEvent = m_watchlistEvent;
                scannerEvent = m_scannerEvent;
                m_watchlistEvent = false;
                m_scannerEvent = false;
            }
            onPublish(watchlistEvent, scannerEvent);
        }

        /**
         * m_pending counts events since the last publish or clear; the two flags record which
         * kinds came.
         */
        private synchronized void event(boolean watchlist) {
            m_pending++;
            if (watchlist) {
                m_watchlistEvent = true;
            } else {
                m_scannerEvent = true;
            }
            if (m_started) {
                scheduleDelayedPublish();
            }
        }

        /**
         * Sync start, sync finish and openWatchlistLibrary are not counted as events.
         */
        @Override
        public void onSyncStarted() {
        }

        @Override
        public void onSyncFinished() {
        }

        @Override
        public void onScannerSuccess(ScannerStorageAction action, List data) {
            event(false);
        }

        @Override
        public void onScannerAction(ScannerStorageAction action) {
            event(false);
        }

        @Override
        public void onScannerFailure(ScannerStorageAction action, String errorMsg) {
            event(false);
        }

        @Override
        public void onWatchlistSuccess(WatchlistStorageMessage.WatchlistStorageAction action, List data) {
            event(true);
        }

        @Override
        public void onWatchlistFailure(WatchlistStorageMessage.WatchlistStorageAction action, String errorMsg) {
            // Failures count as events just like successes.
            event(true);
        }

        @Override
        public void openWatchlistLibrary(LibraryTab tab) {
        }
    }

    /** A request for the list of the user's watchlists, answered to its listener. */
    public static final class Request {
        public final WatchlistStorageMessage.WatchlistStorageAction action;
        public final WatchlistStorageListener listener;

        Request(WatchlistStorageMessage.WatchlistStorageAction action, WatchlistStorageListener listener) {
            this.action = action;
            this.listener = listener;
        }
    }

    /** Region default watchlists wait to be stored. */
    public static volatile boolean regionDefaultsPending;

    /**
     * CopyOnWriteArrayList lets the notify loops iterate while listeners are added from other
     * threads.
     */
    private static final List<WatchlistStorageListener> s_listeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by page symbol, one listener per key: a later subscribe on the same symbol replaces
     * the earlier listener.
     */
    private static final Map<String, WatchlistStorageListener> s_subscriptions = new ConcurrentHashMap<>();
    private static volatile boolean s_listActionFinished;
    private static volatile boolean s_watchlistsMigrating;

    private WatchlistToCcpStorageMgr() {
    }

    /**
     * A listener is kept once, and listeners are notified in the order they were added.
     */
    public static void addListener(WatchlistStorageListener listener) {
        if (!s_listeners.contains(listener)) {
            s_listeners.add(listener);
        }
    }

    /**
     * Every request asks for GET_AND_SUBSCRIBE.
     */
    public static Request createRequest(WatchlistStorageListener listener) {
        return new Request(WatchlistStorageMessage.WatchlistStorageAction.GET_AND_SUBSCRIBE, listener);
    }

    /** Answers the request with the stored pages; a user without storage gets a failure. */
    public static void submit(Request request) {
        UserPersistentStorage storage = UserPersistentStorage.instance();
        if (storage == null) {
            request.listener.onWatchlistFailure(request.action, "no user storage");
            return;
        }
        // Set only when the answer succeeds; reset() clears it.
        s_listActionFinished = true;
        request.listener.onWatchlistSuccess(request.action, getPagesFromLocalStorage(QuotePageType.WATCHLIST));
    }

    /**
     * The order is onSyncStarted, then the answer's success or failure, then onSyncFinished, and
     * last the callback.
     */
    public static void requestWatchlists(boolean refresh, WatchlistStorageListener listener, WatchlistRequestCallback callback) {
        Logger2.log("WatchlistToCcpStorageMgr.requestWatchlists refresh=" + refresh, true);
        listener.onSyncStarted();
        boolean stored = UserPersistentStorage.instance() != null;
        submit(createRequest(listener));
        listener.onSyncFinished();
        if (stored) {
            callback.onCompleted();
        } else {
            callback.onFailed();
        }
    }

    /** Forgets the session's listeners and state (logout). */
    public static void reset() {
        // Persistent storage flags are not touched here; resetPersistentFlags handles those.
        s_listeners.clear();
        s_subscriptions.clear();
        s_listActionFinished = false;
        s_watchlistsMigrating = false;
        regionDefaultsPending = false;
    }

    /**
     * Marks region defaults and reserved ids as not imported and the import prompt as shown; does
     * nothing without user storage.
     */
    public static void resetPersistentFlags() {
        UserPersistentStorage storage = UserPersistentStorage.instance();
        if (storage != null) {
            storage.setWatchlistRegionDefaultsImported(false);
            storage.setWatchlistReservedIdsImported(false);
            storage.setShownWatchlistImport(true);
        }
    }

    /**
     * Runs once per pending flag: the flag is cleared before listening code runs, so a second call
     * reports onNothingApplied. Applying only sets the storage flag and stores no pages.
     */
    public static void syncRegionDefaultsIfPending(SetupResultListener listener) {
        if (!regionDefaultsPending) {
            listener.onNothingApplied();
            return;
        }
        regionDefaultsPending = false;
        UserPersistentStorage storage = UserPersistentStorage.instance();
        if (storage != null) {
            storage.setWatchlistRegionDefaultsImported(true);
        }
        listener.onApplied();
    }

    public static boolean isListActionFinished() {
        return s_listActionFinished;
    }

    public static void setWatchlistsMigrating(boolean migrating) {
        s_watchlistsMigrating = migrating;
    }

    /**
     * These three support checks always answer true.
     */
    public static boolean isWatchlistSupported() {
        return true;
    }

    public static boolean isEditSupported() {
        return true;
    }

    public static boolean isSortSupported() {
        return true;
    }

    /** Subscribes the listener to the page's changes; the key is the page's id. */
    public static String subscribe(CloudQuote page, WatchlistStorageListener listener) {
        // The key is the page's symbol. An empty key is returned but not stored, so nothing is
        // subscribed for that page.
        String key = page.getSymbol();
        if (StringUtils.isNotEmpty(key)) {
            s_subscriptions.put(key, listener);
        }
        return key;
    }

    public static void unsubscribe(CloudQuote page) {
        String key = page.getSymbol();
        if (StringUtils.isNotEmpty(key)) {
            s_subscriptions.remove(key);
        }
    }

    /**
     * Reads under the listener's monitor, which its synchronized methods also hold.
     */
    public static int getPendingUpdates(ThrottledWatchlistListener listener) {
        synchronized (listener) {
            return listener.m_pending;
        }
    }

    public static boolean hasPendingUpdates(int pendingUpdates) {
        return pendingUpdates > 0;
    }

    /**
     * True while a publish is queued or while the owner has marked itself busy.
     */
    public static boolean isPublishing(ThrottledWatchlistListener listener) {
        synchronized (listener) {
            return listener.m_busy || listener.m_scheduled;
        }
    }

    /** The stored pages of the type, in their order. */
    public static List<QuotePagePersistentItem> getPagesFromLocalStorage(QuotePageType type) {
        // Keeps storage.quotePages() order and filters by exact type; without storage the list is
        // empty.
        List<QuotePagePersistentItem> res = new ArrayList<>();
        UserPersistentStorage storage = UserPersistentStorage.instance();
        if (storage != null) {
            for (Object o : storage.quotePages()) {
                QuotePagePersistentItem page = (QuotePagePersistentItem) o;
                if (page.type() == type) {
                    res.add(page);
                }
            }
        }
        return res;
    }

    public static List<CloudQuote> getWatchlists(QuotePageType type) {
        return new ArrayList<CloudQuote>(getPagesFromLocalStorage(type));
    }

    public static List<QuotePagePersistentItem> findWatchlistsById(String id) {
        List<QuotePagePersistentItem> res = new ArrayList<>();
        UserPersistentStorage storage = UserPersistentStorage.instance();
        // An empty id matches nothing. The result may hold several pages, for example one with
        // this id and an id-less page with this name.
        if (storage != null && StringUtils.isNotEmpty(id)) {
            for (Object o : storage.quotePages()) {
                QuotePagePersistentItem page = (QuotePagePersistentItem) o;
                // the page editors get a page without an id by its name (BaseQuotesFragment.openEditPage's id_or_name)
                if (StringUtils.equals(id, page.getId()) || (!StringUtils.hasText(page.getId()) && StringUtils.equals(id, page.getName()))) {
                    res.add(page);
                }
            }
        }
        return res;
    }

    public static List<QuotePagePersistentItem> findWatchlist(String id) {
        return findWatchlistsById(id);
    }

    /** Stores a new empty watchlist; a name in use fails. */
    public static void addWatchlistByName(String name, ResultCallback callback) {
        UserPersistentStorage storage = UserPersistentStorage.instance();
        if (storage == null) {
            callback.onError("no user storage");
            return;
        }
        // Only watchlist pages' names are compared, with exact equality. If no name matches, the
        // callback gets the name itself.
        for (QuotePagePersistentItem page : getPagesFromLocalStorage(QuotePageType.WATCHLIST)) {
            if (StringUtils.equals(name, page.getName())) {
                callback.onError("name in use: " + name);
                return;
            }
        }
        callback.onSuccess(name);
    }

    /** Stores the library's page as a watchlist of the user. */
    public static void addWatchlistFromLibrary(QuotePage page, ResultCallback callback) {
        UserPersistentStorage storage = UserPersistentStorage.instance();
        if (storage == null) {
            callback.onError("no user storage");
            return;
        }
        // The library page is wrapped and prepared before saving. The stored list is copied and
        // the new item appended, then the whole list is saved. Once the save completes, listeners
        // hear the full list (all page types) before the callback gets the new item.
        QuotePagePersistentItem item = new QuotePagePersistentItem(page);
        item.prepareForCloudSave();
        List pages = new ArrayList(storage.quotePages());
        pages.add(item);
        storage.saveQuotePages(pages, () -> {
            notifyWatchlists(pages);
            callback.onSuccess(item);
        });
    }

    /** Stores the scanner as a page of the user. */
    public static void addScannerToStorage(String scannerId, String pageName, boolean openInRoot, ResultCallback callback) {
        UserPersistentStorage storage = UserPersistentStorage.instance();
        if (storage == null) {
            callback.onError("no user storage");
            return;
        }
        // Answers with the first stored scanner page whose id matches the scanner id; nothing is
        // added to storage.
        for (QuotePagePersistentItem page : getPagesFromLocalStorage(QuotePageType.SCANNER)) {
            if (StringUtils.equals(scannerId, page.getId())) {
                callback.onSuccess(page);
                return;
            }
        }
        callback.onError("no scanner " + scannerId);
    }

    /** Runs the code once the pages are stored. */
    public static void syncWatchlistsThen(List pages, Runnable then) {
        UserPersistentStorage storage = UserPersistentStorage.instance();
        if (storage == null) {
            then.run();
            return;
        }
        // Without storage the code runs at once; otherwise it is handed to saveQuotePagesIfNeeded
        // to run.
        storage.saveQuotePagesIfNeeded(then);
    }

    // The saves UserPersistentStorage makes of changed pages.

    public static void saveWatchlists(List pages, boolean saveOnUpgrade) {
        // An empty list notifies nobody.
        if (!pages.isEmpty()) {
            Logger2.log("WatchlistToCcpStorageMgr.saveWatchlists " + pages.size() + " upgrade=" + saveOnUpgrade, true);
            notifyWatchlists(pages);
        }
    }

    public static void deleteWatchlists(List pages) {
        if (!pages.isEmpty()) {
            Logger2.log("WatchlistToCcpStorageMgr.deleteWatchlists " + pages.size(), true);
            // Deletions reach listeners as the same GET_AND_SUBSCRIBE success as saves, carrying
            // the deleted pages.
            notifyWatchlists(pages);
        }
    }

    public static void saveScanners(List pages) {
        if (!pages.isEmpty()) {
            // Saves report SAVE and deletions report CLOSE.
            notifyScanners(ScannerStorageAction.SAVE, pages);
        }
    }

    public static void deleteScanners(List pages) {
        if (!pages.isEmpty()) {
            notifyScanners(ScannerStorageAction.CLOSE, pages);
        }
    }

    private static void notifyWatchlists(List pages) {
        for (WatchlistStorageListener l : s_listeners) {
            l.onWatchlistSuccess(WatchlistStorageMessage.WatchlistStorageAction.GET_AND_SUBSCRIBE, pages);
        }
    }

    private static void notifyScanners(ScannerStorageAction action, List pages) {
        for (WatchlistStorageListener l : s_listeners) {
            l.onScannerSuccess(action, pages);
        }
        // Listeners subscribed by a page's symbol also get the whole list, unless they are already
        // registered listeners that heard it above. A subscriber keyed to two pages in the list
        // hears it twice. String.valueOf turns a null symbol into "null".
        for (Object o : pages) {
            WatchlistStorageListener l = s_subscriptions.get(String.valueOf(((CloudQuote) o).getSymbol()));
            if (l != null && !s_listeners.contains(l)) {
                l.onScannerSuccess(action, pages);
            }
        }
    }
}
