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
}
