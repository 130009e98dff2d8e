/*
 * Loads scanner quotes for one scanner page of a QuotesSubscription2. On a scanner page,
 * construction records the page id and registers pageListener with the scanner manager. When
 * instruments are announced and the page id still matches and its tag differs from the last one,
 * the tag is parsed as JSON into a scanner definition. The previous scanner subscription is then
 * cancelled and a new one requested with scannerListener. Quotes and errors both go through
 * updateQuotes, which on the UI thread syncs rows only for the same page id and shows errors in a
 * dialog.
 */
package atws.activity.quotes;

import android.app.Activity;
import android.os.Bundle;

import atws.shared.util.BaseUIUtil;
import control.ConnectionController;
import app.quotes.QuotePage;
import scanner.ScannerQuotesListener;
import scannerdata.ScannerRepository;
import scannerdata.ScannerTypeEntry;
import app.scanner.DefaultScannerManager;
import text.StringUtils;
import utils.Logger2;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Model class to load scanner data.
 */
public class QuotesScannerModel {

    public final QuotesSubscription2 page;

    public String scannerSubscriptionKey; // Scanner key for the subscription
    public final String pageId; // ID of current page for which scanner was requested
    public String lastScannerKey; // key describing scanner data, used to check whether scanner has to be reloaded

    /**
     * Instantiates an instance of scanner model and subscribes for events.
     */
    public QuotesScannerModel(QuotesSubscription2 ownerPage_) {
        QuotePage currentPage = ownerPage_.pageTracker().getCurrentPage();
        // On a non-scanner page, page and pageId stay null and nothing is subscribed.
        if (currentPage.isScanner()) {
            page = ownerPage_;
            pageId = ownerPage_.pageTracker().getCurrentPage().getId();
            subscribe();
        } else {
            page = null;
            pageId = null;
            Logger2.warning("QuotesScannerModel: incorrect page type=" + currentPage.getType());
        }
    }

    public void clearLastScannerKey() {
        lastScannerKey = null;
    }

    /**
     * Stops receiving scanner events.
     */
    public void stop() {
        ConnectionController.getInstance().sendFyi(scannerSubscriptionKey);
        DefaultScannerManager.getInstance().removeListener(pageListener);
        clearLastScannerKey();
    }

    public final ScannerRepository.ScannerListener pageListener = new ScannerRepository.ScannerListener() {
        @Override
        public void onScannerInstruments() {
            QuotePage currentPage = page.pageTracker().getCurrentPage();
            // Ignores events once the user has moved to another page, compared by page id.
            if (!StringUtils.areEqual(currentPage.getId(), pageId)) {
                Logger2.warning("QuotesScannerModel.onScannerInstruments: current page has been already changed");
                return;
            }
            String newKey = currentPage.getTag(); // Key describing scanner data
            // An unchanged tag means the same scanner, so a repeated event sends nothing.
            if (StringUtils.areEqual(newKey, lastScannerKey)) {
                return; // already requested
            }
            // The key is stored before parsing, so a tag that fails to parse is not retried until
            // the key is cleared.
            lastScannerKey = newKey;
            ScannerTypeEntry entity = null;
            try {
                entity = ScannerTypeEntry.fromJson(currentPage.getName(), new JSONObject(lastScannerKey));
            } catch (Exception e) {
                Logger2.error("QuotesScannerModel.onScannerInstruments", e);
            }
            // A failed parse leaves entity null, and no request is sent.
            if (entity != null) {
                page.updateWatchlistIdIfPending();
                // Cancel the current scanner subscription
                ConnectionController.getInstance().sendFyi(scannerSubscriptionKey);
                // Get a new subscription key
                scannerSubscriptionKey = ConnectionController.getInstance().requestScannerParams(entity, scannerListener);
            }
        }

        @Override
        public void onError(String error) {
            Logger2.warning("QuotesScannerModel.error:" + error);
            BaseUIUtil.runOnUiThreadOrPlatform(new Runnable() {
                @Override
                public void run() {
                    // An error is handled like a scanner result with no quotes and one error
                    // message.
                    updateQuotes(Collections.emptyList(), new String[]{error});
                }
            });
        }
    };

    public final ScannerQuotesListener scannerListener = new ScannerQuotesListener() {
        @Override
        public void onQuotes(List quoteRowsList) {
            updateQuotes(quoteRowsList, null);
        }

        @Override
        public void onErrors(String[] errors) {
            updateQuotes(Collections.emptyList(), errors);
        }
    };

    public void subscribe() {
        DefaultScannerManager.getInstance().addListener(pageListener);
    }

    /** The scanner's definition changed: the next instruments event requests its quotes anew. */
    public void update() {
        clearLastScannerKey();
        subscribe();
    }

    public void updateQuotes(final List quotesList, final String[] errors) {
        BaseUIUtil.runOnUiThreadOrPlatform(new Runnable() {
            @Override
            public void run() {
                String currentPageId = page.pageTracker().getCurrentPage().getId();
                // Rows are synced only if the current page is still the one the scanner was
                // requested for; errors are reported either way.
                if (StringUtils.areEqual(currentPageId, pageId)) {
                    page.syncScannerRows(quotesList);
                } else {
                    Logger2.info(String.format("QuotesScannerModel.onScannerQuotesInUI: skipped update since Scanner was requested for ID=%s, current ID=%s", pageId, currentPageId));
                }

                // Null or empty errors end here, after the rows are synced.
                if (StringUtils.isEmptyArray(errors)) {
                    return;
                }
                StringBuilder errorsStr = new StringBuilder();
                for (String error : errors) {
                    // Each error is followed by a newline in the dialog text.
                    errorsStr.append(error).append("\n");
                }
                Activity activity = page.activity();
                if (activity != null) {
                    Bundle args = new Bundle();
                    args.putString("atws.activity.scanner.rt_errors", errorsStr.toString());
                    // The dialog is shown only while the page has an activity, with the joined
                    // error text passed under the bundle key.
                    activity.showDialog(182, args);
                }
            }
        });
    }

    public String getPageId() {
        return pageId;
    }
}
