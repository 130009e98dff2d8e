/*
 * Calls the watchlist download handler and the selection adapter make on their host screen:
 * progress, dismissal, rebuild, limit checks and UI-thread posting.
 */
package app.watchlist.sync;

import android.app.Activity;

import java.util.Vector;

public interface WatchlistDialogCallback {
    void handleRebuildWatchlists(Vector structures, boolean merge);

    Activity getActivity();

    boolean numWatchlistsExceeded();

    void dismissDownloadProgressDialog(boolean dismissDialog);

    void setDownloadProgress(int progress);

    boolean isFinishing();

    void runOnUiThread(Runnable action);

    void showNotFoundInfo();

    void checkMergeStartButtonEnabled();
}
