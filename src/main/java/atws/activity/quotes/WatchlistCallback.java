/*
 * Result callback for storing a scanner as a watchlist: an error starts a
 * ShowScannerMessageCallback with the error text, and success starts an OpenMainActivityCallback,
 * which reads openInRoot.
 */
package atws.activity.quotes;

import utils.ResultCallback;

public class WatchlistCallback implements ResultCallback {
    public final ScannerQuotesSubscription subscription;
    public final boolean openInRoot;

    public WatchlistCallback(ScannerQuotesSubscription subscription, boolean startInRoot) {
        this.subscription = subscription;
        this.openInRoot = startInRoot;
    }

    @Override
    public void onError(String error) {
        new ShowScannerMessageCallback(this, error).execute();
    }

    @Override
    public void onSuccess(Object data) {
        new OpenMainActivityCallback(this).execute();
    }
}
