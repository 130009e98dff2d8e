package app.quotes;

import atws.shared.fenlemex.WatchlistToCcpStorageMgr;

import java.util.List;

/**
 * Controller for a synced quotes page, covering rows, sync state and the storage listener.
 */
public interface QuotesPageController {
    QuotesPageTracker pageTracker();

    List getRows();

    void onSyncStateChanged(boolean flag);

    WatchlistToCcpStorageMgr.WatchlistStorageListener getStorageType();

    boolean isSynced();

    /** The same storage listener as getStorageType (QuotesSubscription2 names it so). */
    WatchlistToCcpStorageMgr.WatchlistStorageListener getWatchlistListener();

    /** Whether a screen may take over this controller as it is. */
    boolean allowsReuse();

    /** Marks the pages for a reload on the next show. */
    void setPendingReload(boolean pendingReload);
}
