/*
 * Keeps one user's settings in a preferences file named from the account id, and exposes them as
 * typed getters and setters over fixed string keys, with many members simply calling other members
 * or AppConfig. The constructor must run before use: it reads the stored quote pages, last read
 * bulletin, table layouts, messages, nav expansions, FYI intro, search filters, CD sections and
 * allocations into memory, then registers the instance with ListenerRegistry. The static init and
 * resetInstance methods set or clear the single current instance that the static getters hand out.
 * Quote pages take the longest path: saveQuotePages copies the pages, replaces quotePages, sends
 * changed and dropped watchlists and scanners to WatchlistToCcpStorageMgr, and writes the
 * serialized text and a dirty timestamp on AppWorkerThread. Quote pages, the FYI intro and CD
 * sections are written on that worker thread, while most other setters write straight to the
 * preferences on the calling thread.
 */
package atws.shared.persistent;

import android.content.Context;
import android.os.SystemClock;
import android.util.Pair;

import atws.activity.exercise.OptionFilter;
import atws.shared.activity.quotes.QuotePageType;
import atws.shared.app.AppWorkerThread;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.CounterMgr;
import atws.shared.fenlemex.WatchlistToCcpStorageMgr;
import atws.shared.ui.manageitems.ManageableItemConfig;
import atws.shared.ui.table.TableLayoutRegistry;
import atws.shared.ui.table.ObjectFilter;
import atws.shared.util.BaseUIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;

import models.ItemsModel;
import core.ListenerRegistry;
import bulletins.BulletinId;
import contracts.QuotePersistentItem;
import fenlemex.CloudQuote;
import control.ConnectionController;
import app.contracts.ContractGroup;
import intro.IntroStorage;
import app.contracts.ConidExchange;
import app.contracts.SecType;
import app.quotes.QuotesPageTracker;
import storageitems.MessageHolder;
import vb.PersistentItem;
import text.StringUtils;
import trades.TradeSortMethod;
import utils.FeaturesHelper;
import utils.BasePersistentStorage;
import utils.Logger2;
import utils.MacAddressProvider;
import utils.QuoteList;

/**
 * Each accessor below goes through the one PreferencesWrapper in storage. Getters that pass no
 * default get whatever default the wrapper supplies for a missing key, so a boolean read with
 * getBoolean(key) and a boolean read with getBoolean(key, true) behave differently until the key
 * is first written.
 */
public class UserPersistentStorage extends BasePersistentStorage implements PersistentStorage, UserStorage {

    /**
     * The current user's store. It is set by init, cleared by resetInstance, and returned as is by
     * getInstance, instance, getCurrent and currentInstance, all of which can return null;
     * requireInstance throws instead of returning null. The field is public and non-final, so any
     * code can reassign it.
     */
    public static UserPersistentStorage instance;

    private final PreferencesWrapper storage;
    private final String userName;

    /**
     * A public, mutable, non-final set of key names, among them "LAST_READ_BULLETIN_ID", "layouts"
     * and "save_watchlist_to_cloud", which this class writes under the same spelling. Any caller
     * can add to it, remove from it or replace it.
     */
    public static Set reservedKeys = new HashSet(Arrays.asList(new String[]{
            "initialized",
            "BULLETINS",
            "LAST_READ_BULLETIN_ID",
            "TIME_ZONE",
            "LAST_ACTIVE_ACTIVITY",
            "layouts",
            "gcm_registration_id",
            "gcm_registration_version",
            "save_watchlist_to_cloud"
    }));


    /**
     * Key names that hold the quote page list, the page index, the previously imported page names
     * and the two cloud migration flags. resetInitialization removes two of them ("quotes" and
     * "quote_page_index"), but it leaves the other three in place.
     */
    public static Set quoteRelatedKeys = new HashSet(Arrays.asList(new String[]{
            "quote_page_index",
            "quotes",
            "prev_imported_pages",
            "ccp_cloud_migrate_done",
            "ccp_scanners_cloud_migrate_done"
    }));

    /**
     * Kept in step with "LAST_READ_BULLETIN_ID": initLastReadBulletin loads it from that key, and
     * setLastReadBulletin updates the key and this field together.
     */
    public BulletinId lastReadBulletin;
    /**
     * Declared volatile so that a value written by setReady on one thread is seen by readers on
     * other threads without locking.
     */
    private volatile boolean m_userReady;
    /**
     * Built by initSearchFilter, which the constructor calls, so it is not null after
     * construction. setSearchFilter changes this list and then rewrites "SEARCH_FILTER" from it.
     */
    public List searchFilters;
    /**
     * saveQuotePages replaces this reference with a fresh copy instead of changing the list in
     * place. A caller that kept the old reference keeps seeing the old pages.
     */
    public QuoteList quotePages = new QuoteList();
    /**
     * Maps a conid/exchange key string to the ContractGroup that getGroup built for it.
     * clearQuoteCaches and clearCache empty it.
     */
    public final Map groupCache = new HashMap<>();
    public final IntroStorage fyiIntro = new IntroStorage();
    public final CdSectionsStorage cdSections = new CdSectionsStorage();
    /**
     * An anonymous subclass whose only change is to report MessageHolder.PLAIN as its mode.
     * saveMessages writes its serialized form under "messages" and initMessages loads it back.
     */
    public final MessageHolder messages = new MessageHolder() {
        @Override
        public MessageHolder.Mode mode() {
            return MessageHolder.PLAIN;
        }
    };
    /**
     * Filled from the "nav_expansions" key by initNavExpansions while the constructor runs.
     */
    public final MessageHolder navExpansions = new MessageHolder();
    /**
     * The constructor loads it from the preferences, and each allocation save method passes
     * getPreferences() back in so the state holder can write to the same file.
     */
    public AllocationStateStorage allocationState = new AllocationStateStorage();

    /**
     * The order of steps matters. storage must be assigned first because every init method reads
     * it. initMessages runs before initNewUserDefaults, so the new-user default is added on top of
     * the loaded messages instead of being replaced by them. initLayouts clears the shared
     * TableLayoutRegistry first, so building a store for another user drops the layouts the
     * previous user had loaded.
     */
    public UserPersistentStorage(String userName, Context context) {
        this.userName = userName;
        // The file name comes from storageName. For the user "u1" it is
        // "atws.app.persistance.storage.u1", so each account gets a file of its own.
        storage = new PreferencesWrapper(storageName(userName), context);
        initQuotePages();
        initLastReadBulletin();
        Logger2.log("User persistent init!", true);
        initLayouts();
        initMessages();
        initNewUserDefaults();
        initNavExpansions();
        initFyiIntro();
        initSearchFilter();
        initOrderedCdSections();
        // getPreferences() returns storage, which was assigned above, so the allocation state
        // reads from this user's file.
        allocationState.loadSettings(getPreferences());
        migrateOrderFilters();
        // Registration happens last, so every field loaded above is in place before the registry
        // holds this object.
        ListenerRegistry.instance.register(this);
    }

    /**
     * Static so the file name can be worked out without building a store. The user name is
     * appended with no separator or escaping.
     */
    public static String storageName(String userName) {
        return "atws.app.persistance.storage." + userName;
    }



    private void initNewUserDefaults() {
        // Runs only when the platform reports the NEW_USER upgrade state. The entry is added to
        // messages with an empty value and saved at once, on the calling thread, through
        // saveMessages.
        if (BaseTwsPlatform.getUpgradeState() == BaseTwsPlatform.UpgradeState.NEW_USER) {
            messages.put(
                    "US_STOCKS_IN_SHARES",
                    ""
            );
            saveMessages();
        }
    }

    public final void initSearchFilter() {
        // searchFilterString supplies the joined secondary types when "SEARCH_FILTER" has never
        // been written, so a new user starts with those types selected.
        String content = searchFilterString();
        Logger2.debug("UserPersistentStorage.initSearchFilter() content=" + content);
        searchFilters = SecType.parseTypes(content);
    }

    public final void initLastReadBulletin() {
        // The stored string is passed to BulletinId whether or not the key exists, so
        // lastReadBulletin is never null after this call.
        String lastReadBulletinId = storage.getString("LAST_READ_BULLETIN_ID");
        lastReadBulletin = new BulletinId(lastReadBulletinId);
    }

    public final void initFyiIntro() {
        // Reads the same "FYI_INTRO_STORAGE_ID_2" key that saveFyiIntro writes. When the key is
        // missing or empty, fyiIntro keeps its freshly built state.
        String content = storage.getString("FYI_INTRO_STORAGE_ID_2");
        Logger2.debug("UserPersistentStorage.initFYIIntro() content=" + content);
        if (!StringUtils.isEmpty(content)) {
            fyiIntro.loadRecords(content);
        }
    }

    /**
     * Clears first, so calling this again does not duplicate pages. Stored pages beyond
     * QuotesPageTracker.MAX_PAGES are dropped.
     */
    private void initQuotePages() {
        quotePages.clear();

        String content = storage.getString("quotes");
        Logger2.debug("UserPersistentStorage.initQuotePages() content=" + content);
        if (!StringUtils.isEmpty(content)) {
            List pages = QuotePagePersistentItem.parseList(content);
            Logger2.log("UserPersistentStorage.initQuotePages:pages=" + pages, true);
            // The list is trimmed to its first MAX_PAGES pages in stored order. subList returns a
            // view, and addAll below copies that view's elements into quotePages.
            if (pages != null && pages.size() > QuotesPageTracker.MAX_PAGES) {
                pages = pages.subList(0, QuotesPageTracker.MAX_PAGES);
            }
            quotePages.addAll(pages);
            // Resets the list-level modified flag, so loading pages does not by itself make
            // saveQuotePagesIfNeeded count the list as changed.
            quotePages.resetModified();
        } else {
            Logger2.log("UserPersistentStorage.initQuotePages:no pages", true);
        }
    }

    // Copies the legacy "show all orders" setting into the per-user order screen filters
    public final void migrateOrderFilters() {
        // Acts only when the shared store still holds the legacy key. Each per-user key is written
        // only when it is missing, so a choice the user made later is never overwritten, and
        // running this again on each construction changes nothing.
        if (SharedPersistentStorage.getInstance().prefs.hasKey("SHOW_ALL_ORDERS")) {
            if (!storage.hasKey("SHOW_FILLED_ORDERS_ON_ORDERS_SCREEN")) {
                storage.putBoolean("SHOW_FILLED_ORDERS_ON_ORDERS_SCREEN", SharedPersistentStorage.getInstance().prefs.getBoolean("SHOW_ALL_ORDERS"));
            }
            if (!storage.hasKey("SHOW_CANCELLED_ORDERS_ON_ORDERS_SCREEN")) {
                storage.putBoolean("SHOW_CANCELLED_ORDERS_ON_ORDERS_SCREEN", SharedPersistentStorage.getInstance().prefs.getBoolean("SHOW_ALL_ORDERS"));
            }
        }
    }

    @Override
    public boolean hasIbBotUserState() {
        // The missing key counts as 1, so a fresh user has the state. After one decrement the
        // value is 0 and this returns false, and further decrements keep it false (0, -1, -2,
        // ...).
        return storage.getInt("ibbot_userstate", 1) > 0;
    }

    @Override
    public void decrementIbBotUserState() {
        // A read followed by a write with no lock. Two decrements racing on different threads can
        // both read the same value and lose one step.
        storage.putInt("ibbot_userstate", storage.getInt("ibbot_userstate", 1) - 1);
    }

    public boolean isInitializedFromCloud() {
        return storage.getBoolean("INITIALIZED_FROM_CLOUD");
    }

    @Override
    public boolean isInitialized() {
        // True when either the local flag or the cloud flag is set. resetInitialization removes
        // both keys, which makes this false again.
        return storage.getBoolean("initialized") || isInitializedFromCloud();
    }

    @Override
    public void setInitialized() {
        storage.putBoolean("initialized", true);
    }

    @Override
    public boolean isNewUser() {
        // Defaults to true, so every user counts as new until clearNewUser writes false.
        return storage.getBoolean("userstate", true);
    }

    @Override
    public void clearNewUser() {
        storage.putBoolean("userstate", false);
    }

    @Override
    public List prevImportedPages() {
        // The list is kept as one string joined by a single separator character. A missing or
        // empty value gives null, not an empty list, so setPrevImportedPages with an empty list
        // later reads back as null. Arrays.asList returns a fixed-size list, so callers cannot add
        // to it or remove from it.
        String prevImportedPages = storage.getString("prev_imported_pages");
        if (StringUtils.isNotEmpty(prevImportedPages)) {
            return Arrays.asList(prevImportedPages.split("\ufffc"));
        }
        return null;
    }

