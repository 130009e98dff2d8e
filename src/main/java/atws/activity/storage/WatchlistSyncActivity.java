/*
 * Hosts the watchlist synchronization screen and hands nearly all of its work to an anonymous
 * ConfigSyncBase subclass created in onCreateGuarded. Lifecycle callbacks forward saved state and
 * listener start, pause and resume to that object. The WatchlistDialogCallback methods forward
 * import progress, dialogs, messages, button updates and rebuild requests to it as well. Because
 * m_logic is assigned only in onCreateGuarded, every other forwarding method depends on creation
 * having run first. The subclass's refreshContent reloads quote pages with their defaults through
 * the current quotes subscription, when one exists.
 */
package atws.activity.storage;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import app.navigation.NavigationHub;
import app.quotes.QuotesPageController;
import app.watchlist.sync.ConfigSyncBase;
import app.watchlist.sync.WatchlistDialogCallback;

import atws.activity.base.BaseActivity;
import atws.activity.quotes.QuotesSubscription2;
import atws.app.R;
import atws.shared.persistent.QuotePagePersistentItem;

import java.util.Vector;

import utils.Logger2;

public class WatchlistSyncActivity extends BaseActivity implements WatchlistDialogCallback {

    /**
     * Created in onCreateGuarded; every callback below dereferences it, so none of them may run
     * before creation.
     */
    private ConfigSyncBase m_logic;

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.watchlist_sync);

        // The toolbar's navigation icon behaves exactly like the system back button.
        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        m_logic = new ConfigSyncBase() {
            @Override
            public void refreshContent() {
                // Null when no quotes subscription is registered; in that case refreshContent only
                // logs and reloads nothing.
                QuotesPageController qSubscription = NavigationHub.getReplayIntents().quotesSubscription();
                Logger2.log("refreshWatchlistView()  qSubscription=" + qSubscription);
                if (qSubscription != null) {
                    ((QuotesSubscription2) qSubscription).reloadPagesWithDefault();
                }
            }
        };
        // Passes the whole window's decor view as the root holding the watchlist_sync layout,
        // together with any saved state.
        m_logic.initView(this, getWindow().getDecorView(), savedInstanceState);
    }

    @Override
    public void onRestoreInstanceStateGuarded(Bundle savedInstanceState) {
        super.onRestoreInstanceStateGuarded(savedInstanceState);
        // The superclass restores first, then the sync logic reads its own entries from the same
        // bundle.
        m_logic.restoreState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        // The sync logic adds its entries to the same bundle that restoreState later reads.
        m_logic.saveState(outState);
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        m_logic.startListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        m_logic.pauseListener();
    }

    @Override
    public void onPostCreate(Bundle state) {
        super.onPostCreate(state);
        // Runs after onCreate has finished, so the listener is resumed with the creation bundle
        // once the views from initView exist.
        m_logic.resumeListener(state);
    }

    @Override
    public void dismissDownloadProgressDialog(boolean success) {
        m_logic.onImportFinished(success);
    }

    @Override
    public void setDownloadProgress(int currentProgress) {
        m_logic.setProgress(currentProgress);
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = m_logic.createDialog(id);
        // Ids the sync logic does not handle come back as null and fall through to the superclass.
        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    @Override
    public void showNotFoundInfo() {
        m_logic.showNoWatchlistsMessage();
    }

    @Override
    public void checkMergeStartButtonEnabled() {
        m_logic.updateButtons();
    }

    @Override
    public void handleRebuildWatchlists(Vector remoteWatchlists, boolean applyThemesOnly) {
        m_logic.rebuildWatchlists(remoteWatchlists, applyThemesOnly);
    }

    @Override
    public boolean numWatchlistsExceeded() {
        return m_logic.exceedsWatchlistLimit();
    }
}
