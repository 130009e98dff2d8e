/*
 * Quotes subscription for scanner pages that can hand a scanner to WatchlistToCcpStorageMgr to be
 * stored as a watchlist, with a WatchlistCallback that reports the outcome back through this
 * subscription.
 */
package atws.activity.quotes;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.fenlemex.WatchlistToCcpStorageMgr;

public class ScannerQuotesSubscription extends QuotesSubscription {
    public ScannerQuotesSubscription(BaseSubscription.SubscriptionKey key, String tag) {
        super(key, tag);
    }

    public void createWatchlistFromScanner(String scannerId, String pageName, boolean currentlyOpenInRoot, boolean desiredOpenInRootState) {
        WatchlistToCcpStorageMgr.addScannerToStorage(scannerId, pageName, currentlyOpenInRoot, new WatchlistCallback(this, desiredOpenInRootState));
    }
}
