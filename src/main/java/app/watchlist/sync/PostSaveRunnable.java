/*
 * On the UI thread after a merge save, it rebuilds the panels from the pre-merge pages, shows any
 * truncation warning, refreshes content and toasts success.
 */
package app.watchlist.sync;

import android.widget.Toast;

import resources.StringIds;

public class PostSaveRunnable implements Runnable {

    public final SaveMergeTask task;

    public PostSaveRunnable(SaveMergeTask task) {
        this.task = task;
    }

    public void run() {
        task.owner.rebuildWatchlists(task.watchlists, false);
        ConfigSyncBase.showTruncateWarning(task.owner, task.truncateInfo);
        task.owner.refreshContent();
        Toast.makeText(ConfigSyncBase.getFragment(task.owner).getActivity(), StringIds.watchlists_saved, 0).show();
    }
}
