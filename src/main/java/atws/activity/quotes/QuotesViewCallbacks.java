/*
 * Callbacks a quotes view offers: show or hide progress, refresh, and open the watchlist library
 * at a given tab.
 */
package atws.activity.quotes;

import atws.shared.fenlemex.WatchlistToCcpStorageMgr;

public interface QuotesViewCallbacks {
    void showProgressBar();

    void hideProgressBar();

    void refreshIfNeeded(boolean isMainTable);

    void openWatchlistLibrary(WatchlistToCcpStorageMgr.LibraryTab tab);
}
