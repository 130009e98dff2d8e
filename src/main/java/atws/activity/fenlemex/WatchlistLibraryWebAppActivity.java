/*
 * Builds the intent that opens the watchlist library and hosts its fragment. createIntent stores
 * the open mode and, if given, the library tab as enum names in the extras. createFragment passes
 * those extras on as the fragment's arguments, and the fragment turns them into the page's
 * subscription.
 */
package atws.activity.fenlemex;

import android.content.Context;
import android.content.Intent;

import atws.activity.melneno.WebDrivenFragmentActivity;
import atws.shared.fenlemex.WatchlistToCcpStorageMgr;

/**
 * Hosts the watchlist library web app, opened from the watchlist configuration or from the
 * watchlist tabs editor.
 */
public class WatchlistLibraryWebAppActivity extends WebDrivenFragmentActivity<WatchlistLibraryWebAppFragment> {

    public static Intent createIntent(Context context, WatchlistLibraryWebAppSubscription.ScreenOpenMode openMode, WatchlistToCcpStorageMgr.LibraryTab libraryTab) {
        Intent intent = new Intent(context, WatchlistLibraryWebAppActivity.class);
        intent.putExtra(WatchlistLibraryWebAppFragment.OPEN_MODE, openMode.name());
        // With no tab the extra is left out, so the fragment reads null and the page URL gets no
        // tab parameter.
        if (libraryTab != null) {
            intent.putExtra(WatchlistLibraryWebAppFragment.LIBRARY_TAB, libraryTab.name());
        }
        return intent;
    }

    @Override
    public WatchlistLibraryWebAppFragment createFragment() {
        WatchlistLibraryWebAppFragment fragment = new WatchlistLibraryWebAppFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public boolean isNavigationRoot() {
        return false;
    }
}
