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
}