    @Override
    public void setPrevImportedPages(List pages) {
        // null removes the key, which makes prevImportedPages return null. For ["A", "B"] the
        // stored text is "A", the separator, then "B", which splits back into ["A", "B"], as long
        // as no name contains the separator itself.
        if (pages == null) {
            storage.remove("prev_imported_pages");
        } else {
            StringBuilder sb = new StringBuilder();
            for (String page : (List<String>) pages) {
                if (sb.length() != 0) sb.append('\ufffc');
                sb.append(page);
            }
            storage.putString("prev_imported_pages", sb.toString());
        }
    }

    @Override
    public void markWatchlistChanged() {
        // Wall-clock milliseconds, unlike the quotes_dirty mark, which counts from boot through
        // SystemClock.elapsedRealtime.
        storage.putLong("WATCH_LIST_CHANGE_TIMESTAMP", System.currentTimeMillis());
    }

    @Override
    public void saveQuotePages(List pages, Runnable uponCompletionRunnable) {
        saveQuotePages(pages, false, uponCompletionRunnable);
    }

    /**
     * Each element must be a QuotePagePersistentItem, or the cast in the loop throws
     * ClassCastException. The new items come from the copy constructor, and that new list, not the
     * caller's, becomes quotePages.
     */
    public void saveQuotePages(List pages, boolean saveOnUpgrade, Runnable uponCompletionRunnable) {
        Logger2.debug("  UserPersistentStorage.saveQuotePages(saveOnUpgrade=" + saveOnUpgrade + ")... items=" + pages);
        QuoteList pagesCopy = new QuoteList();
        for (QuotePagePersistentItem page : (List<QuotePagePersistentItem>) pages) {
            pagesCopy.add(new QuotePagePersistentItem(page));
        }
        Logger2.debug("   pagesCopy=" + pagesCopy);
        // watchlists and scanners that were dropped from the page list
        List removedWatchlists = BaseUIUtil.filter(this.quotePages, new ObjectFilter() {
            // A watchlist counts as removed when the current in-memory list holds it, the new list
            // does not (equality as defined by QuotePagePersistentItem.equals), and it is not a
            // default watchlist. Default watchlists are therefore never sent for deletion.
            public boolean matches(QuotePagePersistentItem quote) {
                return quote.type() == QuotePageType.WATCHLIST && !pagesCopy.contains(quote) && !quote.isDefaultFlag();
            }

            @Override
            public boolean accept(Object object) {
                return matches((QuotePagePersistentItem) object);
            }
        });
        List removedScanners = BaseUIUtil.filter(this.quotePages, new ObjectFilter() {
            public boolean matches(QuotePagePersistentItem quote) {
                // Scanners are matched the same way as watchlists but without the default-flag
                // exception, so any scanner missing from the new list is deleted.
                return quote.type() == QuotePageType.SCANNER && !pagesCopy.contains(quote);
            }

            @Override
            public boolean accept(Object object) {
                return matches((QuotePagePersistentItem) object);
            }
        });
        List watchlistsToSave = new ArrayList<>();
        List scannersToSave = new ArrayList<>();
        for (QuotePagePersistentItem page : (Iterable<QuotePagePersistentItem>) pagesCopy) {
            // Only pages that are both modified and persistable go to the cloud, and each one is
            // prepared before it is queued. Pages of other types are skipped here but are still
            // serialized into local storage below.
            if (page.isModified() && page.isPersistable()) {
                page.prepareForCloudSave();
                QuotePageType type = page.type();
                if (type == QuotePageType.WATCHLIST) {
                    watchlistsToSave.add(page);
                    continue;
                }
                if (type == QuotePageType.SCANNER) {
                    scannersToSave.add(page);
                }
            }
        }
        // Must come after the loop, which reads each page's modified flag to pick what to upload.
        pagesCopy.resetModified();
        // The cloud saves and deletes are called on the calling thread, before the local write is
        // queued.
        WatchlistToCcpStorageMgr.saveWatchlists(watchlistsToSave, saveOnUpgrade);
        WatchlistToCcpStorageMgr.saveScanners(scannersToSave);
        WatchlistToCcpStorageMgr.deleteWatchlists(removedWatchlists);
        WatchlistToCcpStorageMgr.deleteScanners(removedScanners);
        // The in-memory list is replaced and serialized on the calling thread, so later edits
        // made to it are not overwritten by the background write.
        quotePages = pagesCopy;
        final String toWrite = QuotePagePersistentItem.serializeList(pagesCopy);
        // The worker thread runs the dirty-state check, the write, the change timestamp and the
        // callback, in that order.
        AppWorkerThread.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Logger2.debug("    saveQuotePages().run() toWrite=" + toWrite);
                // This must run before putString below. updateQuotesDirtyState compares the new
                // text with the value still stored under "quotes", and after the write that
                // comparison would always find them equal.
                updateQuotesDirtyState(toWrite, pagesCopy);
                storage.putString("quotes", toWrite);
                markWatchlistChanged();
                // The callback runs on the AppWorkerThread, not on the thread that called
                // saveQuotePages.
                if (uponCompletionRunnable != null) {
                    uponCompletionRunnable.run();
                }
            }
        });
    }

    /**
     * Returns true for an empty list, since no page in it is dirty.
     */
    public final boolean allPagesSynced(List pages) {
        for (QuotePagePersistentItem page : (List<QuotePagePersistentItem>) pages) {
            if (page.isDirty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * There are three cases. If every page is synced, the mark is cleared. If some page is dirty
     * and no mark exists yet, a mark is set only when the new text differs from what is stored, so
     * saving unchanged text does not mark anything. If a mark already exists, it is written again
     * with the current time, which restarts its one-minute expiry.
     */
    public final void updateQuotesDirtyState(String quotes, List pages) {
        if (allPagesSynced(pages)) {
            clearQuotesDirty();
        } else if (!isQuotesDirty(false)) {
            if (!StringUtils.areEqual(quotes, storage.getString("quotes"))) {
                markQuotesDirty();
            }
        } else {
            markQuotesDirty();
        }
    }

    @Override
    public void markQuotesDirty() {
        // The timestamp is milliseconds since boot. isDirtyMarkExpired relies on this to treat
        // marks from before a reboot as expired.
        storage.putLong("quotes_dirty", SystemClock.elapsedRealtime());
    }

    @Override
    public void clearQuotesDirty() {
        storage.remove("quotes_dirty");
    }

    @Override
    public void savePrimaryAllocations(Map allocations) {
        // Passes this user's preferences so the allocation state writes into the same file it was
        // loaded from.
        allocationState.savePrimaryAllocations(getPreferences(), allocations);
    }

    @Override
    public void saveSecondaryAllocations(Map allocations) {
        allocationState.saveSecondaryAllocations(getPreferences(), allocations);
    }

    @Override
    public void setHasImported() {
        storage.putBoolean("has_imported", true);
    }

    @Override
    public QuoteList quotePages() {
        return quotePages;
    }

    @Override
    public void saveQuotePagesIfNeeded(Runnable uponCompletionRunnable) {
        // A save is needed when the list itself is modified or when any single page is modified.
        // The loop stops at the first modified page it finds.
        boolean pageNeedsRefresh = quotePages.isModified();
        if (!pageNeedsRefresh) {
            for (QuotePagePersistentItem quotePagePersistentItem : (Iterable<QuotePagePersistentItem>) quotePages) {
                if (quotePagePersistentItem.isModified()) {
                    pageNeedsRefresh = true;
                    break;
                }
            }
        }

        if (pageNeedsRefresh) {
            // Passes quotePages itself. saveQuotePages copies it and then replaces the field, so
            // after this call quotePages refers to a new list.
            saveQuotePages(quotePages, uponCompletionRunnable);
        } else {
            // When nothing changed, the callback runs at once on the calling thread, while after a
            // save it runs later on the worker thread. Callers must not depend on which thread
            // runs it.
            if (uponCompletionRunnable != null) {
                uponCompletionRunnable.run();
            }
        }
    }

    @Override
    public void setPermissionTimestamp(String timeStamp) {
        storage.putString("permission_timestamp", timeStamp);
    }

    @Override
    public long lastFyiResetTime() {
        return storage.getLong("LAST_FYI_RESET_TIME", 0);
    }

    @Override
    public void setLastFyiResetTime(long lastFYIResetTime) {
        storage.putLong("LAST_FYI_RESET_TIME", lastFYIResetTime);
    }

    @Override
    public String lastActiveFragmentExtra() {
        return storage.getString("LAST_ACTIVE_FRAGMENT_EXTRA");
    }

    @Override
    public void setLastActiveFragmentExtra(String lastActiveFragmentExtra) {
        storage.putString("LAST_ACTIVE_FRAGMENT_EXTRA", lastActiveFragmentExtra);
    }

    @Override
    public Class lastActiveFragment() {
        Class cls = null;
        // The stored value is a class name. It gives null when the key is missing or empty, or
        // when no class of that name can be loaded, for example after the class was renamed.
        // Class.forName also initializes the class it loads.
        String content = storage.getString("LAST_ACTIVE_FRAGMENT");
        try {
            if (!StringUtils.isEmpty(content)) {
                cls = Class.forName(content);
            }
        } catch (ClassNotFoundException e) {
            Logger2.err("last fragment class not matched existing class name!" + content);
        }

        return cls;
    }

    @Override
    public void setLastActiveFragment(Class cls) {
        // cls must not be null: getName() on null throws NullPointerException before anything is
        // written.
        storage.putString("LAST_ACTIVE_FRAGMENT", cls.getName());
    }

    @Override
    public Class lastActiveActivity() {
        Class cls = null;
        // Resolved the same way as lastActiveFragment, including the null result when the key is
        // missing or the class cannot be found.
        String content = storage.getString("LAST_ACTIVE_ACTIVITY");
        try {
            if (!StringUtils.isEmpty(content)) {
                cls = Class.forName(content);
            }
        } catch (ClassNotFoundException e) {
            Logger2.err("last activity class not matched existing class name!" + content);
        }
        return cls;
    }

    @Override
    public void setLastActiveActivity(Class cls) {
        storage.putString("LAST_ACTIVE_ACTIVITY", cls.getName());
    }

    /** Whether the contract details P&L shows percentages (with the average price) rather than amounts. */
    @Override
    public boolean isShowAveragePrice() {
        return storage.getBoolean("SHOW_AVERAGE_PRICE");
    }

    @Override
    public void setShowAveragePrice(boolean show) {
        storage.putBoolean("SHOW_AVERAGE_PRICE", show);
    }

    @Override
    public void setWatchlistRegionDefaultsImported(boolean wasImported) {
        storage.putBoolean("WATCHLIST_REGION_DEFAULTS_IMPORTED", wasImported);
    }

    @Override
    public void setWatchlistReservedIdsImported(boolean value) {
        storage.putBoolean("WATCHLIST_RESERVED_IDS_IMPORTED", value);
    }

    @Override
    public boolean showCancelledOrders() {
        return storage.getBoolean("SHOW_CANCELLED_ORDERS_ON_ORDERS_SCREEN", true);
    }

    @Override
    public boolean showFilledOrders() {
        return storage.getBoolean("SHOW_FILLED_ORDERS_ON_ORDERS_SCREEN", true);
    }

    @Override
    public void setShowFilledOrders(boolean value) {
        storage.putBoolean("SHOW_FILLED_ORDERS_ON_ORDERS_SCREEN", value);
    }

    @Override
    public void setShowCancelledOrders(boolean value) {
        storage.putBoolean("SHOW_CANCELLED_ORDERS_ON_ORDERS_SCREEN", value);
    }

    /** The trade details screen shows its order actions; expanded until the user folds them. */
    @Override
    public boolean tradeOrderDetailsExpanded() {
        return storage.getBoolean("TRADE_ORDER_DETAILS_EXPANDED", true);
    }

    @Override
    public void tradeOrderDetailsExpanded(boolean expanded) {
        storage.putBoolean("TRADE_ORDER_DETAILS_EXPANDED", expanded);
    }

    @Override
    public boolean watchlistReservedIdsImported() {
        return storage.getBoolean("WATCHLIST_RESERVED_IDS_IMPORTED", false);
    }

    @Override
    public boolean watchlistRegionDefaultsImported() {
        return storage.getBoolean("WATCHLIST_REGION_DEFAULTS_IMPORTED", false);
    }

    @Override
    public boolean isSearchFilterSelected(SecType type) {
        // Checks the in-memory list, not the stored string, so it reflects any setSearchFilter
        // call at once.
        return searchFilters.contains(type);
    }

    @Override
    public void setSearchFilter(SecType type, boolean selected) {
        // The two checks keep the list free of duplicates. The stored string is rewritten on every
        // call, even when the list did not change.
        if (selected && !searchFilters.contains(type)) {
            searchFilters.add(type);
        }

        if (!selected && searchFilters.contains(type)) {
            searchFilters.remove(type);
        }

        storage.putString("SEARCH_FILTER", SecType.joinTypes(searchFilters));
    }

    @Override
    public void setScannerFilters(String key, String filtersString) {
        // The key is appended with no separator: the key "abc" is stored as "SCANNER_FILTERSabc".
        storage.putString("SCANNER_FILTERS" + key, filtersString);
    }

    @Override
    public String scannerFilters(String key) {
        return storage.getString("SCANNER_FILTERS" + key);
    }

    @Override
    public void setLastReadBulletin(BulletinId bulletinId) {
        // The bulletin must not be null, since serialize() is called on it before anything is
        // written. The stored string is written before the field changes.
        String val = bulletinId.serialize();
        storage.putString("LAST_READ_BULLETIN_ID", val);
        lastReadBulletin = bulletinId;
    }

    @Override
    public BulletinId lastReadBulletin() {
        return lastReadBulletin;
    }

    @Override
    public boolean isUserStorage() {
        return true;
    }

    @Override
    public String bottomMenuId() {
        return storage.getString("BOTTOM_MENU_ID");
    }

    @Override
    public void setBottomMenuId(String launchpadId) {
        storage.putString("BOTTOM_MENU_ID", launchpadId);
    }

    @Override
    public void setDeleteCloudFile(boolean allow) {
        storage.putBoolean("delete_cloud_file", allow);
    }

    @Override
    public boolean deleteCloudFile() {
        return storage.getBoolean("delete_cloud_file");
    }

    @Override
    public void setShowExchangeCodes(boolean showCodes) {
        // The setting is stored inverted: showing codes writes HIDE_EXCHANGE_CODES = false.
        storage.putBoolean("HIDE_EXCHANGE_CODES", !showCodes);
    }

    @Override
    public boolean showExchangeCodes() {
        // Codes show only when the subscription allows them and the user has not hidden them. A
        // missing key counts as not hidden.
        return ConnectionController.getInstance().getSubscriptionManager().allowsExchangeCodes() && !storage.getBoolean("HIDE_EXCHANGE_CODES", false);
    }

    @Override
    public boolean paperAccountNoLongerPreviewAccepted() {
        return storage.getBoolean("PAPER_ACCOUNT_NO_LONGER_PREVIEW_ACCEPTED", false);
    }

    @Override
    public void setPaperAccountNoLongerPreviewAccepted(boolean value) {
        storage.putBoolean("PAPER_ACCOUNT_NO_LONGER_PREVIEW_ACCEPTED", value);
    }

    @Override
    public String searchFilterString() {
        // Only a null value (the key never written) falls back to the joined secondary types. An
        // empty stored string is returned as is, which stands for no types selected.
        String filtersString = storage.getString("SEARCH_FILTER");
        if (filtersString == null) {
            filtersString = SecType.joinTypes(SecType.getSecondaryTypes());
        }
        return filtersString;
    }

    @Override
    public void setOptionsToolsOpened(boolean value) {
        storage.putBoolean("OPTIONS_TOOLS_OPENED", value);
    }

    @Override
    public boolean optionsToolsOpened() {
        return storage.getBoolean("OPTIONS_TOOLS_OPENED", false);
    }

    @Override
    public boolean shownWatchlistImport() {
        return storage.getBoolean("SHOWN_WATCHLIST_IMPORT", false);
    }

    @Override
    public void setShownWatchlistImport(boolean value) {
        storage.putBoolean("SHOWN_WATCHLIST_IMPORT", value);
    }

    @Override
    public Long webMessagesMuteTime() {
        // Uses contains rather than a default value, so that "never muted" comes back as null
        // instead of a made-up time.
        if (storage.contains("WEB_MSG_MUTE_TIME")) {
            return new Long(storage.getLong("WEB_MSG_MUTE_TIME"));
        } else {
            return null;
        }
    }

    @Override
    public void setWebMessagesMuteTime() {
        storage.putLong("WEB_MSG_MUTE_TIME", System.currentTimeMillis());
    }

    @Override
    public boolean allowAutoDelayed() {
        return storage.getBoolean("allow_auto_delayed");
    }

    @Override
    public void setAllowAutoDelayed(boolean value) {
        storage.putBoolean("allow_auto_delayed", value);
    }

    // Returns the stored index once and removes it
    @Override
    public int consumeOptionExerciseSelectedFilterIndex() {
        // The value can be read once only. For example, after setOptionFilterIndex(2), the first
        // call returns 2 and removes the key, and the next call returns -1.
        if (storage.hasKey("OPTION_EXERCISE_SELECTED_FILTER_INDEX")) {
            int index = storage.getInt("OPTION_EXERCISE_SELECTED_FILTER_INDEX");
            storage.remove("OPTION_EXERCISE_SELECTED_FILTER_INDEX");
            return index;
        } else {
            return -1;
        }
    }

    @Override
    public void setOptionFilterIndex(int index) {
        storage.putInt("OPTION_EXERCISE_SELECTED_FILTER_INDEX", index);
    }

    @Override
    public int optionExerciseExpiringInDays() {
        // Ten days when the user never chose a value.
        return storage.getInt("OPTION_EXERCISE_EXPIRING_IN_DAYS", 10);
    }

    @Override
    public void setOptionExerciseExpiringInDays(int days) {
        storage.putInt("OPTION_EXERCISE_EXPIRING_IN_DAYS", days);
    }

    @Override
    public String optionExerciseSelectedFilterId() {
        // Falls back to the id of the default option filter when nothing is stored.
        return storage.getString("OPTION_EXERCISE_SELECTED_FILTER_ID", OptionFilter.Companion.defaultFilter().getId());
    }

    @Override
    public void setOptionExerciseSelectedFilterId(String id) {
        storage.putString("OPTION_EXERCISE_SELECTED_FILTER_ID", id);
    }

    @Override
    public void setTradeActionsExpanded(boolean value) {
        storage.putBoolean("TRADE_ACTIONS_EXPANDED", value);
    }

    @Override
    public boolean tradeActionsExpanded() {
        return storage.getBoolean("TRADE_ACTIONS_EXPANDED", true);
    }

    @Override
    public void setOrdAnyMdSeen(boolean value) {
        storage.putBoolean("ORDANYMD_SEEN", value);
    }

    @Override
    public boolean ordAnyMdSeen() {
        return storage.getBoolean("ORDANYMD_SEEN", false);
    }

    @Override
    public boolean isOrdAnyMdRevokeShown() {
        return storage.getBoolean("ORDANYMD_REVOKE_SHOWN", false);
    }

    @Override
    public void setReady(boolean ready) {
        m_userReady = ready;
    }

    @Override
    public void setWatchlistImportFromLibrary(boolean value) {
        storage.putBoolean("WATCHLIST_IMPORT_FROM_LIBRARY", value);
    }

    @Override
    public String watchlistMigrateSource() {
        return storage.getString("watchlist_migrate_source");
    }

    @Override
    public void setSaveWatchlistToCloud(boolean save) {
        storage.putBoolean("save_watchlist_to_cloud", save);
    }

    @Override
    public boolean saveWatchlistToCloud() {
        return storage.getBoolean("save_watchlist_to_cloud", true);
    }

    @Override
    public String orderLastUsedAllocation() {
        return storage.getString("ORDER_LAST_USED_ALLOCATION");
    }

    @Override
    public void setOrderLastUsedAllocation(String order) {
        storage.putString("ORDER_LAST_USED_ALLOCATION", order);
    }

    @Override
    public String allocationGroupsSecondaryExpandState() {
        return storage.getString("ALLOCATION_GROUPS_SECONDARY_EXPAND_STATE");
    }

    @Override
    public void setAllocationGroupsSecondaryExpandState(String order) {
        storage.putString("ALLOCATION_GROUPS_SECONDARY_EXPAND_STATE", StringUtils.notNull(order));
    }

    @Override
    public String allocationGroupsExpandState() {
        return storage.getString("ALLOCATION_GROUPS_EXPAND_STATE");
    }

    @Override
    public void setAllocationGroupsExpandState(String order) {
        storage.putString("ALLOCATION_GROUPS_EXPAND_STATE", StringUtils.notNull(order));
    }

    @Override
    public void setCloudScanners(String value) {
        storage.putString("cloud_scanners", value);
    }

    @Override
    public String cloudScanners() {
        // A missing or empty value both give null, so callers only need to test for null.
        String val = storage.getString("cloud_scanners", "");
        return StringUtils.isEmpty(val) ? null : val;
    }

    @Override
    public boolean fenleMexMigrateDone() {
        return storage.getBoolean("ccp_cloud_migrate_done", false);
    }

    @Override
    public void setFenleMexMigrateDone(boolean value) {
        storage.putBoolean("ccp_cloud_migrate_done", value);
    }

    @Override
    public void setBottomHelpPopupShown(boolean value) {
        storage.putBoolean("BOTTOM_HELP_POPUP_SHOWN", value);
    }

    @Override
    public boolean bottomHelpPopupShown() {
        return storage.getBoolean("BOTTOM_HELP_POPUP_SHOWN", false);
    }

    @Override
    public void setBottomMenuEdited(boolean value) {
        storage.putBoolean("BOTTOM_MENU_EDITED", value);
    }

    @Override
    public boolean bottomMenuEdited() {
        return storage.getBoolean("BOTTOM_MENU_EDITED", false);
    }

    @Override
    public void setBottomMenuHasTransactions(boolean value) {
        storage.putBoolean("BOTTOM_MENU_HAS_TRANSACTIONS", value);
    }

    @Override
    public boolean bottomMenuHasTransactions() {
        return storage.getBoolean("BOTTOM_MENU_HAS_TRANSACTIONS", false);
    }

    @Override
    public void setDispensableCdSections(LinkedHashSet dispensible) {
        cdSections.setDispensable(dispensible);
    }

    @Override
    public void setOrderedCdSections(LinkedHashSet order) {
        cdSections.setOrder(order);
    }

    @Override
    public LinkedHashSet orderedCdSections() {
        return cdSections.getOrder();
    }

    @Override
    public LinkedHashSet dispensableCdSections() {
        return cdSections.getDispensable();
    }

    @Override
    public Map cdSectionsMapping() {
        // A loaded mapping keys its sections by id (AppSettings.toString()); callers get the sections, in order.
        Map<AppSettings, Boolean> sections = new java.util.LinkedHashMap<>();
        // Values count as true only when they are Boolean.TRUE, so null, or a string such as
        // "true", becomes false.
        for (Object o : cdSections.getMapping().entrySet()) {
            Map.Entry e = (Map.Entry) o;
            // Keys that are already AppSettings are used as they are. Other keys are turned into
            // ids with String.valueOf, and entries whose id AppSettings.fromId cannot match (null)
            // are dropped.
            AppSettings section = e.getKey() instanceof AppSettings ? (AppSettings) e.getKey() : AppSettings.fromId(String.valueOf(e.getKey()));
            if (section != null) {
                sections.put(section, Boolean.TRUE.equals(e.getValue()));
            }
        }
        return sections;
    }

    @Override
    public void setQuoteDetailsShowPnlPercent(boolean value) {
        storage.putBoolean("QUOTE_DETAILS_SHOW_PNL_PERC", value);
    }

    @Override
    public boolean quoteDetailsShowPnlPercent() {
        return storage.getBoolean("QUOTE_DETAILS_SHOW_PNL_PERC");
    }

    @Override
    public String quoteDetailsTabs() {
        return storage.getString("QUOTE_DETAILS_TABS");
    }

    @Override
    public void setQuoteDetailsTabs(String json) {
        storage.putString("QUOTE_DETAILS_TABS", json);
    }

    @Override
    public void setShownImpactWatchlistNotification(boolean value) {
        storage.putBoolean("SHOWN_IMPACT_WATCHLIST_NOTIFICATION", value);
    }

    @Override
    public boolean shownImpactWatchlistNotification() {
        // Defaults to true, so the notification reads as already shown until something writes
        // false.
        return storage.getBoolean("SHOWN_IMPACT_WATCHLIST_NOTIFICATION", true);
    }

    @Override
    public void setSimplifiedOrderEntry(boolean value) {
        storage.putBoolean("SIMPLIFIED_ORDER_ENTRY_MODE", value);
    }

    @Override
    public boolean isSimplifiedOrderEntry() {
        return storage.getBoolean("SIMPLIFIED_ORDER_ENTRY_MODE", false);
    }

    @Override
    public String news2DefaultLanguage() {
        return storage.getString("NEWS2_DEFAULT_LANGUAGE");
    }

    @Override
    public void setNews2DefaultLanguage(String language) {
        storage.putString("NEWS2_DEFAULT_LANGUAGE", language);
    }

    @Override
    public void setImpactOrderEntryPricePanelExpanded(boolean value) {
        storage.putBoolean("IMPACT_ORDER_ENTRY_PRICE_PANEL_EXPANDED", value);
    }

    @Override
    public boolean impactOrderEntryPricePanelExpanded() {
        return storage.getBoolean("IMPACT_ORDER_ENTRY_PRICE_PANEL_EXPANDED", true);
    }

    @Override
    public void setCd4MktDataPanelExpanded(boolean value) {
        storage.putBoolean("CD4_MKT_DATA_PANEL_EXPANDED", value);
    }

    @Override
    public boolean cd4MktDataPanelExpanded() {
        return storage.getBoolean("CD4_MKT_DATA_PANEL_EXPANDED", false);
    }

    @Override
    public void setCd4UnderlyingTabSelected(boolean value) {
        storage.putBoolean("CD4_MKT_DATA_PANEL_UNDER_LYING_TAB_SELECTED", value);
    }

    @Override
    public boolean cd4UnderlyingTabSelected() {
        return storage.getBoolean("CD4_MKT_DATA_PANEL_UNDER_LYING_TAB_SELECTED", false);
    }

    @Override
    public void setTradingPermissionOptionsTapped(boolean value) {
        storage.putBoolean("TRADING_PERMISSION_OPTIONS_TAPPED", value);
    }

    @Override
    public boolean tradingPermissionOptionsTapped() {
        return storage.getBoolean("TRADING_PERMISSION_OPTIONS_TAPPED", false);
    }

    @Override
    public boolean displayCashRows() {
        return storage.getBoolean("display_cash_rows", true);
    }

    @Override
    public void setDisplayCashRows(boolean show) {
        storage.putBoolean("display_cash_rows", show);
    }

    public void saveFyiIntro(List pages) {
        // Descriptors are applied on the calling thread, but the JSON is built on the worker
        // thread. The stored text is whatever fyiIntro holds when the task runs, which can include
        // changes made after this call.
        fyiIntro.saveDescriptors(pages);
        AppWorkerThread.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String res = fyiIntro.toJson();
                Logger2.debug("Saving saveFYIIntro: " + res);
                storage.putString("FYI_INTRO_STORAGE_ID_2", res);
            }
        });
    }

    public void setFyiIntro(List pages) {
        // Changes memory only. Nothing is written until saveFyiIntro runs.
        fyiIntro.applyDescriptors(pages);
    }

    @Override
    public void saveMessages() {
        // Serializes and writes synchronously on the calling thread, unlike the quote page, FYI
        // intro and CD section saves.
        String val = messages.serialize();
        storage.putString("messages", val);
    }

    public final void initMessages() {
        String messagesStr = storage.getString("messages");
        if (StringUtils.isNotEmpty(messagesStr)) {
            messages.load(messagesStr);
        }
    }

    @Override
    public void setShownHomePage(boolean value) {
        storage.putBoolean("SHOWN_HOME_PAGE", value);
    }

    @Override
    public boolean shownHomePage() {
        return storage.getBoolean("SHOWN_HOME_PAGE", false);
    }

    @Override
    public void setPortfolioRibbonDropdownOpened(boolean opened) {
        storage.putBoolean("PORTFOLIO_RIBBON_DROPDOWN_OPENED", opened);
    }

    @Override
    public boolean portfolioRibbonDropdownOpened() {
        return storage.getBoolean("PORTFOLIO_RIBBON_DROPDOWN_OPENED", false);
    }

    @Override
    public MessageHolder getMessages() {
        return messages;
    }

    @Override
    public void setLaunchpadType(String launchpadType) {
        // Uses the lowercase key "bottom_menu_id", which is separate from the "BOTTOM_MENU_ID" key
        // behind bottomMenuId; each of the two values is stored on its own.
        storage.putString("bottom_menu_id", launchpadType);
    }

    @Override
    public String launchpadType() {
        return storage.getString("bottom_menu_id");
    }

    @Override
    public void clearMessages() {
        // Clears the in-memory messages and then writes the now empty holder, so the stored copy
        // matches.
        messages.clear();
        saveMessages();
    }

    @Override
    public String permissionTimestamp() {
        return storage.getString("permission_timestamp");
    }

    @Override
    public boolean hasOptionPermission() {
        return storage.getBoolean("has_option_permission", true);
    }

    @Override
    public void setHasOptionPermission(boolean has) {
        storage.putBoolean("has_option_permission", has);
    }

    @Override
    public void setUserAccessRightsData(String jsonArray) {
        storage.putString("USER_ACCESS_RIGHTS_DATA", jsonArray);
    }

    @Override
    public String userAccessRightsData() {
        return storage.getString("USER_ACCESS_RIGHTS_DATA");
    }

    @Override
    public void setBottomMenuHintCounter(int num) {
        storage.putInt("BOTTOM_MENU_HINT_COUNTER", num);
    }

    @Override
    public int bottomMenuHintCounter() {
        return storage.getInt("BOTTOM_MENU_HINT_COUNTER", 0);
    }

    @Override
    public boolean hasImported() {
        return storage.getBoolean("has_imported");
    }

    @Override
    public void saveLayouts() {
        // An empty serialization leaves the stored layouts as they were. This is why clearLayouts
        // removes the key itself instead of relying on a later save.
        String val = TableLayoutRegistry.getInstance().serialize();
        if (StringUtils.isNotEmpty(val)) {
            storage.putString("layouts", val);
        }
    }

    public void initLayouts() {
        // The registry is static and shared, so it is cleared before restoring. Otherwise layouts
        // loaded for an earlier user would remain.
        TableLayoutRegistry.clearAll();
        String val = storage.getString("layouts");
        if (!StringUtils.isEmpty(val)) {
            TableLayoutRegistry.restoreLayouts(val);
        }
    }

    @Override
    public void resetInitialization() {
        // After this, isInitialized returns false and the stored pages and page index are gone.
        // The in-memory quotePages list is left as it is.
        storage.remove("INITIALIZED_FROM_CLOUD");
        storage.remove("initialized");
        storage.remove("quotes");
        storage.remove("quote_page_index");
    }

    @Override
    public boolean recurringTransactions() {
        return storage.getBoolean("RECURRING_TRANSACTIONS", false);
    }

    @Override
    public void setRecurringTransactions(boolean value) {
        storage.putBoolean("RECURRING_TRANSACTIONS", value);
    }

    @Override
    public boolean recurringInvestment() {
        return storage.getBoolean("RECURRING_INVESTMENT", false);
    }

    @Override
    public void setRecurringInvestment(boolean value) {
        storage.putBoolean("RECURRING_INVESTMENT", value);
    }


    @Override
    public void setCdSectionsMapping(Map mapping) {
        // The mapping changes in memory first, and then a write of all CD sections is queued on
        // the worker thread.
        cdSections.setMapping(mapping);
        saveCdSections();
    }

    @Override
    public void saveCdSections() {
        // The serialization runs inside the task, so it captures cdSections as they are when the
        // worker thread gets to it.
        AppWorkerThread.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String val = cdSections.serialize();
                storage.putString("ORDERED_CD_SECTIONS", val);
            }
        });
    }

    public final void initOrderedCdSections() {
        String str = storage.getString("ORDERED_CD_SECTIONS");
        if (!StringUtils.isEmpty(str)) {
            // When the key is missing or empty, cdSections keeps its freshly built defaults.
            cdSections.load(str);
        }
    }

    public final void initNavExpansions() {
        String str = storage.getString("nav_expansions");
        if (StringUtils.isNotEmpty(str)) {
            navExpansions.load(str);
        }
    }

    @Override
    public void setPushNotificationsEnabled(boolean value) {
        storage.putBoolean("push_notifications_enabled", value);
    }

    @Override
    public boolean pushNotificationsEnabled() {
        return storage.getBoolean("push_notifications_enabled", true);
    }

    @Override
    public void saveManageableItemConfig(String type, ManageableItemConfig config) {
        // The type string is used as the preference key with no prefix. A config for "orders"
        // lands under the key "orders", in the same namespace as every other key in this file.
        storage.putString(type, ItemsModel.serialize(config));
    }

    @Override
    public long lastShownToastPendingTasks() {
        // -1 stands for "never shown", which is distinct from any real timestamp.
        return storage.getLong("LAST_SHOWN_TOAST_PENDING_TASKS", -1);
    }

    @Override
    public void setLastShownToastPendingTasks(long value) {
        storage.putLong("LAST_SHOWN_TOAST_PENDING_TASKS", value);
    }

    @Override
    public void setLastShownCqeLoginMessages(long time) {
        storage.putLong("LAST_SHOWN_CQE_LOGIN_MESSAGES", time);
    }

    @Override
    public long lastShownCqeLoginMessages() {
        return storage.getLong("LAST_SHOWN_CQE_LOGIN_MESSAGES", -1);
    }

    @Override
    public void setLastSuccessCqePortalPendingTasks(long time) {
        storage.putLong("LAST_SUCCESS_CQE_PORTAL_PENDING_TASKS", time);
    }

    @Override
    public long lastSuccessCqePortalPendingTasks() {
        return storage.getLong("LAST_SUCCESS_CQE_PORTAL_PENDING_TASKS", -1);
    }

    @Override
    public ManageableItemConfig manageableItemConfig(String type) {
        String configString = storage.getString(type);
        // Gives null when nothing is stored under the type. Otherwise ItemsModel rebuilds the
        // config from its stored string.
        return (configString == null) ? null : ItemsModel.deserialize(configString);
    }

    @Override
    public boolean isPrivacyModeSnackbarMuted() {
        return storage.getBoolean("PRIVACY_MODE_SNACKBAR_MUTED", false);
    }

    @Override
    public void setPrivacyModeSnackbarMuted(boolean mute) {
        storage.putBoolean("PRIVACY_MODE_SNACKBAR_MUTED", mute);
    }

    public final void savePortfolioPages(StringBuilder sb) {
        // Writes the builder's text as it stands. An empty builder stores an empty string, which
        // portfolioPages reads as no pages.
        storage.putString("PORTFOLIO_PAGES", sb.toString());
    }

    /**
     * The stored format is "id:flag" entries joined by commas. "P1:true,P2:false" becomes the
     * pairs (P1, true) and (P2, false). The stream is lazy, so each entry is parsed only as it is
     * consumed. A missing or empty value gives an empty stream.
     */
    @Override
    public Stream portfolioPages() {
        final String content = storage.getString("PORTFOLIO_PAGES");
        return StringUtils.isEmpty(content)
                ? Stream.empty()
                : Arrays.stream(content.split(","))
                        .map(pageEntry -> parsePortfolioPage(pageEntry));
    }

    /**
     * Each pair becomes "first:second", and reduce joins the parts with commas. With no identity
     * value, an empty stream yields an empty Optional, so nothing is written and the previously
     * stored pages stay.
     */
    @Override
    public void setPortfolioPages(Stream portfolioPages) {
        ((Stream<Pair>) portfolioPages).map(
                portfolioPage -> formatPortfolioPage(portfolioPage)
        ).reduce(
                (portfolioPageStrBuilder, nextPastePageStrBuilder) -> appendPortfolioPage(portfolioPageStrBuilder, nextPastePageStrBuilder)
        ).ifPresent(
                portfolioPageStrBuilder -> savePortfolioPages(portfolioPageStrBuilder)
        );
    }

    public static StringBuilder formatPortfolioPage(Pair portfolioPage) {
        // first must be a String or the cast fails. second is appended through its string form, so
        // Boolean.TRUE becomes "true".
        return new StringBuilder().append((String)portfolioPage.first).append(":").append(portfolioPage.second);
    }

    public static StringBuilder appendPortfolioPage(StringBuilder portfolioPageStrBuilder, StringBuilder nextPastePageStrBuilder) {
        // Changes and returns the left-hand builder. In a sequential reduce this builds up one
        // string: "P1:true" followed by "P2:false" gives "P1:true,P2:false".
        portfolioPageStrBuilder.append(",");
        portfolioPageStrBuilder.append(nextPastePageStrBuilder);
        return portfolioPageStrBuilder;
    }

    public static Pair parsePortfolioPage(String pageEntry) {
        // Only the first two parts are used. A flag other than "true" (ignoring case) parses as
        // false, and an entry with no ':' throws ArrayIndexOutOfBoundsException when
        // pageEntries[1] is read.
        String[] pageEntries = pageEntry.split(":");
        return new Pair<>(pageEntries[0], Boolean.valueOf(pageEntries[1]));
    }

    public static void applyTimeZone() {
        final AppPersistentStore appStorage = SharedPersistentStorage.getInstance();
        // Acts only when a user store exists and the shared store has no last login. The value
        // stored under TIME_ZONE is then used as the name of the shared-store key to remove, not
        // as a time zone.
        if (instance != null && StringUtils.isEmpty(appStorage.getLastLogin())) {
            final PreferencesWrapper perUserSettings = instance.storage;
            appStorage.remove(perUserSettings.getString("TIME_ZONE"));
        }
    }

    public static PersistentStorage getInstance() {
        return instance;
    }

    public static UserPersistentStorage instance() {
        return instance;
    }

    public static PersistentStorage getCurrent() {
        return instance;
    }

    @Override
    public void setPermissionInfoUser(String user) {
        storage.putString("PERMISSION_INFO_USER", user);
    }

    @Override
    public String getPermissionInfoUser() {
        return storage.getString("PERMISSION_INFO_USER");
    }

    @Override
    public void setPermissionInfoAgreed(Boolean agreed) {
        // A null Boolean counts as not agreed.
        storage.putBoolean("PERMISSION_INFO_AGREED", agreed != null && agreed);
    }

    @Override
    public void setVersion(int version) {
        // The version number is stored as the quote page index, so setVersion and
        // setQuotePageIndex write the same key.
        setQuotePageIndex(version);
    }

    @Override
    public void setLastActivityClass(Class activityClass) {
        setLastActiveActivity(activityClass);
    }

    @Override
    public Class lastActivityClass() {
        return lastActiveActivity();
    }

    @Override
    public Class lastFragmentClass() {
        return lastActiveFragment();
    }

    @Override
    public void setFeedbackShown(boolean shown) {
        storage.putBoolean("FEEDBACK_SHOWN", shown);
    }

    @Override
    public boolean isFeedbackShown() {
        return storage.getBoolean("FEEDBACK_SHOWN", false);
    }

    @Override
    public boolean isScannersFooterClosed() {
        return storage.getBoolean("SCANNERS_FOOTER_CLOSED", false);
    }

    @Override
    public void setScannersFooterClosed(boolean closed) {
        storage.putBoolean("SCANNERS_FOOTER_CLOSED", closed);
    }

    @Override
    public String getScannersData() {
        return cloudScanners();
    }

    @Override
    public void putScannersData(String json) {
        setCloudScanners(json);
    }

    @Override
    public List getSelectedWatchlists() {
        return prevImportedPages();
    }

    @Override
    public boolean isSyncDisabled() {
        return !saveWatchlistToCloud();
    }

    /** The names of the watchlists chosen to sync (the sync screen's SaveMergeTask), which getSelectedWatchlists gives. */
    @Override
    public void saveQuotePages(List pageNames) {
        // Only the stored list of names changes. quotePages and the cloud are left alone, unlike
        // the two- and three-argument saveQuotePages.
        setPrevImportedPages(pageNames);
    }

    @Override
    public String getBottomMenuItems() {
        return bottomMenuId();
    }

    @Override
    public void setBottomMenuItems(String items) {
        setBottomMenuId(items);
    }

    @Override
    public boolean getOrdersTradesVisible() {
        return bottomMenuHasTransactions();
    }

    @Override
    public void setOrdersTradesVisible(boolean visible) {
        setBottomMenuHasTransactions(visible);
    }

    @Override
    public boolean isOpenInRoot() {
        // Reads the same bottom-menu transactions flag that getOrdersTradesVisible returns.
        return bottomMenuHasTransactions();
    }

    @Override
    public String getPendingItems() {
        return storage.getString("BOTTOM_MENU_PENDING_ITEMS");
    }

    @Override
    public void setPendingItems(String items) {
        storage.putString("BOTTOM_MENU_PENDING_ITEMS", items);
    }

    @Override
    public boolean isBottomHintShown() {
        return bottomHelpPopupShown();
    }

    @Override
    public void setBottomHintShown(boolean shown) {
        setBottomHelpPopupShown(shown);
    }

    @Override
    public int getBottomHintCount() {
        return bottomMenuHintCounter();
    }

    @Override
    public void setBottomHintCount(int count) {
        setBottomMenuHintCounter(count);
    }

    @Override
    public void saveCdTabs(String codes) {
        storage.putString("CD4_TABS", codes);
    }

    @Override
    public String cdTabs() {
        return storage.getString("CD4_TABS");
    }

    @Override
    public Map getStringMap() {
        // Returns the live map, not a copy. Writes through it go straight into this user's
        // preferences.
        return m_stringMap;
    }

    /** Writes through to the preferences, under a prefix of its own. */
    private final Map<String, String> m_stringMap = new java.util.AbstractMap<String, String>() {
        // Keeps these entries apart from the other keys in the file: the key "abc" is stored as
        // "STRING_MAP_abc".
        private static final String PREFIX = "STRING_MAP_";

        @Override
        public String get(Object key) {
            // A key that was never put gives whatever the wrapper returns for a missing string.
            return storage.getString(PREFIX + key);
        }

        @Override
        public String put(String key, String value) {
            // Reads the old value before writing, so the return value follows the Map.put contract
            // of returning the previous value.
            String old = get(key);
            storage.putString(PREFIX + key, value);
            return old;
        }

        @Override
        public Set<Entry<String, String>> entrySet() {
            // Builds a snapshot on every call. AbstractMap carries out containsKey, size and
            // remove through entrySet, so they see only String values under the prefix, and a
            // remove through this map changes only the snapshot, never the preferences.
            Map<String, String> copy = new java.util.LinkedHashMap<>();
            for (Map.Entry<String, ?> e : storage.prefs.getAll().entrySet()) {
                if (e.getKey().startsWith(PREFIX) && e.getValue() instanceof String) {
                    copy.put(e.getKey().substring(PREFIX.length()), (String) e.getValue());
                }
            }
            return copy.entrySet();
        }
    };

    @Override
    public Class getLastActiveActivity() {
        return lastActiveActivity();
    }

    @Override
    public Class getLastActiveRootFragment() {
        return lastActiveFragment();
    }

    @Override
    public String getLastActiveFragment() {
        return lastActiveFragmentExtra();
    }

    @Override
    public Class getLastFragmentClass() {
        return lastActiveFragment();
    }

    @Override
    public void setLastFragmentClass(Class fragmentClass) {
        setLastActiveFragment(fragmentClass);
    }

    @Override
    public void setLastFragmentExtras(String extras) {
        setLastActiveFragmentExtra(extras);
    }

    @Override
    public boolean restoreLastActivity() {
        return lastActiveActivity() != null;
    }

    @Override
    public void setHomePageShown(boolean shown) {
        setShownHomePage(shown);
    }

    @Override
    public void setFeedbackFromMenu(boolean fromMenu) {
        storage.putBoolean("FEEDBACK_FROM_MENU", fromMenu);
    }

    @Override
    public void setPendingTasksShownTime(long time) {
        setLastShownToastPendingTasks(time);
    }

    /**
     * Declares the checked exception for callers, although requireInstance throws it without
     * declaring it.
     */
    public static PersistentStorage getRequiredInstance() throws NoUserPersistentStorageException {
        return requireInstance();
    }

    /**
     * Each item must be a PersistentItem. The separator goes only between items: two items
     * serializing to "a" and "b" with "," give "a,b", and an empty list gives "".
     */
    public static String joinItems(List items, String separator) {
        StringBuilder builder = new StringBuilder();
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(((PersistentItem) iterator.next()).serialize());
        }
        return builder.toString();
    }

    public static void init(String accountId, Context context) {
        // A non-empty account id always builds a new store, even when one exists; the existing one
        // is only logged and then replaced. An empty or null id resets the instance instead.
        if (StringUtils.isNotEmpty(accountId)) {
            if (instance != null) {
                Logger2.err("User persistent storage is already initialized!");
            }
            instance = new UserPersistentStorage(accountId, context);
            Logger2.log("SharedPersistentStorage.init(): " + instance, true);
        } else {
            resetInstance();
        }

        // Runs on both branches. It reads instance.storage only when instance is set.
        applyTimeZone();

        // Refers to the same object as instance, typed as the interface. It is null when the reset
        // branch above ran.
        final PersistentStorage persistentStorage = getInstance();
        if (instance != null) {
            // A new user is always switched to simplified order entry, and the log line is written
            // only on a secure device. For an existing user the stored choice is kept and only
            // logged.
            if (instance.isNewUser()) {
                if (MacAddressProvider.getInstance().isSecure()) {
                    Logger2.log("UserPersistentStorage.init: new user, forced \"Order Entry Simplified view to ON\"", true);
                }

                instance.setSimplifiedOrderEntry(true);
            } else if (MacAddressProvider.getInstance().isSecure()) {
                final String message = String.format(
                        "UserPersistentStorage.init: \"%s\"",
                        persistentStorage.isSimplifiedOrderEntry() ? "Order Entry Simplified view" : "Order Entry Complex View"
                );
                Logger2.log(message, true);
            }
        }

        // Runs on both branches, after the user store has been set up or cleared.
        FeaturesHelper.update();
    }

    public static void resetInstance() {
        Logger2.log("User persistent storage reset! " + instance, true);
        // The counter cache is cleared along with the instance, so counters of the previous user
        // are not kept in memory.
        CounterMgr.clearCache();
        instance = null;
    }

    public static UserPersistentStorage requireInstance() {
        UserPersistentStorage current = instance;
        // The field is read once into a local, so the null check and the return use the same value
        // even if another thread resets the instance in between. The checked exception is thrown
        // without being declared, by way of sneakyThrow.
        if (current == null)
            throw sneakyThrow(new NoUserPersistentStorageException());
        return current;
    }

    public static UserPersistentStorage currentInstance() {
        return instance;
    }

    @Override
    public JSONObject getAbFeaturesCache() {
        // Gives null when the key is missing or empty, or when the stored text is not valid JSON;
        // in that last case the stack trace is printed.
        JSONObject result = null;
        try {
            String jsonStr = storage.getString("AB_FEATURES_CACHE");
            if (StringUtils.isNotEmpty(jsonStr)) {
                result = new JSONObject(jsonStr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void setAbFeaturesCache(JSONObject featuresCache) {
        // null removes the cache key instead of storing the text "null".
        if (featuresCache != null) {
            storage.putString("AB_FEATURES_CACHE", featuresCache.toString());
        } else {
            storage.remove("AB_FEATURES_CACHE");
        }
    }

    public boolean hasKey(String key) {
        // A null or empty key gives false without touching the preferences.
        return StringUtils.isNotEmpty(key) && storage.hasKey(key);
    }

    @Override
    public void setScannerMessageSeen(boolean seen) {
        storage.putBoolean("SCANNER_MSG_SEEN", seen);
    }

    public void removeKeyIfPresent(String key) {
        if (hasKey(key)) {
            storage.remove(key);
        }
    }

    @Override
    public float chartZoom() {
        // Defaults to no zoom (1.0).
        return storage.getFloat("CHART_ZOOM", 1.0f);
    }

    @Override
    public void setChartZoom(float level) {
        storage.putFloat("CHART_ZOOM", level);
    }

    @Override
    public void setPaperUserLoggedInAsApplicant(boolean applicantAccessRight) {
        storage.putBoolean("PAPER_USER_LOGGED_IN_AS_APPLICANT", applicantAccessRight);
    }

    @Override
    public void clearQuoteCaches() {
        // Clears memory only. The stored "quotes" text stays, so a new store loads the pages
        // again.
        groupCache.clear();
        quotePages.clear();
    }

    @Override
    public ContractGroup getGroup(String key) {
        // A null or empty key gives null and nothing is cached.
        if (StringUtils.isEmpty(key)) {
            return null;
        }
        // Groups are built on first request and cached per key string, so later calls with an
        // equal key return the same ContractGroup object. The key is split into conid and exchange
        // by ConidExchange.
        ContractGroup group = (ContractGroup) groupCache.get(key);
        if (group == null) {
            int conid = ConidExchange.parseConid(key);
            String exchange = ConidExchange.parseExchange(key);
            group = new ContractGroup(new ConidExchange(conid, exchange));
            groupCache.put(key, group);
        }
        return group;
    }

    @Override
    public int getCurrentIndex() {
        return quotePageIndex();
    }

    @Override
    public int quotePageIndex() {
        // Reads with no default, so a missing index comes from the wrapper's own default.
        return storage.getInt("quote_page_index");
    }

    @Override
    public void setQuotePageIndex(int quotePageIndex) {
        storage.putInt("quote_page_index", quotePageIndex);
    }

    @Override
    public boolean scannerMessageSeen() {
        return storage.getBoolean("SCANNER_MSG_SEEN", false);
    }

    @Override
    public String gcmRegistrationId() {
        String regId;
        int regAppVersion;
        int currentAppVersion;

        // The id and its app version are read while holding the storage monitor, so they come from
        // the same moment for any writer that takes the same lock.
        synchronized (storage) {
            regId = storage.getString("gcm_registration_id", "");
            if (StringUtils.isEmpty(regId)) {
                return null;
            }

            // Integer.MIN_VALUE as the default means a missing version never matches the app's
            // version code.
            regAppVersion = storage.getInt("gcm_registration_version", Integer.MIN_VALUE);
        }

        currentAppVersion = BaseUIUtil.getAppVersionCode();
        // A stored id from another app version is ignored. For example, an id saved under version
        // 41 gives null once the app reports 42, which tells the caller to register again.
        if (regAppVersion != currentAppVersion) {
            Logger2.log(String.format("UserPersistentStorage: ignoring saved GCM reg ID since App version changed [%s -> %s], is required new registration.", regAppVersion, currentAppVersion), true);
            return null;
        }

        return regId;
    }

    @Override
    public void setFeedbackTooltipShown(boolean seen) {
        storage.putBoolean("FEED_BACK_TOOLTIP_SHOWN", seen);
    }

    @Override
    public boolean feedbackTooltipShown() {
        return storage.getBoolean("FEED_BACK_TOOLTIP_SHOWN", false);
    }

    @Override
    public boolean shownMidpriceHelp() {
        return storage.getBoolean("SHOWN_MIDPRICE_HELP", false);
    }

    @Override
    public void setShownMidpriceHelp(boolean seen) {
        storage.putBoolean("SHOWN_MIDPRICE_HELP", seen);
    }

    @Override
    public void setAgreementAccepted(boolean accepted) {
        storage.putBoolean("AGREEMENT_ACCEPTED", accepted);
    }

    @Override
    public boolean isAgreementAccepted() {
        return storage.getBoolean("AGREEMENT_ACCEPTED", false);
    }

    @Override
    public void setLastTradeSortId(String tradeSortId) {
        storage.putString("LAST_TRADE_SORT_ID", tradeSortId);
    }

    @Override
    public String lastTradeSortId() {
        return storage.getString("LAST_TRADE_SORT_ID", TradeSortMethod.Companion.b().getId());
    }

    @Override
    public void setCounters(String counters) {
        storage.putString("COUNTERS", counters);
    }

    @Override
    public String counters() {
        return storage.getString("COUNTERS");
    }

    @Override
    public boolean isQuotesDirty(boolean checkExpired) {
        // -1 stands for no mark. A positive value is the mark's time since boot. With checkExpired
        // false any mark counts; with true, only an expired one does.
        long dirtyTime = storage.getLong("quotes_dirty", -1L);
        return dirtyTime > 0L && (!checkExpired || isDirtyMarkExpired(dirtyTime));
    }

    // The mark counts as expired after a minute, or when it was set before the last reboot
    public final boolean isDirtyMarkExpired(long dirtyTime) {
        // elapsed is the time since the mark. A mark set at 100000 ms reads 30000 ms at 130000,
        // which is not expired, and 70000 ms at 170000, which is. After a reboot the clock
        // restarts, so a reading of 5000 gives -95000, and the negative value also counts as
        // expired.
        long elapsed = SystemClock.elapsedRealtime() - dirtyTime;
        return elapsed < 0L || elapsed >= 60000L;
    }

    @Override
    public void setTradeLaunchpadWatchlist(String watchlist) {
        storage.putString("TRADE_LAUNCHPAD_WATCHLIST", watchlist);
    }

    @Override
    public String tradeLaunchpadWatchlist() {
        return storage.getString("TRADE_LAUNCHPAD_WATCHLIST");
    }

    @Override
    public boolean ccpScannersCloudMigrateDone() {
        return storage.getBoolean("ccp_scanners_cloud_migrate_done");
    }

    @Override
    public void setCcpScannersCloudMigrateDone(boolean value) {
        storage.putBoolean("ccp_scanners_cloud_migrate_done", value);
    }

    @Override
    public void setContractClarificationTimeStamp(String value) {
        storage.putString("CONTRACT_CLARIFICATION_TIME_STAMP", value);
    }

    @Override
    public String contractClarificationTimeStamp() {
        return storage.getString("CONTRACT_CLARIFICATION_TIME_STAMP");
    }

    @Override
    public void setShownTooltips(String tooltipsId) {
        storage.putString("SHOWN_TOOLTIPS", tooltipsId);
    }

    @Override
    public String scannerOptions(String scannerName) {
        return StringUtils.notNull(storage.getString("SCANNER_OPTIONS_" + scannerName));
    }

    @Override
    public void saveScannerFilters(String scannerName, String options) {
        storage.putString("SCANNER_OPTIONS_" + scannerName, options);
    }

    @Override
    public String shownTooltips() {
        return StringUtils.notNull(storage.getString("SHOWN_TOOLTIPS"));
    }

    /**
     * Built lazily by chainSettings and guarded by that method's lock.
     */
    private ChainSettingsStore m_chainSettings;

    /** The option chain settings of the user (loaded from the user's preferences on first use). */
    private synchronized ChainSettingsStore chainSettings() {
        // Created and loaded from the preferences once per store. Later calls return the same
        // object.
        if (m_chainSettings == null) {
            m_chainSettings = new ChainSettingsStore();
            m_chainSettings.loadSettings(storage);
        }
        return m_chainSettings;
    }

    /** The option chain settings saved for the underlying (e.g. "exch", its exchange), or the defaults. */
    @Override
    public Map getChainSettingsByUnderlying(String underlying) {
        return chainSettings().getUnderlyingSettings(underlying);
    }

    @Override
    public void saveChainSettings(String underlying, Map settings) {
        chainSettings().saveUnderlyingSettings(storage, underlying, settings);
    }

    @Override
    public Map getGlobalSettings() {
        return chainSettings().getChainData();
    }

    @Override
    public PreferencesWrapper getPreferences() {
        return storage;
    }

    @Override
    public void saveAllocations(String segment, Map allocations) {
        allocationState.saveAllocations(getPreferences(), segment, allocations);
    }

    @Override
    public Map allocations(String segment) {
        return allocationState.getAllocations(segment);
    }

    @Override
    public Map primaryAllocations() {
        return allocationState.getPrimaryAllocations();
    }

    @Override
    public Map secondaryAllocations() {
        return allocationState.getSecondaryAllocations();
    }

    @Override
    public void setCd4WebSections(String key, String value) {
        // The key is appended with no separator, as with the scanner filter keys.
        String sectionsKey = "CD4_WEB_SECTIONS" + key;
        storage.putString(sectionsKey, value);
    }

    public String getCd4WebSections(String key) {
        String sectionsKey = "CD4_WEB_SECTIONS" + key;
        return storage.getString(sectionsKey);
    }


    // ---- Settings of the user kept in this store (PersistentStorage members the screens reach) ----

    /** The account id this store was opened for. */
    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public List getAllItems() {
        return quotePages;
    }

    /** Ready when no quote change waits to be saved. */
    @Override
    public boolean isReady() {
        // Depends only on the quotes_dirty mark, ignoring expiry: false from markQuotesDirty until
        // clearQuotesDirty removes the mark.
        return !isQuotesDirty(false);
    }

    @Override
    public void reset() {
        resetInitialization();
    }

    @Override
    public Map loadCloseAllPositions() {
        // A missing key is decoded as an empty string, so the result comes from an empty store
        // instead of being null.
        MapBackedStorage store = new MapBackedStorage();
        store.decode(storage.getString("close_all_positions_data", ""));
        return store.toMap();
    }

    @Override
    public void saveCloseAllPositions(Map data) {
        MapBackedStorage store = new MapBackedStorage();
        store.fromMap(data);
        storage.putString("close_all_positions_data", store.serialize());
    }

    @Override
    public QuotePersistentItem getItem(String itemId) {
        return SharedPersistentStorage.getInstance().getItem(itemId);
    }

    @Override
    public void clearState() {
        clearQuoteCaches();
    }

    @Override
    public void flush() {
        // Layouts and messages are written at once on the calling thread, while CD sections are
        // queued on the worker thread. Quote pages are not part of this flush.
        saveLayouts();
        saveMessages();
        saveCdSections();
    }

    @Override
    public void submitBatch(List items, Runnable onDone) {
        saveQuotePages(items, onDone);
    }

    @Override
    public int size() {
        return quotePages.size();
    }

    @Override
    public void setLaunchCount(int count) {
        storage.putInt("LAUNCH_COUNT", count);
    }

    @Override
    public boolean isFirstLaunch() {
        // Reads with no default, so until the first setLaunchCount the result depends on the
        // wrapper's default int.
        return storage.getInt("LAUNCH_COUNT") <= 1;
    }

    @Override
    public void runWhenReady(Runnable runnable) {
        // The runnable runs after a pending quote page save completes on the worker thread, or at
        // once on the calling thread when nothing is pending.
        saveQuotePagesIfNeeded(runnable);
    }

    @Override
    public Map getAll() {
        // A fresh HashMap, so changing it does not touch the preferences.
        return new HashMap(storage.getAll());
    }

    // The app-wide settings that the user store hands on to AppConfig.

    @Override
    public boolean isTradeButtonSellBuy() {
        // These members read and write AppConfig.instance, not this user's file, so their values
        // are the same whichever user store is current.
        return AppConfig.instance.isTradeButtonSellBuy();
    }

    @Override
    public boolean isChartIndicators() {
        return AppConfig.instance.isChartIndicators();
    }

    @Override
    public boolean isImpactBuildSimulation() {
        return AppConfig.instance.isImpactBuildSimulation();
    }

    @Override
    public boolean isPartnerBuildSimulation() {
        return AppConfig.instance.isPartnerBuildSimulation();
    }

    @Override
    public boolean isComboPositionsEnabled() {
        return AppConfig.instance.isComboPositionsEnabled();
    }

    @Override
    public boolean isDisableSslCheck() {
        return AppConfig.instance.isDisableSslCheck();
    }

    @Override
    public boolean isTicksColorSchemeInverse() {
        return AppConfig.instance.isTicksColorSchemeInverse();
    }

    @Override
    public String getLanguage() {
        return AppConfig.instance.getLanguage();
    }

    @Override
    public void setLanguage(String language) {
        AppConfig.instance.setLanguage(language);
    }

    @Override
    public long getLastLoginTime() {
        return AppConfig.instance.getLastLoginTime();
    }

    @Override
    public void setLastLoginTime(long time) {
        AppConfig.instance.setLastLoginTime(time);
    }

    @Override
    public String getPartnerRegion() {
        return AppConfig.instance.getPartnerRegion();
    }

    @Override
    public void set3rdPartyLogin(boolean thirdPartyLogin) {
        AppConfig.instance.set3rdPartyLogin(thirdPartyLogin);
    }

    @Override
    public void setAllowHotbackup(boolean hotbackupEnabled) {
        AppConfig.instance.setAllowHotbackup(hotbackupEnabled);
    }

    @Override
    public void setCqeCache(String cqe) {
        AppConfig.instance.setCqeCache(cqe);
    }

    @Override
    public void setDhAuthFailSimulation(boolean dhAuthFailSimulation) {
        AppConfig.instance.setDhAuthFailSimulation(dhAuthFailSimulation);
    }

    @Override
    public void setFarm(String farm) {
        AppConfig.instance.setFarm(farm);
    }

    @Override
    public void setFutureRoll(boolean futureRoll) {
        AppConfig.instance.setFutureRoll(futureRoll);
    }

    @Override
    public void setTimeZone(String timeZone) {
        AppConfig.instance.setTimeZone(timeZone);
    }

    @Override
    public String getServerTimeZone() {
        return AppConfig.instance.getTimeZone();
    }

    @Override
    public boolean hasEmail() {
        // True only for a non-empty email in AppConfig.
        return StringUtils.isNotEmpty(AppConfig.instance.getEmail());
    }

    // Members that other stores of this class hold under other names.

    @Override
    public boolean isNewUserFlow() {
        // Both this and isFirstTimeUse read the same "userstate" flag as isNewUser.
        return isNewUser();
    }

    @Override
    public boolean isFirstTimeUse() {
        return isNewUser();
    }

    @Override
    public BulletinId getBulletin() {
        return lastReadBulletin();
    }

    @Override
    public void setBulletinId(BulletinId bullet) {
        setLastReadBulletin(bullet);
    }

    @Override
    public encoding.MessageHolder getMessageHolder() {
        // Returns a new holder of another type, filled through putAll from messages, not messages
        // itself.
        encoding.MessageHolder copy = new encoding.MessageHolder();
        copy.putAll(messages);
        return copy;
    }

    @Override
    public void setTypeFlag(SecType secType, boolean enabled) {
        setSearchFilter(secType, enabled);
    }

    @Override
    public boolean isSupportedType(SecType secType) {
        return isSearchFilterSelected(secType);
    }

    @Override
    public ManageableItemConfig getItemConfig(String id) {
        return manageableItemConfig(id);
    }

    @Override
    public void putItemConfig(String id, ManageableItemConfig config) {
        // The config is saved under the id as its key, and the id is then recorded so
        // getItemConfigKey returns the one saved last.
        saveManageableItemConfig(id, config);
        storage.putString("ITEM_CONFIG_KEY", id);
    }

    /** The id of the item configuration saved last. */
    @Override
    public String getItemConfigKey() {
        return storage.getString("ITEM_CONFIG_KEY");
    }

    @Override
    public void setActivityClass(Class activityClass) {
        setLastActivityClass(activityClass);
    }

    @Override
    public Class getStartupClass() {
        return lastActivityClass();
    }

    @Override
    public void setLoginClass(Class loginClass) {
        storage.putString("LOGIN_CLASS", loginClass.getName());
    }

    @Override
    public Class getLoginClass() {
        // Resolved the same way as the last activity and fragment: null when the key is missing or
        // empty, or when the class cannot be loaded.
        String name = storage.getString("LOGIN_CLASS");
        try {
            return StringUtils.isEmpty(name) ? null : Class.forName(name);
        } catch (ClassNotFoundException e) {
            Logger2.err("login class not matched existing class name!" + name);
            return null;
        }
    }

    @Override
    public boolean isPushEnabled() {
        return pushNotificationsEnabled();
    }

    @Override
    public void setPushEnabled(boolean enabled) {
        setPushNotificationsEnabled(enabled);
    }

    @Override
    public void setNotificationsEnabled(boolean notificationsEnabled) {
        setPushNotificationsEnabled(notificationsEnabled);
    }

    @Override
    public void clearCache() {
        // Clears the in-memory groups and quote pages and the counter cache. Nothing stored is
        // removed.
        clearQuoteCaches();
        CounterMgr.clearCache();
    }

    @Override
    public void resetDisplayCounters() {
        // The hint counter is written as 0, while the stored counters are removed outright.
        setBottomMenuHintCounter(0);
        storage.remove("COUNTERS");
        CounterMgr.clearCache();
    }

    @Override
    public void resetOptions() {
        // After this the getters fall back to their defaults: 10 expiring days, the default filter
        // id, and -1 from the consume method.
        storage.remove("OPTION_EXERCISE_SELECTED_FILTER_INDEX");
        storage.remove("OPTION_EXERCISE_EXPIRING_IN_DAYS");
        storage.remove("OPTION_EXERCISE_SELECTED_FILTER_ID");
    }

    // Table layouts (the shared registry; saved in this store under "layouts").

    @Override
    public List getSavedLayouts() {
        // Gives the layout keys in a new list, in HashMap order, which is not a stable order.
        return new ArrayList(getAllLayouts().keySet());
    }

    @Override
    public Map getAllLayouts() {
        TableLayoutRegistry registry = TableLayoutRegistry.instance;
        // A copy of the registry's map, or an empty map when the registry has no instance, so the
        // caller never gets null.
        return registry == null ? new HashMap() : new HashMap(registry.layoutsByType);
    }

    @Override
    public void clearLayouts() {
        // Removes the stored key as well as clearing the registry, because saveLayouts skips empty
        // output and would leave the old text in place.
        TableLayoutRegistry.clearAll();
        storage.remove("layouts");
    }

    @Override
    public void setLayoutName(String name) {
        storage.putString("LAYOUT_NAME", name);
        // The id is the name's String.hashCode, or 0 for null. For example "ab" gives 97 * 31 + 98
        // = 3105. Different names can share a hash.
        storage.putLong("LAYOUT_ID", name == null ? 0L : name.hashCode());
    }

    @Override
    public long getLayoutId() {
        return storage.getLong("LAYOUT_ID");
    }

    // Generic settings: plain keys of this user's preferences.

    @Override
    public void putSetting(String key, String value) {
        // The key is used as it is, with no prefix, so it can overwrite any other setting in this
        // file.
        storage.putString(key, value);
    }

    @Override
    public void removeSetting(String key) {
        removeKeyIfPresent(key);
    }

    @Override
    public void putPair(String key, String value) {
        m_stringMap.put(key, value);
    }

    @Override
    public String getPrefixed(String key) {
        return m_stringMap.get(key);
    }

    @Override
    public void putMap(Map map) {
        for (Object o : map.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            // Each value is stored as its string form, so an Integer 5 becomes "5". null values
            // are passed on to putString as null.
            storage.putString(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
        }
    }

    @Override
    public void putAllSettings(Map settings) {
        putMap(settings);
    }

    @Override
    public void putNamedMap(String prefix, Map map) {
        for (Object o : map.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            // Each key gets the prefix added: with "EXTRA_", the key "x" is stored as "EXTRA_x",
            // which getSubMap("EXTRA_") reads back as "x".
            storage.putString(prefix + e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
        }
    }

    /** The entries whose keys start with prefix, keyed without it. */
    @Override
    public Map getSubMap(String prefix) {
        // Values keep whatever type they were stored with. Only keys are shortened. An empty
        // prefix matches every key.
        Map result = new HashMap();
        for (Map.Entry<String, ?> e : storage.getAll().entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                result.put(e.getKey().substring(prefix.length()), e.getValue());
            }
        }
        return result;
    }

    @Override
    public Map getAllSettings() {
        return getAll();
    }

    @Override
    public JSONObject getJsonSettings() {
        // Built from a snapshot of every stored entry of this user.
        return new JSONObject(getAllSettings());
    }

    @Override
    public void putJsonSettings(JSONObject decoded) {
        Iterator keys = decoded.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            // Every value is stored as a string. optString gives nested objects and numbers as
            // text, and null is used when a key has no value.
            storage.putString(key, decoded.optString(key, null));
        }
    }

    @Override
    public Stream streamSettings() {
        return getAllSettings().entrySet().stream();
    }

    @Override
    public void setStreamSettings(Stream settings) {
        // Writes each entry as the stream delivers it, storing values as strings in the same way
        // as putMap.
        settings.forEach(o -> {
            Map.Entry e = (Map.Entry) o;
            storage.putString(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
        });
    }

    @Override
    public Map getExtraSettings() {
        return getSubMap("EXTRA_");
    }

    @Override
    public void setExtraSettings(Map extra) {
        putNamedMap("EXTRA_", extra);
    }

    /** Writes what this store holds in memory. */
    @Override
    public void flushSettings() {
        flush();
    }

    @Override
    public void clearAll() {
        // Removes every key in this user's file with a synchronous commit. In-memory state such as
        // quotePages, messages and cdSections stays as it was until it is reloaded.
        storage.edit().clear().commit();
    }

    // Sets of symbols, kept as one string joined by MessageHolder.DELIMITER.

    private LinkedHashSet loadSet(String key) {
        // String.split treats DELIMITER as a regular expression. A missing or empty value gives an
        // empty set. Duplicates collapse while first-seen order is kept.
        String content = storage.getString(key);
        LinkedHashSet set = new LinkedHashSet();
        if (StringUtils.isNotEmpty(content)) {
            set.addAll(Arrays.asList(content.split(MessageHolder.DELIMITER)));
        }
        return set;
    }

    private void saveSet(String key, java.util.Collection set) {
        // Elements are written through their string form and joined by DELIMITER. An empty
        // collection stores an empty string, which loadSet reads back as an empty set.
        StringBuilder sb = new StringBuilder();
        for (Object o : set) {
            if (sb.length() > 0) {
                sb.append(MessageHolder.DELIMITER);
            }
            sb.append(o);
        }
        storage.putString(key, sb.toString());
    }

    @Override
    public LinkedHashSet getFavorites() {
        return loadSet("FAVORITES");
    }

    @Override
    public void setFavorites(LinkedHashSet favorites) {
        saveSet("FAVORITES", favorites);
    }

    @Override
    public void clearFavorites() {
        storage.remove("FAVORITES");
    }

    @Override
    public LinkedHashSet getRecentSymbols() {
        return loadSet("RECENT_SYMBOLS");
    }

    @Override
    public void setRecentSymbols(LinkedHashSet recentSymbols) {
        saveSet("RECENT_SYMBOLS", recentSymbols);
    }

    @Override
    public void setSessionList(List sessions) {
        saveSet("SESSION_LIST", sessions);
    }

    @Override
    public void clearCachedLinks() {
        storage.remove("CACHED_LINKS");
    }

    // Single values of this user.

    @Override
    public String getLastSymbol() {
        return storage.getString("LAST_SYMBOL");
    }

    @Override
    public void setLastSymbol(String lastComponent) {
        storage.putString("LAST_SYMBOL", lastComponent);
    }

    @Override
    public String getLastUser() {
        return storage.getString("LAST_USER_NAME");
    }

    @Override
    public void setLastUserName(String name) {
        storage.putString("LAST_USER_NAME", name);
    }

    @Override
    public void setUserNameHint(String usernameHint) {
        storage.putString("USER_NAME_HINT", usernameHint);
    }

    @Override
    public String getCurrentTab() {
        // Falls back to the stored default tab when no current tab was saved.
        return storage.getString("CURRENT_TAB", storage.getString("DEFAULT_TAB"));
    }

    @Override
    public void setCurrentTab(String name) {
        storage.putString("CURRENT_TAB", name);
    }

    @Override
    public void setDefaultTab(String name) {
        storage.putString("DEFAULT_TAB", name);
    }

    @Override
    public String getPositionsSort() {
        return storage.getString("POSITIONS_SORT");
    }

    @Override
    public void setPositionsSort(String sort) {
        storage.putString("POSITIONS_SORT", sort);
    }

    @Override
    public void resetPositions() {
        storage.remove("POSITIONS_SORT");
        storage.remove("close_all_positions_data");
    }

    @Override
    public String getRegionName() {
        return storage.getString("REGION");
    }

    @Override
    public void setRegion(String region) {
        storage.putString("REGION", region);
    }

    @Override
    public void setDefaultAccount(String selectedAccount) {
        storage.putString("DEFAULT_ACCOUNT", selectedAccount);
    }

    @Override
    public String selectedAccount() {
        return storage.getString("DEFAULT_ACCOUNT");
    }

    @Override
    public void setNavMenuOrder(String order) {
        storage.putString("NAV_MENU_ORDER", order);
    }

    @Override
    public void setLastViewed(String id) {
        storage.putString("LAST_VIEWED", id);
    }

    @Override
    public void setMarketDataType(String marketDataType) {
        storage.putString("MARKET_DATA_TYPE", marketDataType);
    }

    @Override
    public String getStringValue() {
        return storage.getString("MARKET_DATA_TYPE");
    }

    @Override
    public boolean hasNoMarketData() {
        String type = storage.getString("MARKET_DATA_TYPE");
        // A missing type gives false. Otherwise the stored string is matched against the
        // NON_DISPLAYABLE availability.
        return type != null && control.MktDataAvailability.NON_DISPLAYABLE.matches(type);
    }

    @Override
    public void setFontScale(float scale) {
        storage.putFloat("FONT_SCALE", scale);
    }

    @Override
    public float getFloatValue() {
        // Defaults to no scaling (1.0).
        return storage.getFloat("FONT_SCALE", 1.0f);
    }

    @Override
    public void setRefreshRate(int refreshRate) {
        storage.putInt("REFRESH_RATE", refreshRate);
    }

    @Override
    public int getIntValue() {
        return storage.getInt("REFRESH_RATE");
    }

    @Override
    public void setLastRefresh(long ts) {
        storage.putLong("LAST_REFRESH", ts);
    }

    @Override
    public Long getLongValue() {
        // Gives null when the key was never written, instead of a made-up 0.
        return storage.hasKey("LAST_REFRESH") ? storage.getLong("LAST_REFRESH") : null;
    }

    @Override
    public void setLastSyncTime(long currentTimeMillis) {
        storage.putLong("LAST_SYNC_TIME", currentTimeMillis);
    }

    @Override
    public long getTimestamp() {
        return storage.getLong("LAST_SYNC_TIME");
    }

    @Override
    public void setLastNotificationTime(long currentTimeMillis) {
        storage.putLong("LAST_NOTIFICATION_TIME", currentTimeMillis);
    }

    @Override
    public void resetTimestamps() {
        // All three timestamps are removed, so their getters fall back to defaults.
        storage.remove("LAST_SYNC_TIME");
        storage.remove("LAST_REFRESH");
        storage.remove("LAST_NOTIFICATION_TIME");
    }

    @Override
    public void setSessionTimeout(long sessionTimeoutOption) {
        storage.putLong("SESSION_TIMEOUT", sessionTimeoutOption);
    }

    @Override
    public long getAutoLockTimeout() {
        return storage.getLong("SESSION_TIMEOUT");
    }

    /** Locks when a session timeout is set. */
    @Override
    public boolean isAutoLock() {
        // Any timeout above zero turns auto-lock on. A missing timeout reads as the wrapper's
        // default long.
        return getAutoLockTimeout() > 0L;
    }

    @Override
    public int getBadgeCount() {
        return storage.getInt("BADGE_COUNT");
    }

    @Override
    public void setBadgeCount(int badgeCount) {
        storage.putInt("BADGE_COUNT", badgeCount);
    }

    @Override
    public String getAppId() {
        return storage.getString("APP_ID");
    }

    @Override
    public String getUserAgent() {
        return storage.getString("USER_AGENT");
    }

    @Override
    public String getVersionName() {
        return storage.getString("VERSION_NAME");
    }

    @Override
    public String getLogPath() {
        return storage.getString("LOG_PATH");
    }

    @Override
    public String getUrlPath() {
        return storage.getString("URL_PATH");
    }

    @Override
    public String getPreferredExchange() {
        return storage.getString("PREFERRED_EXCHANGE");
    }

    @Override
    public String getSessionToken() {
        return storage.getString("SESSION_TOKEN");
    }

    @Override
    public String getSsoToken() {
        return storage.getString("SSO_TOKEN");
    }

    @Override
    public String getSecretKey() {
        return storage.getString("SECRET_KEY");
    }

    @Override
    public int getRetryCount() {
        return storage.getInt("RETRY_COUNT");
    }

    @Override
    public boolean isEnabledFor(boolean enableByDefault) {
        return storage.getBoolean("ENABLED_FOR_USER", enableByDefault);
    }

    // Switches of this user: one boolean key each.

    @Override
    public void setAllowMobileLogin(boolean allowMobileLogin) {
        storage.putBoolean("ALLOW_MOBILE_LOGIN", allowMobileLogin);
    }

    @Override
    public void setAllowScreenshot(boolean allow) {
        storage.putBoolean("ALLOW_SCREENSHOT", allow);
    }

    @Override
    public void setAnimations(boolean animate) {
        storage.putBoolean("ANIMATIONS", animate);
    }

    @Override
    public void setAutoLogin(boolean autoLogin) {
        storage.putBoolean("AUTO_LOGIN", autoLogin);
    }

    @Override
    public boolean isBannerDismissed() {
        return storage.getBoolean("BANNER_DISMISSED");
    }

    @Override
    public void setBannerDismissed(boolean dismissed) {
        storage.putBoolean("BANNER_DISMISSED", dismissed);
    }

    @Override
    public void setCompactLayout(boolean compactLayout) {
        storage.putBoolean("COMPACT_LAYOUT", compactLayout);
    }

    @Override
    public void setCompactMode(boolean compactMode) {
        storage.putBoolean("COMPACT_MODE", compactMode);
    }

    @Override
    public void setCompactTables(boolean compactTables) {
        storage.putBoolean("COMPACT_TABLES", compactTables);
    }

    @Override
    public boolean isLegacyDisplay() {
        return storage.getBoolean("LEGACY_DISPLAY");
    }

    @Override
    public boolean isNightMode() {
        return storage.getBoolean("DARK_THEME");
    }

    @Override
    public void setDarkTheme(boolean dark) {
        storage.putBoolean("DARK_THEME", dark);
    }

    @Override
    public void setDebugLogging(boolean enabled) {
        storage.putBoolean("DEBUG_LOGGING", enabled);
    }

    @Override
    public void setDebugMode(boolean debugMode) {
        storage.putBoolean("DEBUG_MODE", debugMode);
    }

    @Override
    public void setHapticFeedback(boolean enable) {
        storage.putBoolean("HAPTIC_FEEDBACK", enable);
    }

    @Override
    public void setKeepScreenOn(boolean keepScreenOn) {
        storage.putBoolean("KEEP_SCREEN_ON", keepScreenOn);
    }

    @Override
    public void setKeyUuidRecoveryDeclined(boolean declined) {
        storage.putBoolean("KEY_UUID_RECOVERY_DECLINED", declined);
    }

    @Override
    public boolean isPinRequired() {
        return storage.getBoolean("PIN_REQUIRED");
    }

    @Override
    public void setPinRequired(boolean required) {
        storage.putBoolean("PIN_REQUIRED", required);
    }

    @Override
    public boolean isOneClickTrading() {
        return storage.getBoolean("QUICK_TRADE");
    }

    @Override
    public void setQuickTrade(boolean isOn) {
        storage.putBoolean("QUICK_TRADE", isOn);
    }

    @Override
    public void setRememberMe(boolean checked) {
        storage.putBoolean("REMEMBER_ME", checked);
    }

    @Override
    public boolean isSecureFlag() {
        return storage.getBoolean("SECURE_FLAG");
    }

    @Override
    public void setSecureFlag(boolean enable) {
        storage.putBoolean("SECURE_FLAG", enable);
    }

    @Override
    public boolean isSecureMode() {
        return isSecureFlag();
    }

    @Override
    public boolean isShowBadge() {
        return storage.getBoolean("SHOW_BADGE", true);
    }

    @Override
    public void setShowBadge(boolean showBadge) {
        storage.putBoolean("SHOW_BADGE", showBadge);
    }

    @Override
    public void setShowGrid(boolean showGrid) {
        storage.putBoolean("SHOW_GRID", showGrid);
    }

    @Override
    public boolean isNewsEnabled() {
        return storage.getBoolean("SHOW_NEWS", true);
    }

    @Override
    public void setShowNews(boolean show) {
        storage.putBoolean("SHOW_NEWS", show);
    }

    @Override
    public void setShowSplash(boolean showSplash) {
        storage.putBoolean("SHOW_SPLASH", showSplash);
    }

    @Override
    public boolean isShowTips() {
        return storage.getBoolean("SHOW_TIPS", true);
    }

    @Override
    public void setShowTips(boolean showTips) {
        storage.putBoolean("SHOW_TIPS", showTips);
    }

    @Override
    public void setShowTutorial(boolean enabled) {
        storage.putBoolean("SHOW_TUTORIAL", enabled);
    }

    @Override
    public void setTutorialShown(boolean tutorialShown) {
        storage.putBoolean("TUTORIAL_SHOWN", tutorialShown);
    }

    @Override
    public void setSoundEnabled(boolean soundEnabled) {
        storage.putBoolean("SOUND", soundEnabled);
    }

    @Override
    public void setSoundOn(boolean soundOn) {
        setSoundEnabled(soundOn);
    }

    @Override
    public boolean isTrackingEnabled() {
        return storage.getBoolean("TRACKING_ENABLED");
    }

    @Override
    public void setTrackingEnabled(boolean tracerEnabled) {
        storage.putBoolean("TRACKING_ENABLED", tracerEnabled);
    }

    @Override
    public boolean isBiometricEnabled() {
        return storage.getBoolean("USE_FINGERPRINT");
    }

    @Override
    public void setUseFingerprint(boolean selected) {
        storage.putBoolean("USE_FINGERPRINT", selected);
    }

    @Override
    public void setVibrate(boolean vibrate) {
        storage.putBoolean("VIBRATE", vibrate);
    }

    @Override
    public void setVibrateOn(boolean vibrateOn) {
        setVibrate(vibrateOn);
    }

    @Override
    public void resetTickColors() {
        storage.remove("TICK_COLORS");
    }

    @Override
    public boolean isAccessibilityEnabled() {
        return storage.getBoolean("ACCESSIBILITY");
    }

    @Override
    public boolean isAccessibilityMode() {
        return isAccessibilityEnabled();
    }

    @Override
    public boolean isAlertsEnabled() {
        return storage.getBoolean("ALERTS_ENABLED", true);
    }

    @Override
    public boolean isAutoUpdate() {
        return storage.getBoolean("AUTO_UPDATE", true);
    }

    @Override
    public boolean isHideBalances() {
        return storage.getBoolean("HIDE_BALANCES");
    }

    @Override
    public boolean isLandscapeLocked() {
        return storage.getBoolean("LANDSCAPE_LOCKED");
    }

    @Override
    public boolean isLoginRequired() {
        return storage.getBoolean("LOGIN_REQUIRED");
    }

    @Override
    public boolean isOffline() {
        return storage.getBoolean("OFFLINE");
    }

    @Override
    public boolean isOrderConfirmEnabled() {
        return storage.getBoolean("ORDER_CONFIRM", true);
    }

    @Override
    public boolean isReadOnly() {
        return storage.getBoolean("READ_ONLY");
    }

    @Override
    public boolean isShowHeader() {
        return storage.getBoolean("SHOW_HEADER", true);
    }

    @Override
    public boolean isTradingEnabled() {
        return storage.getBoolean("TRADING_ENABLED", true);
    }

    @Override
    public boolean isUuidSimulated() {
        return storage.getBoolean("UUID_SIMULATED");
    }

    @Override
    public boolean isWebViewEnabled() {
        return storage.getBoolean("WEB_VIEW_ENABLED", true);
    }
    /**
     * T is inferred as an unchecked type at each call site, so the compiler does not ask callers
     * to declare the checked exception being thrown. The method never returns normally; its
     * RuntimeException return type only lets callers write "throw sneakyThrow(...)" so the
     * compiler sees that the branch ends.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * A checked exception, thrown from requireInstance when no user store is set.
     */
    public static class NoUserPersistentStorageException extends Exception {
    }

    @Override
    public String newsLanguage() {
        return news2DefaultLanguage();
    }

    @Override
    public boolean isHomepagePreloadDisabled() {
        return storage.getBoolean("HOMEPAGE_PRELOAD_DISABLED", false);
    }

    @Override
    public boolean isShowMarketTypes() {
        return showExchangeCodes();
    }

    @Override
    public void resetSessionData() {
        // Removes the session token and the saved session list. Other session values, such as
        // SESSION_ACTIVE, stay.
        storage.remove("SESSION_TOKEN");
        storage.remove("SESSION_LIST");
    }

    @Override
    public void setSessionActive(boolean active) {
        storage.putBoolean("SESSION_ACTIVE", active);
    }

    @Override
    public String getExpandedGroups() {
        return storage.getString("EXPANDED_GROUPS");
    }

    @Override
    public void setExpandedGroups(String keys) {
        storage.putString("EXPANDED_GROUPS", keys);
    }

    @Override
    public String getSecondaryExpandedGroups() {
        return storage.getString("SECONDARY_EXPANDED_GROUPS");
    }

    @Override
    public void setSecondaryExpandedGroups(String keys) {
        storage.putString("SECONDARY_EXPANDED_GROUPS", keys);
    }

    @Override
    public boolean isMktDataExpanded() {
        // These paired members read and write the same keys as the cd4 and impact panel methods
        // above.
        return cd4MktDataPanelExpanded();
    }

    @Override
    public void setMktDataExpanded(boolean expanded) {
        setCd4MktDataPanelExpanded(expanded);
    }

    @Override
    public boolean isUnderlyingTabSelected() {
        return cd4UnderlyingTabSelected();
    }

    @Override
    public void setUnderlyingTabSelected(boolean selected) {
        setCd4UnderlyingTabSelected(selected);
    }

    /** The order entry's price panel state. */
    @Override
    public boolean isPricePanelExpanded() {
        return impactOrderEntryPricePanelExpanded();
    }

    @Override
    public void setPricePanelExpanded(boolean expanded) {
        setImpactOrderEntryPricePanelExpanded(expanded);
    }

    @Override
    public boolean isPortfolioRibbonOpened() {
        return portfolioRibbonDropdownOpened();
    }

    @Override
    public void setPortfolioRibbonOpened(boolean opened) {
        setPortfolioRibbonDropdownOpened(opened);
    }

    /** The watchlist (display name) that the trade launchpad shows. */
    @Override
    public String getSelectedWatchlist() {
        return storage.getString("SELECTED_WATCHLIST");
    }

    @Override
    public void setSelectedWatchlist(String name) {
        storage.putString("SELECTED_WATCHLIST", name);
    }

    /** The trade launchpad page last shown. */
    @Override
    public String getLastVisitedPageId() {
        return storage.getString("LAST_VISITED_PAGE_ID");
    }

    @Override
    public void setLastVisitedPageId(String pageId) {
        storage.putString("LAST_VISITED_PAGE_ID", pageId);
    }
}
