package app.navigation;

import android.content.Context;
import android.content.Intent;

/**
 * Creates the intent of a contract's full web-app page (a section's "more" page: the fundamentals
 * web app), or null when that web app is not offered.
 */
public interface TradeIntentFactory {
    /**
     * conid is a boxed Integer, so it may be null.
     */
    Intent createIntent(Context context, String symbol, Integer conid, String currency, String[] exchanges, String secType,
                        String userPreferredTitle, String tickerTitle);

    /**
     * The form a contract-details section's "more" link calls: the page of the contract's conid
     * (recordConid when conid is null) at its exchange; section and source name the caller.
     */
    default Intent createIntent(Context context, String section, Integer conid, String exchange, int recordConid,
                                String title, String source, String tickerTitle) {
        return createIntent(context, null, conid != null ? conid : recordConid, null,
                exchange != null ? new String[]{exchange} : null, null, title, tickerTitle);
    }
}
