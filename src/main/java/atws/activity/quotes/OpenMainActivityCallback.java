/*
 * Runs the step that follows a scanner successfully saved as a watchlist. Given an activity, it
 * has the quotes subscription reload its pages and then opens the root activity. With the
 * WatchlistCallback's openInRoot flag set, it opens it through the navigation menu handler with an
 * open_in_root extra; otherwise it starts it as a plain activity.
 */
package atws.activity.quotes;

import android.app.Activity;
import android.content.Intent;

import app.bridge.SubscriptionKeys;
import atws.activity.base.ActivityCollapser;
import atws.activity.base.BaseActivity;
import atws.activity.navmenu.NavigationMenuHandler;
import atws.shared.activity.base.ActivityCallbackHost;

public class OpenMainActivityCallback extends ActivityCallbackHost.ActivityCallback {
    public final WatchlistCallback watchlistCallback;

    public OpenMainActivityCallback(WatchlistCallback watchlistCallback) {
        // Qualified superclass constructor call: the callback is an inner class whose enclosing
        // instance is the scanner subscription held by the WatchlistCallback.
        watchlistCallback.subscription.super();
        this.watchlistCallback = watchlistCallback;
    }

    @Override
    public void onActivity(Activity activity) {
        openInMainActivity((BaseActivity) activity);
    }

    public void openInMainActivity(BaseActivity activity) {
        if (activity != null) {
            final QuotesSubscription2 symbolSubscription = SubscriptionKeys.getQuotesSubscription();
            if (symbolSubscription != null) {
                symbolSubscription.reloadPages(false);
            }
            final Intent baseIntent = ActivityCollapser.createRootIntent(activity);
            if (watchlistCallback.openInRoot) {
                baseIntent.putExtra("open_in_root", true);
                NavigationMenuHandler.launchNavIntent(activity, baseIntent);
            } else {
                activity.startActivity(baseIntent);
            }
            done();
        }
    }
}
