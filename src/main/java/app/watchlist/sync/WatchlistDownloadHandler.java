/*
 * Singleton receiver for cloud watchlist download events that forwards each event to whichever
 * dialog callback is attached. Each event is wrapped as a PendingAction. With a live,
 * non-finishing callback and no cancel, the action runs on the UI thread; otherwise it is parked
 * in pendingAction. Only the most recently parked action is kept, and attachCallback replays it
 * once. reset clears any parked action so a new download does not replay one left over from the
 * last.
 */
package app.watchlist.sync;

import cloud.CloudStorage;

import java.util.Vector;

import utils.Logger2;

public class WatchlistDownloadHandler extends CloudStorage.DataCallback {

    public static WatchlistDownloadHandler instance = new WatchlistDownloadHandler();

    public static WatchlistDownloadHandler getInstance() {
        return instance;
    }

    public volatile PendingAction pendingAction;

    public WatchlistDialogCallback callback;

    /** Readies the shared handler for a new download: not canceled, no progress, nothing parked. */
    @Override
    public void reset() {
        super.reset();
        pendingAction = null;
    }


    public void attachCallback(WatchlistDialogCallback callback) {
        this.callback = callback;
        if (callback != null) {
            PendingAction action = pendingAction;
            // A cancel that happens between parking and attaching drops the action.
            if (action != null && !isCanceled()) {
                action.run();
            }
            pendingAction = null;
        }
    }

    /**
     * A later event overwrites an earlier parked one; for example, progress parked and then data
     * arriving leaves only the data action. The final check clears anything parked once cancel is
     * set.
     */
    public final void postAction(PendingAction action) {
        WatchlistDialogCallback current = callback;
        if (current != null && !current.isFinishing() && !isCanceled()) {
            current.runOnUiThread(action);
        } else{
            pendingAction = action;
        }
        if (isCanceled()) {
            pendingAction = null;
        }
    }

    @Override
    public final void onError(final String errMsg) {
        postAction(new PendingAction() {
            @Override
            public void execute(WatchlistDialogCallback callback) {
                callback.dismissDownloadProgressDialog(true);
            }
        });
        Logger2.err("Watchlist download failed: " + errMsg);
    }

    @Override
    public final void onProgress(final int totalProgress) {
        postAction(new PendingAction() {
            @Override
            public void execute(WatchlistDialogCallback callback) {
                callback.setDownloadProgress(totalProgress);
            }
        });

    }

    @Override
    public final void onData(final byte[] data) {
        postAction(new PendingAction() {

            @Override
            public void execute(WatchlistDialogCallback callback) {
                try {
                    // Adds 5 to the value from getProgress before closing the progress dialog.
                    callback.setDownloadProgress(getProgress() + 5);
                    callback.dismissDownloadProgressDialog(false);
                    // Cancel is checked again because a parked action can run long after it was
                    // posted.
                    if (!isCanceled()) {
                        Vector structures = WatchlistSyncHelper.parseXmlConfig(data);
                        callback.handleRebuildWatchlists(structures, false);
                    }
                } catch (Exception e) {
                    // A parse or rebuild failure dismisses with the same argument as onError.
                    callback.dismissDownloadProgressDialog(true);
                    Logger2.errorWithStack("Storage activity failed: ", e);
                }
            }
        });
        Logger2.log("Watchlist download completed");
    }

    @Override
    public void onComplete() {
        postAction(new PendingAction() {
            @Override
            public void execute(WatchlistDialogCallback callback) {
                callback.dismissDownloadProgressDialog(false);
                callback.showNotFoundInfo();
            }
        });
        Logger2.log("Remote watchlist file not found");
    }

    /**
     * Inner class so run can reach callback and pendingAction; if the callback is gone when it
     * runs, the action parks itself for the next attach.
     */
    public abstract class PendingAction implements Runnable {
        @Override
        public final void run() {
            if (callback != null) {
                execute(callback);
            } else {
                pendingAction = this;
            }
        }

        public abstract void execute(WatchlistDialogCallback callback);
    }
}
