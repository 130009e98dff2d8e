/*
 * Reports a failed scanner-to-watchlist save: run against an activity, it shows the error in a
 * snackbar when the subscription's fragment is a QuotesFromScannerFragment, and calls done()
 * either way.
 */
package atws.activity.quotes;

import android.app.Activity;

import atws.activity.base.BaseActivity;
import atws.shared.activity.base.ActivityCallbackHost;

public class ShowScannerMessageCallback extends ActivityCallbackHost.ActivityCallback {
    public final WatchlistCallback watchlistCallback;
    public final String message;

    public ShowScannerMessageCallback(WatchlistCallback watchlistCallback, String message) {
        // Binds the callback to the scanner subscription as its enclosing instance.
        watchlistCallback.subscription.super();
        this.watchlistCallback = watchlistCallback;
        this.message = message;
    }

    @Override
    public void onActivity(Activity activity) {
        showScannerSnackBar((BaseActivity) activity);
    }

    public void showScannerSnackBar(BaseActivity activity) {
        if (watchlistCallback.subscription.getFragment() instanceof QuotesFromScannerFragment) {
            ((QuotesFromScannerFragment) watchlistCallback.subscription.getFragment()).showSnackBar(message, false);
        }
        done();
    }
}
