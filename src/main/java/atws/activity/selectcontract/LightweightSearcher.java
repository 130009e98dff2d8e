/*
 * Answers, through a callback, whether a quick search in a given mode finds anything, reporting
 * exactly one boolean per call. Watchlist mode scans the rows of every watchlist page and stops at
 * the first prefix match. The portfolio and calendar modes always report true without looking at
 * the text.
 */
package atws.activity.selectcontract;

import contracts.QuotePersistentItem;

import app.quotes.QuotePage;
import app.quotes.QuotesPageTracker;

import text.StringUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LightweightSearcher {

    public final SearchCallback callback;

    public LightweightSearcher(SearchCallback callback) {
        this.callback = callback;
    }

    public void search(SearchMode mode, String text) {
        switch (mode) {
            case WATCHLIST:
                text = text.trim();
                // Blank or whitespace-only text reports no match before any page is loaded.
                if (text.length() == 0) {
                    callback.onResult(false);
                    return;
                }
                // Both sides are upper-cased, so the prefix test ignores case; e.g. "aap" becomes
                // "AAP" and matches a row whose display text is "AAPL".
                text = text.toUpperCase();

                for (QuotePage quotePage : new QuotesPageTracker("WATCHLIST").getPages()) {
                    CopyOnWriteArrayList<QuotePersistentItem> rows = quotePage.getRows();
                    for (int i = 0; i < rows.size(); i++) {
                        QuotePersistentItem item = rows.get(i);

                        // && binds tighter than ||, so the emptiness guard covers only
                        // description1; the underlying and display text pass through notNull
                        // before the prefix test.
                        boolean found = StringUtils.isNotEmpty(item.getDescription1()) && item.getDescription1().toUpperCase().startsWith(text)
                                || StringUtils.notNull(item.getUnderlying()).toUpperCase().startsWith(text)
                                || StringUtils.notNull(item.getDisplayText()).toUpperCase().startsWith(text);

                        if (found) {

                            callback.onResult(true);
                            return;
                        }
                    }
                }
                callback.onResult(false);
                break;

            case PORTFOLIO:
            case PARTITIONED_PORTFOLIO:
            case CALENDAR:
                callback.onResult(true);
                break;

            default:
                callback.onResult(false);
                break;
        }
    }

    public enum SearchMode {
        WATCHLIST, PORTFOLIO, PARTITIONED_PORTFOLIO, CALENDAR;
    }

    public interface SearchCallback {

        void onResult(boolean result);
    }
}
